import QualaLor.Start;

import com.crushftp.client.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

/**
 * Does the host server's part for the plug-in: reads a job file, makes one item per argument
 * (a file or folder, or a url), runs the job through QualaLor.Start and prints what came back.
 *
 * Usage: RunJob job.XML [file or url ...]
 * A line typed on standard input resumes a job that a Breakpoint paused; -Drestore_job=ID resumes
 * the interrupted run ID from its in-progress file instead of starting anew.
 */
public class RunJob {

	public static void main(String[] args) throws Exception {
		Properties job = (Properties) Common.readXMLObject(args[0]);
		// A job that cannot be read ends the run with exit code 1.
		if (job == null) {
			System.out.println("could not read a job from " + args[0]);
			System.exit(1);
		}
		Vector items = new Vector();
		// Every argument after the job file becomes one item, in the order given.
		for (int x = 1; x < args.length; x++) items.addElement(item(args[x]));
		Properties info = new Properties();
		info.put("action", "event");
		info.put("event", new Properties());
		if (System.getProperty("restore_job") != null) {
			// Resuming reuses the interrupted run's id and marks the event as a restore rather
			// than a fresh start.
			job.put("new_job_id", System.getProperty("restore_job"));
			((Properties) info.get("event")).put("restore_job", "true");
		}
		info.put("items", items);
		// Asks for the run's tracker, which is read back from info below.
		info.put("return_tracker", "true");
		// Every line typed sets each paused task to running. The list is copied before the loop so
		// that changes made meanwhile do not break the iteration. If running_tasks is not set yet,
		// the thread ends at the first line and later lines do nothing.
		Thread input = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				while (in.readLine() != null) {
					for (Object t : new Vector((Vector) Common.System2.get("running_tasks"))) {
						if (((Properties) t).getProperty("status", "").equals("paused")) ((Properties) t).put("status", "running");
					}
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread, so a readLine still waiting does not keep the JVM alive.
		input.setDaemon(true);
		input.start();
		Start start = new Start();
		start.setSettings(job);
		start.run(info);
		Properties tracker = (Properties) info.get("tracker");
		if (tracker == null) {
			System.out.println("no run was found to resume with id " + System.getProperty("restore_job"));
			System.exit(1);
		}
		System.out.println("status: " + tracker.getProperty("status"));
		Vector activities = (Vector) tracker.get("active_items");
		for (int x = 0; x < activities.size(); x++) {
			Properties activity = (Properties) activities.elementAt(x);
			Properties task = (Properties) activity.get("prefs");
			// The name defaults to empty, and the error is printed only when the activity holds
			// one.
			System.out.println("task " + task.getProperty("type") + " '" + task.getProperty("name", "") + "': " + activity.getProperty("status") + (activity.containsKey("error") ? ", error: " + activity.getProperty("error") : ""));
		}
		Vector out = (Vector) info.get("newItems");
		// newItems may be missing or hold null entries; both are skipped.
		for (int x = 0; out != null && x < out.size(); x++) if (out.elementAt(x) != null) System.out.println("item: " + ((Properties) out.elementAt(x)).getProperty("url"));
		System.exit(0);
	}

	/** The item the host makes for a file, a folder or a url. */
	static Properties item(String arg) throws Exception {
		Properties item = new Properties();
		// Requires at least one character before "://", so a scheme must be present. A url ending
		// in "/" is taken as a folder, and no size or date is known for a url.
		if (arg.indexOf("://") > 0) {
			item.put("url", arg);
			item.put("name", Common.last(arg));
			item.put("the_file_name", Common.last(arg));
			item.put("type", arg.endsWith("/") ? "DIR" : "FILE");
			return item;
		}
		// The canonical form gives an absolute path with no "." or ".." elements.
		File f = new File(arg).getCanonicalFile();
		// Folder urls end in "/", like folder urls given directly.
		item.put("url", "file://" + f.getPath() + (f.isDirectory() ? "/" : ""));
		item.put("name", f.getName());
		item.put("the_file_name", f.getName());
		item.put("type", f.isDirectory() ? "DIR" : "FILE");
		// Folders report size 0. A file that does not exist also gets 0 here, and 0 as its
		// modified time.
		item.put("size", String.valueOf(f.isDirectory() ? 0 : f.length()));
		item.put("the_file_size", item.getProperty("size"));
		item.put("modified", String.valueOf(f.lastModified()));
		return item;
	}
}
