package tasks;

import QualaLor.Start;
import com.crushftp.client.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/** Runs jobs through Start as the host does, in a temporary jobs folder. */
public class Jobs {

	/**
	 * Set once per JVM, so every test in the run shares this jobs folder.
	 */
	public static final File home;

	static {
		try {
			home = Files.createTempDirectory("jobs").toFile().getCanonicalFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Set in the class initialiser, so the host sees these locations before the first job runs
		// through this class.
		System.setProperty("crushftp.jobs_location", home.getPath() + "/");
		System.setProperty("crushftp.log_location", home.getPath() + "/server.log");
	}

	/** A task of the type, named after it unless the pairs give a name. */
	public static Properties task(String type, String... keyValues) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("name", type);
		// Pairs are read as key then value. An odd last key is dropped, and a "name" pair replaces
		// the default set just above.
		for (int x = 0; x + 1 < keyValues.length; x += 2) p.put(keyValues[x], keyValues[x + 1]);
		return p;
	}

	public static Properties job(Properties... tasks) {
		Properties job = new Properties();
		Vector v = new Vector();
		for (Properties t : tasks) v.addElement(t);
		job.put("tasks", v);
		job.put("debug", "false");
		return job;
	}

	/** An item for a file or folder, or for a url. */
	public static Properties item(Object o) {
		Properties item = new Properties();
		if (o instanceof File) {
			File f = (File) o;
			// A folder's url ends with "/"; a file's does not.
			item.put("url", "file://" + f.getAbsolutePath() + (f.isDirectory() ? "/" : ""));
			item.put("name", f.getName());
			item.put("the_file_name", f.getName());
			item.put("type", f.isDirectory() ? "DIR" : "FILE");
			item.put("size", String.valueOf(f.length()));
			item.put("the_file_size", String.valueOf(f.length()));
			item.put("modified", String.valueOf(f.lastModified()));
		} else {
			item.put("url", o.toString());
			item.put("name", o.toString().replaceAll(".*/", ""));
		}
		return item;
	}

	/** Runs the job on the items; returns info, holding the tracker and the last newItems. */
	public static Properties run(Properties job, Object... items) throws Exception {
		Vector v = new Vector();
		// Ready-made item Properties pass through as they are; anything else is built by item().
		for (Object o : items) v.addElement(o instanceof Properties ? o : item(o));
		Properties info = new Properties();
		info.put("action", "event");
		info.put("event", new Properties());
		info.put("items", v);
		info.put("return_tracker", "true");
		Start start = new Start();
		start.setSettings(job);
		start.run(info);
		return info;
	}

	/** Turns the host's enterprise licence level on or off. */
	public static void licensed(boolean on) {
		// System2 is shared host state, so callers turn the level off again in a finally block.
		if (on) Common.System2.put("enterprise_level", "1");
		else Common.System2.remove("enterprise_level");
	}

	public static Properties tracker(Properties info) {
		return (Properties) info.get("tracker");
	}

	/** The items the last task passed on. */
	public static Vector out(Properties info) {
		// Empty when no task passed items on.
		return info.get("newItems") == null ? new Vector() : (Vector) info.get("newItems");
	}

	/** The names of the tasks that ran, in order, with " failed" after those that failed. */
	public static String ran(Properties info) {
		StringBuffer sb = new StringBuffer();
		for (Object o : (Vector) tracker(info).get("active_items")) {
			Properties a = (Properties) o;
			// E.g. "Copy,Rename failed,Email".
			sb.append(sb.length() > 0 ? "," : "").append(((Properties) a.get("prefs")).getProperty("name")).append(a.containsKey("error") ? " failed" : "");
		}
		return sb.toString();
	}

	public static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF8"));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF8");
	}
}
