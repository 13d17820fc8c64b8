package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of every job task. Start creates a task with its settings (prefs), the items it
 * receives and the job's info, then calls go(d); the task's run() does the work, adding the items
 * it passes on to newItems and setting error when it fails.
 */
public class Task {

	/** The host's bridge object for mail and alerts; null in a host that offers none. */
	public static Object task_bridge = null;

	public Properties prefs;
	public Vector items;
	public Properties info;
	public Vector threads;
	public Vector newItems = new Vector();
	public Properties tracker = new Properties();
	public Properties lastItem = null;
	public Exception error = null;
	public Properties activity = new Properties();
	public Date d = new Date();
	/** Base url -> Vector of idle clients, shared by the job's tasks. */
	public Properties pools = new Properties();
	public Start parentObj = null;
	public Vector tasks_2 = new Vector();
	public Vector clientLogIn = new Vector();
	public Vector clientLogOut = new Vector();
	public Thread thread = null;
	public boolean debug = false;
	public boolean end_here = false;
	public boolean waitingForExit = false;
	/** When set, urls expanded into text show no password. */
	public boolean use_safe_url = false;

	static final Object logLock = new Object();

	public Task() {
		// Empty containers let msg and variable expansion work on a task built with no arguments.
		this(new Properties(), new Vector(), new Properties(), new Vector());
	}

	public Task(Properties prefs, Vector items, Properties info, Vector threads) {
		this.prefs = prefs;
		this.items = items;
		this.info = info;
		this.threads = threads;
	}

	public void run() {
	}

	public Object go() {
		run();
		return null;
	}

	public Object go(Date d) {
		// d must be set before run(), because the date variables expand from it.
		this.d = d;
		return go();
	}

	public Vector getNewItems() {
		return newItems;
	}

	public void setTasks(Vector tasks) {
		// A null list becomes empty, so this setter never leaves tasks_2 null.
		tasks_2 = tasks == null ? new Vector() : tasks;
	}

	public void setStart(Start start) {
		parentObj = start;
	}

	// ---- logging

	/** Appends a dated line to the job's log file, and to the server log when debug is on. */
	public void msg(String s) {
		// Each line reads "MM/dd/yyyy HH:mm:ss.SSS|type:name|text". The type defaults to "Job" and
		// the name to "", so an unnamed task gives "...|Job:|text".
		String line = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").format(new Date()) + "|" + prefs.getProperty("type", "Job") + ":" + prefs.getProperty("name", "") + "|" + s;
		// The tracker's log_file wins over the job info's. When both are empty, lines go only to
		// the server log, and only when debug is on.
		String logFile = tracker.getProperty("log_file", info.getProperty("log_file", ""));
		if (!logFile.equals("")) {
			// logLock is static, so every Task in the JVM appends one line at a time and lines
			// from parallel tasks never interleave.
			synchronized (logLock) {
				try {
					// The file is opened in append mode for each line, so nothing holds it open
					// between messages.
					FileOutputStream out = new FileOutputStream(logFile, true);
					out.write((line + "\r\n").getBytes("UTF8"));
					out.close();
				} catch (Exception e) {
					// A log file that can't be written costs only this line; the task goes on.
					Common.log("QualaLor", 0, "Can't write job log " + logFile + ":" + e);
				}
			}
		}
		if (debug) Common.log("QualaLor", 0, line);
	}

	public void msg(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		msg(sw.toString());
	}

	/** Records a result for an item, each item of a Vector, or the task as a whole (null). */
	public void log(boolean ok, String result, Object itemOrItems) {
		Vector v = new Vector();
		// Elements are copied into a new Vector, so the caller's Vector is never changed. A null
		// argument gives one line with no item part.
		if (itemOrItems instanceof Vector) v.addAll((Vector) itemOrItems);
		else v.addElement(itemOrItems);
		for (int x = 0; x < v.size(); x++) {
			// Every element must be a Properties, or the cast throws.
			Properties item = (Properties) v.elementAt(x);
			msg((ok ? "SUCCESS" : "ERROR") + ":" + result + (item == null ? "" : ":" + VRL.safe(item)));
		}
	}

	/** Moves the lines the clients queued into the job log. */
	public void drainLog() {
		while (clientLogIn.size() > 0) msg(clientLogIn.remove(0).toString());
		while (clientLogOut.size() > 0) msg(clientLogOut.remove(0).toString());
	}

	// ---- variables

