/*
 * Filters the task's items by the sourceFilter pattern and writes or edits one text file whose
 * path and contents are built from template variables over the matching items. The write runs once
 * for all matches, once per match, or once in append mode that adds one block per match. doWrite
 * first creates the file from fileContents when it is missing or empty, or when overwrite is set.
 * It then downloads the text, inserts or replaces content around marker strings, checks that the
 * file's size and modified time have not changed, and uploads the result. Every incoming item is
 * passed on to newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class WriteFileTask extends Task {
	public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		Properties fake_item = null;
		try {
			Vector itemsFound = new Vector();
			// A placeholder item stands in for an empty item list so the filter and the write
			// still run; it is removed from both items and newItems after the try block.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");

				// An item matches when its url fits the sourceFilter pattern after variables are
				// filled from that item.
				if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0)) {
					itemsFound.addElement(item);
				}
			}
			// With loop_items false, one write covers all matches; with loop_items and appender
			// true, one append write covers all; with loop_items alone, each match gets its own
			// write.
			if (itemsFound.size() > 0 && prefs.getProperty("loop_items", "false").equals("false")) {
				doWrite(itemsFound, false);
			} else if (itemsFound.size() > 0 && prefs.getProperty("loop_items", "false").equals("true") && prefs.getProperty("appender", "false").equals("true")) {
				doWrite(itemsFound, true);
			} else if (itemsFound.size() > 0 && prefs.getProperty("loop_items", "false").equals("true")) {
				for (int x = 0; x < itemsFound.size(); x++) {
					Vector v = new Vector();
					v.addElement(itemsFound.elementAt(x));
					// lastItem is set to the current item because doWrite takes its connection
					// settings from lastItem.
					lastItem = (Properties) itemsFound.elementAt(x);
					doWrite(v, false);
					// With process_first, only the first matching item is written.
					if (prefs.getProperty("process_first", "false").equals("true")) {
						break;
					}
				}
			}
			// All items are passed on, not only the ones that matched the filter.
			newItems.addAll(items);
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// On failure the item being handled is still passed on unless it is already there.
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		if (fake_item != null) {
			items.remove(fake_item);
		}
		if (fake_item != null) {
			newItems.remove(fake_item);
		}
	}

	/**
	 * Throws on any failure that the retry loops do not absorb, so run() can log it; append_loop
	 * selects per-item appending over marker-based editing.
	 */
	public void doWrite(Vector itemsFound, boolean append_loop) throws Exception {
		Start.checkStatus(tracker, this);
		String filePath = replace_vars(prefs.getProperty("filePath", ""), itemsFound, info);
		String fileContents = replace_vars(prefs.getProperty("fileContents", ""), itemsFound, info);

		msg("filePath:" + new VRL(filePath).safe());
		msg("fileContents:" + fileContents);
		// Contents starting with !!!NO_WRITE skip the file entirely but still log success.
		if (fileContents.startsWith("!!!NO_WRITE")) {
			msg("Skipping file write.");
			log(true, "true", itemsFound);
			return;
		}
		VRL vrl = new VRL(filePath);
		// Connection settings come from lastItem, which run() sets before each call.
		Properties tempPrefs = GenericClient.copyConnectionItems(lastItem);
		GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null);
		setClientConfig(prefs, c, vrl);
		c.setupConfig(tempPrefs, lastItem);
		// S3 clients log in with the parent folder of the target path; other clients get a fixed
		// label.
		if (c instanceof S3CrushClient) {
			c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
		} else {
			c.login(vrl.getUsername(), vrl.getPassword(), "WriteFileTask");
		}
		Start.checkStatus(tracker, this);

		msg("Writing contents to:" + vrl.safe());

		OutputStream out = null;
		long len = 0;
		long modified = 0;
		// The first stat's size and modified time are kept as the baseline for the stale check in
		// the edit loop; a missing file leaves both at zero.
		Properties stat = c.stat(vrl.getPath());
		if (stat != null) {
			len = Long.parseLong(stat.getProperty("size", "0"));
			modified = Long.parseLong(stat.getProperty("modified", "0"));
		}
		Start.checkStatus(tracker, this);
		// A missing or empty file, or overwrite=true, is first written with fileContents, retrying
		// up to 60 times one second apart while the error text says "in use".
		if (len == 0 || prefs.getProperty("overwrite", "false").equals("true")) {
			for (int loops = 0; loops < 60; loops++) {
				try {
					// An existing non-empty file is deleted before the new upload.
					if (len > 0)
						c.delete(vrl.getPath());
					out = c.upload(vrl.getPath(), 0, true, true);
					out.write(fileContents.getBytes("UTF8"));
					out.close();
					break;
				} catch (Exception e) {
					if ((e + "").indexOf("in use") < 0)
						throw e;
					Thread.sleep(1000);
				}
			}
		}
		Start.checkStatus(tracker, this);
		// The read, edit and write cycle retries every 500 ms for up to 120 tries on "stale" or
		// "in use" errors, and throws any other error at once, or the last one.
		for (int loops = 0; loops < 120; loops++) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// For local files in append mode the download is skipped and the buffer stays
				// empty, because only the new blocks are appended to the file on disk further
				// down.
				if (!append_loop || !vrl.getProtocol().equalsIgnoreCase("FILE")) {
					InputStream in = c.download(vrl.getPath(), 0, -1, true);
					Start.checkStatus(tracker, this);
					Common.copyStreams(in, baos, false, true);
					in.close();
				}
				fileContents = new String(baos.toByteArray(), "UTF8");

				StringBuffer sb = new StringBuffer();
				sb.append(fileContents);
				for (int x = 0; x < itemsFound.size(); x++) {
					Properties current_item = (Properties) itemsFound.elementAt(x);
					Vector itemsFound2 = new Vector();
					itemsFound2.addElement(current_item);

					String afterContent = "";
					// In append mode afterContent is filled from the current item alone; otherwise
					// it is filled from all matched items.
					if (append_loop) {
						afterContent = replace_vars(prefs.getProperty("afterContent", ""), itemsFound2, info);
					} else {
						afterContent = replace_vars(prefs.getProperty("afterContent", ""), itemsFound, info);
					}
					if (append_loop) {
						sb.append(afterContent);
					} else {
						String findBefore = replace_vars(prefs.getProperty("findBefore", ""), itemsFound2, info);
						String findAfter = replace_vars(prefs.getProperty("findAfter", ""), itemsFound2, info);
						String beforeContent = replace_vars(prefs.getProperty("beforeContent", ""), itemsFound2, info);
						// Empty markers default to the file's first and last character; for
						// "[a,b]" that gives "[" and "]".
						if (findBefore.equals(""))
							if (fileContents.length() > 0)
								findBefore = fileContents.substring(0, 1);
						if (findAfter.equals(""))
							if (fileContents.length() > 0)
								findAfter = fileContents.substring(fileContents.length() - 1);

						// Replacement happens only between the first findBefore and the last
						// findAfter, with the findBefore text included and findAfter excluded; for
						// "[a,b]" start is 0, end is 4 and middle is "[a,b".
						if (fileContents.indexOf(findBefore) >= 0 && fileContents.lastIndexOf(findAfter) >= fileContents.indexOf(findBefore)) {
							int start = fileContents.indexOf(findBefore);
							int end = fileContents.lastIndexOf(findAfter);
							String middle = fileContents.substring(start, end);
							String findText = replace_vars(prefs.getProperty("findText", ""), itemsFound2, info);
							String replaceText = replace_vars(prefs.getProperty("replaceText", ""), itemsFound2, info);
							// A findText starting with "!~" is used as a regular expression after
							// those two characters; otherwise it is replaced as plain text.
							if (findText.startsWith("!~"))
								middle = middle.replaceAll(findText.substring(2), replaceText);
							else
								middle = Common.replace_str(middle, findText, replaceText);
							fileContents = fileContents.substring(0, start) + middle + fileContents.substring(end);
						}
						if (fileContents.indexOf(findBefore) >= 0) {
							fileContents = fileContents.substring(0, fileContents.indexOf(findBefore)) + beforeContent + fileContents.substring(fileContents.indexOf(findBefore));
						}
						// afterContent goes right after the last findAfter; "[a,b]" with
						// afterContent "x" becomes "[a,b]x".
						if (fileContents.lastIndexOf(findAfter) >= 0) {
							fileContents = fileContents.substring(0, fileContents.lastIndexOf(findAfter) + findAfter.length()) + afterContent + fileContents.substring(fileContents.lastIndexOf(findAfter) + findAfter.length());
						}
					}
					Start.checkStatus(tracker, this);
					// Without append mode only the first item is used for the edit.
					if (!append_loop)
						break;
				}
				Start.checkStatus(tracker, this);
				if (append_loop) {
					fileContents = sb.toString();
				}
				// The stale check runs only when a baseline exists; on a change the baseline is
				// updated and the thrown "stale" error sends the loop back to download again.
				if (len != 0 || modified != 0) {
					Properties stat2 = c.stat(vrl.getPath());
					if (stat2 != null && (len != Long.parseLong(stat2.getProperty("size", "0")) || modified != Long.parseLong(stat2.getProperty("modified", "0")))) {
						// file has changed
						stat = stat2;
						len = Long.parseLong(stat.getProperty("size", "0"));
						modified = Long.parseLong(stat.getProperty("modified", "0"));
						msg(vrl.safe() + " file was stale, tying again.");
						throw new IOException("stale file, try again.");
					}
				}
				// Local files in append mode are opened for appending; every other case uploads
				// the full edited text over the file.
				if (append_loop && vrl.getProtocol().equalsIgnoreCase("FILE")) {
					OutputStream out2 = new FileOutputStream(new File_U(vrl.getPath()), true);
					out2.write(fileContents.getBytes("UTF8"));
					out2.close();
				} else {
					OutputStream out2 = c.upload(vrl.getPath(), 0, true, true);
					out2.write(fileContents.getBytes("UTF8"));
					out2.close();
				}
				break;
			} catch (Exception e) {
				// Errors other than "stale" or "in use" are rethrown at once, and so is the error
				// on the 120th try.
				if ((e + "").indexOf("stale") < 0 && (e + "").indexOf("in use") < 0 || loops == 119) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		c.logout();

		log(true, "true", itemsFound);
	}

}
