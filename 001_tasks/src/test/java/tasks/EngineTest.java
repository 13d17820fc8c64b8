/*
 * Runs whole jobs through QualaLor.Start with the Jobs helpers and checks how the engine moves
 * through their tasks. The cases cover items passed along a chain, success and failure connections
 * in a graph, fail_jump and the Default Failure task, history and in-progress files under
 * Jobs.home, the runtime limit, Breakpoint with Kill, and a Java task naming a class. mark builds
 * a WriteFile task that writes the current item's name into <name>.txt in the temporary folder. A
 * file's presence and content therefore show whether that task ran and on which item, while
 * ran(info) gives the order in which tasks ran.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tasks.Jobs.*;

import com.crushftp.client.Common;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The job engine in QualaLor.Start: chains, graphs, failure routing, state files, limits. */
public class EngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A connection entry: its type (start, success or failure here) and the connectionID of the
	 * task it leads to.
	 */
	static Properties connection(String type, String id) {
		Properties c = new Properties();
		c.put("type", type);
		c.put("connectionID", id);
		return c;
	}

	/**
	 * Gives the task the id that connections point to and the outgoing connections the engine
	 * follows after it.
	 */
	static Properties linked(Properties task, String id, Properties... connections) {
		task.put("connectionID", id);
		Vector v = new Vector();
		for (Properties c : connections) v.addElement(c);
		task.put("connections", v);
		return task;
	}

	Properties mark(String name) {
		return task("WriteFile", "name", name, "sourceFilter", "*", "filePath", tmp.getRoot() + "/" + name + ".txt", "fileContents", "{name}");
	}

	@Test
	public void chainFeedsEachTasksNewItemsToTheNext() throws Exception {
		File a = write(tmp.newFile("a.txt"), "A");
		// Copy with addAfterCopy and exclude_item passes on the copy in out/ instead of the
		// source, so Rename turns out/a.txt into out/a.txt.done and a.txt stays in place.
		Properties info = run(job(task("Copy", "sourceFilter", "*", "destPath", tmp.getRoot() + "/out/{name}", "addAfterCopy", "true", "exclude_item", "true"),
				task("Rename", "sourceFilter", "*", "newName", "{name}.done")), a);
		assertEquals("completed", tracker(info).getProperty("status"));
		assertTrue(new File(tmp.getRoot(), "out/a.txt.done").exists());
		assertTrue(a.exists());
		assertEquals("Copy,Rename", ran(info));
	}

	@Test
	public void graphFollowsFailureConnectionsElseDefaultFailure() throws Exception {
		// A graph where the job's start connection leads to t1, whose success connection goes to
		// ok and whose failure connection goes to bad; copying a missing file fails, so only bad
		// runs and the status becomes completed-errors.
		Properties job = job(linked(task("Copy", "sourceFilter", "*", "destPath", tmp.getRoot() + "/out/{name}"), "t1", connection("success", "ok"), connection("failure", "bad")),
				linked(mark("ok"), "ok"), linked(mark("bad"), "bad"));
		Vector start = new Vector();
		start.addElement(connection("start", "t1"));
		job.put("connections", start);
		Properties info = run(job, tmp.getRoot() + "/missing.txt");
		assertEquals("Copy failed,bad", ran(info));
		assertEquals("completed-errors", tracker(info).getProperty("status"));

		// Without connections the tasks form a chain; the failure skips next and goes to the task
		// named Default Failure.
		info = run(job(task("Copy", "sourceFilter", "*", "destPath", tmp.getRoot() + "/out/{name}"), mark("next"), mark("Default Failure")), tmp.getRoot() + "/missing.txt");
		assertEquals("Copy failed,Default Failure", ran(info));
	}

	@Test
	public void failJumpInAChain() throws Exception {
		// The lower-case fail_jump value is expected to reach the task named Recover, while next,
		// which follows Copy in the chain, must not run.
		Properties info = run(job(task("Copy", "sourceFilter", "*", "destPath", tmp.getRoot() + "/out/{name}", "fail_jump", "recover"), mark("next"), mark("Recover")),
				tmp.getRoot() + "/missing.txt");
		assertEquals("Copy failed,Recover", ran(info));
		assertFalse(new File(tmp.getRoot(), "next.txt").exists());
	}

	@Test
	public void historyFileHoldsTheFinishedTracker() throws Exception {
		Properties job = job(mark("one"));
		// A scheduleName unique per run keeps this test's folder under home/jobs apart from
		// earlier runs, so exactly one XML file is expected there.
		job.put("scheduleName", "history" + System.nanoTime());
		Properties info = run(job, write(tmp.newFile("a.txt"), "A"));
		File folder = new File(home, "jobs/" + job.getProperty("scheduleName"));
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".XML"));
		assertEquals(1, files.length);
		Properties saved = (Properties) Common.readXMLObject(files[0]);
		assertEquals("completed", saved.getProperty("status"));
		assertEquals(tracker(info).getProperty("id"), saved.getProperty("id"));
		assertEquals("one", ((Properties) ((Vector) ((Properties) saved.get("settings")).get("tasks")).elementAt(0)).getProperty("name"));
		// Once the tracker is saved to history, its in-progress file is removed and the folder is
		// left empty.
		assertEquals(0, new File(folder, "inprogress").list().length);
	}

	@Test
	public void interruptedJobResumesFromItsInProgressFile() throws Exception {
		Properties job = job(linked(mark("first"), "t1", connection("success", "t2")), linked(mark("second"), "t2"));
		Vector start = new Vector();
		start.addElement(connection("start", "t1"));
		job.put("connections", start);
		job.put("scheduleName", "resume" + System.nanoTime());
		job.put("new_job_id", "J1");
		// the tracker as it was left when the first task was still running
		Properties activity = new Properties();
		activity.put("status", "active");
		activity.put("connectionId", "t1");
		Vector items = new Vector();
		items.addElement(item(write(tmp.newFile("a.txt"), "A")));
		activity.put("items", items);
		Vector active = new Vector();
		active.addElement(activity);
		Properties tracker = new Properties();
		tracker.put("id", "J1");
		tracker.put("status", "running");
		tracker.put("settings", job);
		tracker.put("active_items", active);
		tracker.put("connections", start);
		// The file is named after the tracker id J1 and placed under this scheduleName's
		// inprogress folder; restore_job in the event makes Start resume it, so the saved item,
		// not the empty items list, reaches task t1.
		File inprogress = new File(home, "jobs/" + job.getProperty("scheduleName") + "/inprogress/J1.XML");
		inprogress.getParentFile().mkdirs();
		Common.writeXMLObject(inprogress.getPath(), tracker, "tracker");

		Properties info = new Properties();
		Properties event = new Properties();
		event.put("restore_job", "true");
		info.put("action", "event");
		info.put("event", event);
		info.put("items", new Vector());
		info.put("return_tracker", "true");
		QualaLor.Start s = new QualaLor.Start();
		s.setSettings(job);
		s.run(info);
		// the interrupted task runs again with its saved items, then the job goes on
		assertEquals("a.txt", read(new File(tmp.getRoot(), "first.txt")));
		assertEquals("a.txt", read(new File(tmp.getRoot(), "second.txt")));
		// The in-progress file is gone once the resumed job finishes.
		assertFalse(inprogress.exists());
	}

	@Test
	public void runtimeLimitInSecondsCancelsTheJob() throws Exception {
		Properties job = job(task("Wait", "delay", "30"), mark("after"));
		// The test expects -1 to set a limit short enough that the job is cancelled within 15000
		// ms, long before the Wait delay of 30 ends, and the after task never writes its file.
		job.put("max_runtime_minutes", "-1");
		long start = System.currentTimeMillis();
		Properties info = run(job, write(tmp.newFile("a.txt"), "A"));
		assertTrue(System.currentTimeMillis() - start < 15000);
		assertEquals("cancelled", tracker(info).getProperty("status"));
		assertFalse(new File(tmp.getRoot(), "after.txt").exists());
	}

	@Test
	public void breakpointPausesUntilResumedAndKillCancels() throws Exception {
		final Properties job = job(task("Breakpoint"), mark("after"), task("Kill"), mark("never"));
		final Properties[] result = new Properties[1];
		// The job runs on its own thread because Breakpoint holds it until its tracker status
		// changes.
		Thread t = new Thread(() -> {
			try {
				result[0] = run(job, write(tmp.newFile("a.txt"), "A"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		t.start();
		Properties tracker = null;
		for (int x = 0; x < 100 && tracker == null; x++) {
			Thread.sleep(100);
			// Looks in Common.System2 running_tasks for the tracker that has settings and the
			// status paused, polling up to 100 times at 100 ms.
			for (Object o : (Vector) Common.System2.get("running_tasks")) {
				if (((Properties) o).get("settings") != null && ((Properties) o).getProperty("status").equals("paused")) tracker = (Properties) o;
			}
		}
		assertFalse(new File(tmp.getRoot(), "after.txt").exists());
		// Setting the status back to running resumes the job: after runs, then Kill cancels the
		// job before never.
		tracker.put("status", "running");
		t.join(20000);
		assertTrue(new File(tmp.getRoot(), "after.txt").exists());
		assertFalse(new File(tmp.getRoot(), "never.txt").exists());
		assertEquals("cancelled", tracker(result[0]).getProperty("status"));
	}

	/** A custom task: passes on its items with a mark. */
	public static class Marker extends Task {
		public Marker(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		/**
		 * Tags every item with the mark pref and passes the same items on, so they come back as
		 * the job's newItems.
		 */
		public void run() {
			for (Object o : items) ((Properties) o).put("marked", prefs.getProperty("mark"));
			newItems.addAll(items);
		}
	}

	@Test
	public void javaTaskRunsTheNamedClass() throws Exception {
		// full_class gives Marker's binary name from getName, tasks.EngineTest$Marker, which the
		// Java task is expected to load and run on the item.
		Properties info = run(job(task("Java", "full_class", Marker.class.getName(), "mark", "yes")), write(tmp.newFile("a.txt"), "A"));
		assertEquals("yes", ((Properties) out(info).elementAt(0)).getProperty("marked"));
	}
}
