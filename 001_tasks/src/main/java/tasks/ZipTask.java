/*
 * Collects the items that match sourceFilter, optionally only the first, and finds the folder
 * shared by all their paths. It then builds a zip at filePath, either in-process by streaming each
 * source through its own client into a ZipArchiveOutputStream, or by running an external zip
 * command. Afterwards an item describing the zip is added to newItems unless exclude_zip_file is
 * set. With delete_original the source items are dropped from newItems, and the in-process path
 * also deletes each source file after copying it. Every input item is otherwise passed on, and on
 * error the item being handled is kept.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipTask extends Task {
	public ZipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			Vector foundFiles = new Vector();
			String foundFilesStr = "";
			String root_dir = null;
			int processed = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");

				if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0)) {
					// With process_first set, only the first matching item is zipped.
					if (processed == 0 || prefs.getProperty("process_first", "false").equals("false")) {
						processed++;
						Start.checkStatus(tracker, this);
						String path = Common.all_but_last(new VRL(url).getPath());
						// root_dir is shortened with all_but_last until the current folder starts
						// with it, so files from different folders share one root.
						if (root_dir != null) {
							// we support grouping files from diff folders.
							while (true) {
								if (path.startsWith(root_dir)) {
									break;
								} else {
									root_dir = Common.all_but_last(root_dir);
								}
							}
						} else {
							root_dir = path;
						}
						foundFiles.addElement(item);
						foundFilesStr = foundFilesStr + item.getProperty("name", "") + ",";
					}
				}
				// Each item is passed on whether it matched or not.
				newItems.addElement(item);
			}
			if (foundFiles.size() > 0) {
				Properties zipitem = (Properties) foundFiles.elementAt(0);
				// The zip item starts as a copy of the first matched item so its later changes
				// leave that item untouched.
				zipitem = (Properties) zipitem.clone();
				Start.checkStatus(tracker, this);
				msg("Zipping " + foundFilesStr);

				String filePath = replace_vars_line(prefs.getProperty("filePath"), (Properties) foundFiles.elementAt(0), info);
				if (prefs.getProperty("internal_zip", "").equals("true")) {
					Start.checkStatus(tracker, this);
					zip(root_dir, foundFiles, filePath);
				} else if (prefs.getProperty("external_zip", "").equals("true")) {
					Start.checkStatus(tracker, this);
					// The command array holds "zip", the output path and "-r", followed by the
					// path of each found file from index 3 on.
					int offset = 3;
					String[] itemsStr = new String[foundFiles.size() + offset];
					itemsStr[0] = "zip";
					itemsStr[1] = filePath;
					itemsStr[2] = "-r";
					for (int x = 0; x < foundFiles.size(); x++) {
						VRL u = new VRL(((Properties) foundFiles.elementAt(x)).getProperty("url"));
						itemsStr[(x + offset)] = u.getPath();
					}
					Start.checkStatus(tracker, this);
					Process proc = Runtime.getRuntime().exec(itemsStr);

					final StringBuffer errors = new StringBuffer();
					// Reads a process stream line by line, collecting and logging each line.
					class Discarder implements Runnable {
						InputStream in = null;
						StringBuffer results = null;

						public Discarder(InputStream in, StringBuffer results) {
							this.in = in;
							this.results = results;
						}

						public void run() {
							BufferedReader proc_in = new BufferedReader(new InputStreamReader(this.in));
							String data = "";
							try {
								while ((data = proc_in.readLine()) != null) {
									this.results.append(data + "\r\n");
									msg(data);
								}
								proc_in.close();
							} catch (Exception e) {
							}
						}
					}
					// Both output streams are read on their own threads so the process does not
					// stall on a full pipe; standard output goes to a buffer that is not used,
					// standard error is kept for the failure message.
					new Thread(new Discarder(proc.getInputStream(), new StringBuffer())).start();
					new Thread(new Discarder(proc.getErrorStream(), errors)).start();
					Start.checkStatus(tracker, this);
					// A non-zero exit code makes the task fail with the collected error output.
					if (proc.waitFor() != 0)
						throw new Exception("zip failed: " + errors);
				}
				zipitem.put("name", Common.last(filePath));
				zipitem.put("the_file_name", Common.last(filePath));
				zipitem.put("the_file_path", filePath);
				zipitem.put("url", new VRL(filePath).toString());
				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					newItems.add(zipitem);
				}
				log(true, "true", foundFiles);
				// Zipped source items are removed from the output list; the zip item itself stays.
				if (prefs.getProperty("delete_original", "false").equals("true")) {
					for (int x = 0; x < foundFiles.size(); x++) {
						Properties item = (Properties) foundFiles.elementAt(x);
						newItems.remove(item);
					}
				}
			}
		} catch (Exception e) {
			// Pending log lines are written before the error is recorded.
			this.drainLog();
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}

	/**
	 * Streams each found file into one zip at outputPath, naming entries relative to root_dir, and
	 * returns true on success or throws.
	 */
	public boolean zip(String root_dir, Vector zipFiles, String outputPath) throws Exception {
		VRL vrl = new VRL(outputPath);
		GenericClient cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", this.clientLogOut);
		try {
			setClientConfig(prefs, cOut, vrl);
			if (cOut instanceof S3CrushClient) {
				cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			} else {
				cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
			}
			// An existing output path must be a file; a missing path is fine.
			Properties output = cOut.stat(vrl.getPath());
			if (output != null) {
				if (!output.getProperty("type").equalsIgnoreCase("FILE")) {
					throw new Exception("Zip output path must contains a filename at the end! Output path : " + outputPath);
				}
			}

			// root_dir ends in "/" so the substring below keeps the leading slash: root "/data/in"
			// becomes "/data/in/" of length 9, and "/data/in/a.txt" gives "/a.txt".
			root_dir = root_dir.replace('\\', '/') + "/";

			Start.checkStatus(tracker, this);
			ZipArchiveOutputStream zout = new ZipArchiveOutputStream(cOut.upload(vrl.getPath(), 0, true, true));
			zout.setLevel(Deflater.BEST_COMPRESSION);
			if (prefs.getProperty("zip64", "false").equals("true")) {
				zout.setUseZip64(Zip64Mode.Always);
			}
			for (int xx = 0; xx < zipFiles.size(); xx++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(xx);
				lastItem = item;
				VRL vrl2 = new VRL(item.getProperty("url"));
				try {
					// Paths ending in "/" become folder entries with no data.
					if (vrl2.getPath().endsWith("/")) {
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/")) {
							itemName = itemName + "/";
						}
						msg("Creating folder:" + itemName);
						zout.putArchiveEntry(new ZipArchiveEntry(itemName));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = vrl2.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						// Everything up to and including the first colon is cut from the entry
						// name.
						if (itemName.indexOf(":") >= 0) {
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						}
						msg("Adding zip entry:" + itemName);
						ZipArchiveEntry zae = new ZipArchiveEntry(itemName);
						try {
							// The entry time comes from the item's modified value and falls back
							// to now; a value that cannot be parsed is only logged.
							zae.setTime(Long.parseLong(item.getProperty("modified", System.currentTimeMillis() + "")));
						} catch (Exception e) {
							msg(e);
						}
						zout.putArchiveEntry(zae);
						// Each source file gets its own client, which is logged out in the finally
						// block even if the copy fails.
						GenericClient c = Common.getClientReplication(vrl2.toString(), "QualaLor7", this.clientLogIn);
						try {
							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							setClientConfig(prefs, c, vrl2);
							c.setupConfig(tempPrefs, item);
							// S3 source clients log in with the file's parent folder.
							if (c instanceof S3CrushClient) {
								c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
							} else {
								c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
							}
							InputStream in = c.download(vrl2.getPath(), 0, -1, true);

							// The copy checks the task status before each chunk of up to 65535
							// bytes.
							byte[] b = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(b);
								if (bytesRead > 0)
									zout.write(b, 0, bytesRead);
							}
							in.close();
							// A source is deleted only after its whole contents have been copied.
							if (prefs.getProperty("delete_original", "false").equals("true"))
								c.delete(vrl2.getPath());
						} catch (Exception e) {
							// The wrapped error carries a fixed prefix that the outer handler
							// checks so this failure is not logged twice.
							Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw e1;
						} finally {
							c.logout();
						}
					}
					zout.closeArchiveEntry();
				} catch (ZipException e) {
					if (e.toString().toLowerCase().indexOf("duplicate") < 0)
						throw e;
				}
				Start.checkStatus(tracker, this);
				this.drainLog();
			}
			// finish() writes the zip's central directory before the stream is flushed and closed.
			zout.finish();
			zout.flush();
			zout.close();
		} catch (Exception e) {
			// Source access errors were logged where they happened; other failures are logged here.
			if (!e.toString().startsWith("java.lang.Exception: Zip task: error on access file : "))
				msg(e);
			throw e;
		} finally {
			cOut.logout();
		}
		this.drainLog();
		return true;
	}
}
