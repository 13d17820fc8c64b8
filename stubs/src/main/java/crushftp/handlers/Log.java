package crushftp.handlers;

/*
 * Stand-in for the host's server log: writes to standard output.
 */

public class Log {

	public static boolean log(String tag, int level, Exception e) {
		com.crushftp.client.Common.log(tag, level, e);
		return true;
	}

	public static boolean log(String tag, int level, String s) {
		com.crushftp.client.Common.log(tag, level, s);
		return true;
	}
}
