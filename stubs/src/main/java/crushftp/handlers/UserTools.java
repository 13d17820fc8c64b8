package crushftp.handlers;

/*
 * Stand-in for the host's user database, read from plain files on each call: under the users
 * folder (system property crushftp.users, default ./users/), each connection group is a folder
 * holding one <user>.XML per user (the XML object format; an optional "vfs" list of home folder
 * urls) and one groups.XML (group name -> list of user names).
 */

import com.crushftp.client.Common;

import crushftp.server.VFS;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class UserTools {

	public static UserTools ut = new UserTools();

	static File folder(String connectionGroup) {
		return new File(System.getProperty("crushftp.users", "./users/"), connectionGroup);
	}

	/** Every user name of the connection group. */
	public static void refreshUserList(String connectionGroup, Vector users) {
		String[] names = folder(connectionGroup).list();
		for (int x = 0; names != null && x < names.length; x++) {
			if (names[x].endsWith(".XML") && !names[x].equals("groups.XML")) users.addElement(names[x].substring(0, names[x].length() - 4));
		}
	}

	/** Group name -> Vector of user names. */
	public static Properties getGroups(String connectionGroup) throws Exception {
		Properties groups = (Properties) Common.readXMLObject(new File(folder(connectionGroup), "groups.XML"));
		return groups == null ? new Properties() : groups;
	}

	/** The user's record, or null when there is no such user. */
	public Properties getUser(String connectionGroup, String username, boolean unused1, boolean unused2) throws Exception {
		Properties user = (Properties) Common.readXMLObject(new File(folder(connectionGroup), username + ".XML"));
		if (user == null) return null;
		user.put("user_name", username);
		user.put("username", username);
		if (!user.containsKey("user_log_path")) user.put("user_log_path", new File(folder(connectionGroup), "logs").getPath() + "/");
		if (!user.containsKey("user_log_file")) user.put("user_log_file", username + ".log");
		return user;
	}

	/** The user's home folders: {"/<name>/": {vItems: [{url}]}} for each url of its vfs list. */
	public VFS getVFS(String connectionGroup, String username) throws Exception {
		VFS vfs = new VFS();
		Properties user = getUser(connectionGroup, username, true, false);
		Vector urls = user == null || !(user.get("vfs") instanceof Vector) ? new Vector() : (Vector) user.get("vfs");
		for (int x = 0; x < urls.size(); x++) {
			Properties vItem = new Properties();
			vItem.put("url", urls.elementAt(x).toString());
			Vector vItems = new Vector();
			vItems.addElement(vItem);
			Properties dir = new Properties();
			dir.put("vItems", vItems);
			Properties home = new Properties();
			home.put("/" + Common.last(urls.elementAt(x).toString()), dir);
			vfs.homes.addElement(home);
		}
		return vfs;
	}
}
