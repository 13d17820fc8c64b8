package crushftp.server;

/*
 * Stand-in for the host server's status and settings object. Settings come from
 * ./server_settings.XML (the XML object format) when that file exists; the jobs folder follows
 * the system property crushftp.jobs_location (default ./), as QualaLor.Start does.
 */

import com.crushftp.client.Common;

import crushftp.handlers.PreviewWorker;

import java.util.Properties;
import java.util.Vector;

public class ServerStatus {

	public static ServerStatus thisObj = new ServerStatus();

	public Properties server_info = new Properties();
	public Vector previewWorkers = new Vector();
	public long total_server_bytes_sent = 0;
	public long total_server_bytes_received = 0;

	ServerStatus() {
		previewWorkers.addElement(new PreviewWorker());
	}

	static Properties settings() {
		try {
			Properties p = (Properties) Common.readXMLObject("server_settings.XML");
			return p == null ? new Properties() : p;
		} catch (Exception e) {
			Common.log("SERVER", 0, e);
			return new Properties();
		}
	}

	public static String SG(String key) {
		if (key.equals("jobs_location")) return System.getProperty("crushftp.jobs_location", "./");
		return settings().getProperty(key, "");
	}

	public static Vector VG(String key) {
		Object o = settings().get(key);
		return o instanceof Vector ? (Vector) o : new Vector();
	}

	/** A server_info list, made empty on first use. */
	public static Vector siVG(String key) {
		synchronized (thisObj.server_info) {
			if (!(thisObj.server_info.get(key) instanceof Vector)) thisObj.server_info.put(key, new Vector());
			return (Vector) thisObj.server_info.get(key);
		}
	}
}
