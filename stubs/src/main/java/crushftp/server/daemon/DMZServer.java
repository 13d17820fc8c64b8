package crushftp.server.daemon;

/*
 * Stand-in for the host's DMZ server registry. DMZ hosts run jobs for other machines; none is
 * configured here.
 */

import java.util.Properties;

public class DMZServer {

	public static Properties dmzInstances = new Properties();
}
