/*
 * Deletes the url of each item that matches the source filter. FILE items are handled first, on up
 * to 20 worker threads (1 when process_first is true), and all other types come after, one at a
 * time on the calling thread, once every file delete has finished. The runnables share a status
 * Properties (the processed count and ok_overall), the item_threads vector of in-flight items used
 * for throttling, and client_lock, which serialises client creation. An empty item list gets a
 * virtual placeholder item so that one pass still runs. A failed item sets ok_overall false, and
 * after both passes this raises an exception that is logged.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class DeleteTask extends Task {

	public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		Properties fake_item = null;
		final DeleteTask thisObj = this;
		try {
			// The placeholder has no type, so it goes to the second pass, and doDelete skips any
			// real delete for the virtual protocol.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}

			final Vector item_threads = new Vector();
			final Properties status = new Properties();
			final Object client_lock = new Object();

			status.put("processed", "0");
			status.put("ok_overall", "true");

			// With a single thread, the next delete starts only after the previous one has removed
			// itself from item_threads, so the processed count is already updated for the
			// process_first check.
			int max_threads = 20;
			if (prefs.getProperty("process_first", "false").equals("true")) {
				max_threads = 1;
			}

			for (int x = 0; x < items.size(); x++) {
				while (item_threads.size() >= max_threads) {
					Start.checkStatus(tracker, this);
					Thread.sleep(100);
				}
				Start.checkStatus(tracker, this);
				final Properties item = (Properties) items.elementAt(x);
				if (item.getProperty("type", "").equalsIgnoreCase("FILE")) {
					doDelete(item, status, client_lock, thisObj, item_threads, true);
				}
			}

			// Non-file items are handled only after every file delete has left item_threads.
			while (item_threads.size() > 0) {
				Start.checkStatus(tracker, this);
				Thread.sleep(100);
			}

			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				final Properties item = (Properties) items.elementAt(x);
				if (!item.getProperty("type", "").equalsIgnoreCase("FILE")) {
					doDelete(item, status, client_lock, thisObj, item_threads, false);
				}
			}

			if (!status.getProperty("ok_overall").equals("true")) {
				throw new Exception("Delete failed after " + prefs.getProperty("retry", "1") + " attempts.");
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
		} finally {
			if (fake_item != null) {
				// doDelete may have forwarded the placeholder to newItems as a non-match, so it is
				// removed here.
				newItems.remove(fake_item);
			}
		}
	}

	public void doDelete(final Properties item, final Properties status, final Object client_lock, final DeleteTask thisObj, final Vector item_threads, boolean multi_threaded) throws Exception {
		Runnable r = new Runnable() {
			@Override
			@SuppressWarnings("unused")
			public void run() {
				lastItem = item;
				try {
					// A blank destPath falls back to the item's own url.
					String destPath = prefs.getProperty("destPath", "{url}");
					if (destPath.trim().equals("")) {
						destPath = "{url}";
					}
					String urlStr = replace_vars_line(destPath, item, info);
					// delete urls can have .. elements, so have to handle that
					urlStr = Common.dots(urlStr);
					// collapse duplicate slashes while keeping the protocol separator
					if (urlStr.indexOf(":////") < 0) {
						urlStr = Common.replace_str(urlStr, "\\", "/");
						urlStr = Common.replace_str(urlStr, "://", ":\\\\");
						urlStr = Common.replace_str(urlStr, "//", "/");
						urlStr = Common.replace_str(urlStr, ":\\\\", "://");
					}
					// handle absolute local paths
					if (urlStr.startsWith("/")) {
						urlStr = "file:/" + urlStr;
					}
					// handle file:/local/*
					if (urlStr.toLowerCase().startsWith("file:/") && !urlStr.toLowerCase().startsWith("file://")) {
						urlStr = "file://" + urlStr.substring("file:/".length());
					}

					// A match also needs the process_first gate to pass, and with ignore_folders
					// true the item's type must not be DIR, where a missing type counts as DIR.
					// Non-matches are forwarded unchanged.
					if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), urlStr, false, 0) && (Integer.parseInt(status.getProperty("processed")) == 0 || prefs.getProperty("process_first", "false").equals("false")) && (prefs.getProperty("ignore_folders", "false").equals("false") || prefs.getProperty("ignore_folders", "false").equals("true") && !item.getProperty("type", "DIR").equalsIgnoreCase("DIR"))) {
						VRL vrl = new VRL(urlStr);
						// Virtual urls are not counted, deleted or logged.
						if (!vrl.getProtocol().equalsIgnoreCase("virtual")) {
							status.put("processed", (Integer.parseInt(status.getProperty("processed")) + 1) + "");
							Start.checkStatus(tracker, thisObj);

							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							GenericClient c = null;
							boolean ok = false;
							// Only one thread at a time creates and configures a client.
							synchronized (client_lock) {
								c = Common.getClientReplication(vrl.toString(), "QualaLor7", null);
								setClientConfig(prefs, c, vrl);
								c.setupConfig(tempPrefs, item);
							}
							try {
								boolean quick_delete = false;
								// For find_deleted items on S3, login is skipped and delete2 is
								// used with login errors ignored.
								if (item.getProperty("find_deleted", "").equals("true") && c instanceof S3CrushClient) {
									quick_delete = true;
								} else {
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								}
								// A missing or unparsable retry gives 0. The post-decrement loop
								// makes retry+1 attempts: retry 2 runs 3 attempts with 1-second
								// sleeps between them.
								int retry = 0;
								try {
									retry = Integer.parseInt(prefs.getProperty("retry"));
								} catch (Exception e) {
								}
								while (retry-- >= 0 && !ok) {
									Start.checkStatus(tracker, thisObj);
									msg("Deleting " + vrl.safe());
									if (quick_delete) {
										c.setConfig("ignore_login_errors", "true");
										ok = ((S3CrushClient) c).delete2(vrl.getPath());
									} else {
										ok = c.delete(vrl.getPath());
									}
									if (!ok) {
										// A delete that reports failure still counts as done when
										// nothing is found at the path.
										if (c.stat(vrl.getPath()) == null) {
											ok = true;
										}
									}
									if (!ok && retry >= 0) {
										msg("Delete failed, trying again..." + vrl.safe());
										Thread.sleep(1000);
									}
								}
								if (!ok) {
									newItems.addElement(item);
									status.put("ok_overall", "false");
								}
							} finally {
								if (c != null) {
									c.logout();
								}
							}
							log(ok, ok + "", item);
						}
					} else {
						newItems.addElement(item);
					}
				} catch (Exception e) {
					error = e;
					msg(e);
					log(false, e.toString(), null);
				}
				// Runs after the catch, so the throttle slot is released even when the delete
				// threw.
				item_threads.remove(item);
			}
		};
		// The item is added before the runnable starts, so the throttle loop counts it at once.
		item_threads.addElement(item);
		if (multi_threaded) {
			Worker.startWorker(r);
		} else {
			r.run();
		}
	}
}