	/**
	 * Expands {name} from the item, then info, the user's info (user_info) and the global variables
	 * that UserVariable sets; the date parts {dd} {MM} {yy} {yyyy} {HH} {mm} {ss}
	 * from d; {real_path} as the item's local path. Unknown names are left as they are.
	 */
	public String replace_vars_line(String text, Properties item, Properties info) {
		// Null or brace-free text comes back as the same object, with no copying.
		if (text == null || text.indexOf("{") < 0) return text;
		if (item == null) item = new Properties();
		if (info == null) info = new Properties();
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		// pos moves past each "}" and the next "{" is searched from there. With x=1, "a{x}b{y"
		// gives "a1b{y", because an unclosed "{" stops expansion and the rest is kept verbatim.
		for (int start = text.indexOf("{"); start >= 0; start = text.indexOf("{", pos)) {
			int end = text.indexOf("}", start);
			if (end < 0) break;
			String name = text.substring(start + 1, end);
			String value = value(name, item, info);
			// An unknown name keeps its braces, so "{nope}" stays "{nope}".
			sb.append(text, pos, start).append(value == null ? text.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return sb.append(text.substring(pos)).toString();
	}

	String value(String name, Properties item, Properties info) {
		// An item without a url leaves {real_path} unexpanded.
		if (name.equals("real_path")) return item.containsKey("url") ? new VRL(item.getProperty("url")).getPath() : null;
		// The name itself is the SimpleDateFormat pattern, applied to d. d is the time passed to
		// go(d), not the current time.
		if (name.matches("dd|MM|yy|yyyy|HH|mm|ss")) return new SimpleDateFormat(name).format(d);
		// The first non-null wins: item, then info, then user_info, then global_variables.
		Object o = item.get(name);
		if (o == null) o = info.get(name);
		if (o == null && info.get("user_info") instanceof Properties) o = ((Properties) info.get("user_info")).get(name);
		if (o == null && Common.System2.get("global_variables") instanceof Properties) o = ((Properties) Common.System2.get("global_variables")).get(name);
		// Values that are not Strings (a Vector, a nested Properties) are never expanded, and
		// their braces stay.
		if (!(o instanceof String)) return null;
		String value = (String) o;
		// Only values containing "://" are treated as urls and shown without password.
		return use_safe_url && value.indexOf("://") >= 0 ? new VRL(value).safe() : value;
	}

	/** Repeats the part between <LINE> and </LINE> once per item; the rest takes the first item's values. */
	public String replace_vars(String text, Vector items, Properties info) {
		if (text == null) return null;
		// The text outside <LINE> takes the first item's values. With no items it gets an empty
		// item, so only info and global names expand.
		Properties first = items == null || items.size() == 0 ? new Properties() : (Properties) items.elementAt(0);
		int start = text.indexOf("<LINE>"), end = text.indexOf("</LINE>");
		// This also covers a missing </LINE>, where end is -1.
		if (start < 0 || end < start) return replace_vars_line(text, first, info);
		StringBuffer lines = new StringBuffer();
		for (int x = 0; items != null && x < items.size(); x++) {
			// 6 and 7 are the lengths of "<LINE>" and "</LINE>". With items x and y,
			// "a<LINE>{name},</LINE>b" gives "ax,y,b".
			lines.append(replace_vars_line(text.substring(start + 6, end), (Properties) items.elementAt(x), info));
		}
		// The recursion handles any further <LINE> blocks after the first.
		return replace_vars_line(text.substring(0, start), first, info) + lines + replace_vars(text.substring(end + 7), items, info);
	}

	/** A copy of the Properties with each text value expanded for the current item. */
	public Properties replaceVariablesOnProperties(Properties p) {
		Properties p2 = new Properties();
		for (Enumeration e = p.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = p.get(key);
			// Values expand for lastItem; a null lastItem acts as an empty item. Non-String values
			// are put in as the same object.
			p2.put(key, value instanceof String ? replace_vars_line((String) value, lastItem, info) : value);
		}
		return p2;
	}

	// ---- clients

	/** Copies the task's connection settings, expanded, onto the client. */
	public void setClientConfig(Properties prefs, GenericClient c, VRL vrl) {
		Properties connection = replaceVariablesOnProperties(GenericClient.copyConnectionItems(prefs));
		for (Enumeration e = connection.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			c.setConfig(key, connection.get(key));
		}
	}

	/** The connection settings saved for the url's server (Common.System2 "connect_profiles", by base url). */
	public Properties loadConnectProfile(VRL vrl) {
		Properties profiles = (Properties) Common.System2.get("connect_profiles");
		Object profile = profiles == null ? null : profiles.get(Common.getBaseUrl(vrl.toString()));
		// The clone keeps changes to the returned profile out of the stored one. A url with no
		// profile gets an empty Properties.
		return profile instanceof Properties ? (Properties) ((Properties) profile).clone() : new Properties();
	}

	/** The retry delay doubled per attempt: delay * 2^attempt. */
	public long set_power_of_two_delay(long delay, int attempt) {
		// With delay 1000, attempt 3 gives 8000. Attempt 0 or less gives delay unchanged, and
		// attempts above 30 give delay * 2^30.
		return attempt <= 0 ? delay : delay << Math.min(attempt, 30);
	}
}
