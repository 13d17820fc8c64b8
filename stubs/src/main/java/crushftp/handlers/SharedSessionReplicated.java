package crushftp.handlers;

/*
 * Stand-in for the host's replication to other servers and DMZ hosts. None is configured here:
 * there are no remote hosts, and asking to run on one fails with a clear message.
 */

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class SharedSessionReplicated {

	public static Vector remote_host_ports = new Vector();

	public static Vector runOnDmz(Properties job, String dmz, Vector items, Vector log) throws IOException {
		throw new IOException("No DMZ host is configured here: " + dmz);
	}

	public static void send(String id, String method, String type, Properties data) throws IOException {
		throw new IOException("No replicated servers are configured here for " + method);
	}
}
