package crushftp.handlers;

/*
 * Stand-in for the host server's own Common: reads XML objects in the same format as the client
 * library's Common.
 */

import java.io.File;

public class Common {

	public static Object readXMLObject(File f) throws Exception {
		return com.crushftp.client.Common.readXMLObject(f);
	}
}
