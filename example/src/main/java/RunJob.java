import QualaLor.Start;

import com.crushftp.client.Common;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Does the host server's part for the plug-in: reads a job file, makes one item per argument
 * (a file or folder, or a url), runs the job through QualaLor.Start and prints what came back.
 *
 * Usage: RunJob job.XML [file or url ...]
 */
public class RunJob {

	public static void main(String[] args) throws Exception {
		Properties job = (Properties) Common.readXMLObject(args[0]);
		Vector items = new Vector();
		for (int x = 1; x < args.length; x++) items.addElement(item(args[x]));
		Properties info = new Properties();
		info.put("action", "event");
		info.put("event", new Properties());
		info.put("items", items);
		info.put("return_tracker", "true");
		Start start = new Start();
		start.setSettings(job);
		start.run(info);
		Properties tracker = (Properties) info.get("tracker");
		System.out.println("status: " + tracker.getProperty("status"));
		Vector activities = (Vector) tracker.get("active_items");
		for (int x = 0; x < activities.size(); x++) {
			Properties activity = (Properties) activities.elementAt(x);
			Properties task = (Properties) activity.get("prefs");
			System.out.println("task " + task.getProperty("type") + " '" + task.getProperty("name", "") + "': " + activity.getProperty("status") + (activity.containsKey("error") ? ", error: " + activity.getProperty("error") : ""));
		}
		Vector out = (Vector) info.get("newItems");
		for (int x = 0; out != null && x < out.size(); x++) System.out.println("item: " + ((Properties) out.elementAt(x)).getProperty("url"));
		System.exit(0);
	}

	/** The item the host makes for a file, a folder or a url. */
	static Properties item(String arg) throws Exception {
		Properties item = new Properties();
		if (arg.indexOf("://") > 0) {
			item.put("url", arg);
			item.put("name", Common.last(arg));
			item.put("the_file_name", Common.last(arg));
			item.put("type", arg.endsWith("/") ? "DIR" : "FILE");
			return item;
		}
		File f = new File(arg).getCanonicalFile();
		item.put("url", "file://" + f.getPath() + (f.isDirectory() ? "/" : ""));
		item.put("name", f.getName());
		item.put("the_file_name", f.getName());
		item.put("type", f.isDirectory() ? "DIR" : "FILE");
		item.put("size", String.valueOf(f.isDirectory() ? 0 : f.length()));
		item.put("modified", String.valueOf(f.lastModified()));
		return item;
	}
}
