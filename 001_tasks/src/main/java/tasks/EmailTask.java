/*
 * Sends email for the items whose url matches the sourceFilter pattern. It sends either one
 * message for all matches or, with loop_items, one message per match. Header and body fields from
 * prefs are filled in through replace_vars with the matched items. Local files become File_B
 * attachments, and other urls are passed along with their connection settings. Each send is
 * retried until the result contains SUCCESS, and a final failure raises an alert through
 * task_bridge and ends the run with the error recorded.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;
import com.crushftp.client.File_S;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

public class EmailTask extends Task {
	public EmailTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		use_safe_url = true;
		Properties fake_item = null;
		try {
			Vector few_items = new Vector();
			// With no items, a placeholder item with a virtual url is added so that one email is
			// still sent. If the body holds a <LINE> marker (in any case), no placeholder is added
			// and an empty list sends nothing.
			if (items.size() == 0 && prefs.getProperty("emailBody", "").toUpperCase().indexOf("<LINE>") < 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}
			Vector all_items = new Vector();
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String sourceFilter = prefs.getProperty("sourceFilter");
				try {
					// If this replacement fails, the raw filter is kept, and replacement is tried
					// again below after url decoding.
					sourceFilter = this.replace_vars_line(sourceFilter, item, info);
				} catch (Exception e) {
					msg(e);
				}
				if (Common.do_search(this.replace_vars_line(Common.url_decode(sourceFilter), item, info),
						Common.url_decode(url), false, 0)) {
					Start.checkStatus(tracker, this);
					few_items.addElement(item);
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
			if (few_items.size() > 0) {
				// all_items serves as a queue in loop mode, while few_items holds the items of the
				// current message.
				all_items = (Vector) few_items.clone();
				while (all_items.size() > 0) {
					File_B[] files = null;
					Vector va_files = new Vector();
					// In loop mode each pass takes one item off the queue, so each message has one
					// item and one attachment slot. Otherwise one message carries every match and
					// the while loop ends after its first pass.
					if (prefs.getProperty("loop_items", "false").equalsIgnoreCase("true")) {
						files = new File_B[1];
						few_items = new Vector();
						few_items.addElement(all_items.remove(0));
					} else {
						files = new File_B[few_items.size()];
					}
					for (int x = 0; x < few_items.size(); x++) {
						Start.checkStatus(tracker, this);
						Properties item = (Properties) few_items.elementAt(x);
						// Directories leave a null slot in files.
						if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) {
							// ignore directories
						} else {
							lastItem = item;
							if (new VRL(item.getProperty("url")).getProtocol().toUpperCase().equals("FILE")) {
								files[x] = new File_B(new VRL(item.getProperty("url")).getPath());
							} else {// non-file urls are passed on together with their connection settings
								Properties p = new Properties();
								p.put("vrl", new VRL(item.getProperty("url")));
								Properties settings = new Properties();
								// Task prefs are copied first so the url's connect profile
								// overrides them, then variables are replaced in the merged set.
								settings.putAll(prefs);
								settings.putAll(loadConnectProfile(new VRL(item.getProperty("url"))));
								settings = replaceVariablesOnProperties(settings);
								p.put("prefs", settings);
								va_files.add(p);
							}
						}
					}
					// Unless attachFiles is true, no attachments of either kind are sent, though
					// the items still feed the variables below.
					if (!prefs.getProperty("attachFiles", "false").equals("true")) {
						files = null;
						va_files = new Vector();
					}
					String from = this.replace_vars(prefs.getProperty("emailFrom", ""), few_items, info);
					String reply_to = this.replace_vars(prefs.getProperty("emailReplyTo", ""), few_items, info);
					String to = this.replace_vars(prefs.getProperty("emailTo", ""), few_items, info);
					String cc = this.replace_vars(prefs.getProperty("emailCc", ""), few_items, info);
					String bcc = this.replace_vars(prefs.getProperty("emailBcc", ""), few_items, info);
					String subject = this.replace_vars(prefs.getProperty("emailSubject", ""), few_items, info);
					String body = this.replace_vars(prefs.getProperty("emailBody", ""), few_items, info);
					String result = "";
					Start.checkStatus(tracker, this);
					msg("to:" + to + " cc:" + cc + " bcc:" + bcc);
					msg("from:" + from);
					msg("reply_to:" + reply_to);
					msg("subject:" + subject);
					msg("body:" + body);
					Vector fileMimeTypes = new Vector();
					if (prefs.getProperty("load_mime_types", "false").equals("true")) {
						try {
							BufferedReader in = new BufferedReader(new FileReader(new File_S(
									System.getProperty("crushftp.web") + "WebInterface/mime_types.txt")));
							for (String t = in.readLine(); t != null; t = in.readLine()) {
								// Only lines starting with a dot and containing a space are used,
								// stored as type then extension: a line ".txt text/plain" becomes
								// "text/plain txt".
								if (t.startsWith(".") && t.contains(" ")) {
									fileMimeTypes
											.add(t.substring(t.indexOf(" ") + 1, t.length()) + " " + t.substring(1, t.indexOf(" ")));
								}
							}
							in.close();
						} catch (Exception e) {
							msg(e);
						}
					}
					// Tries up to retry times (default 1) and stops early once the result contains
					// SUCCESS in any case. After each failed try it sleeps delay seconds (default
					// 1).
					for (int x = 0; x < Integer
							.parseInt(this.prefs.getProperty("retry",
									"1")); x++) {
						try {
							// The built-in sender is used when there is no task_bridge or when
							// smtp_custom is anything other than false. Otherwise the bridge's
							// sendEmail is called by reflection with the same values except the
							// SMTP settings.
							if (task_bridge == null
									|| !this.prefs.getProperty("smtp_custom",
											"false").equals("false")) {
								result = Common.send_mail("127.0.0.1", to, cc, bcc, from, reply_to, subject, body,
										prefs.getProperty("smtp_server", ""), prefs.getProperty("smtp_user", ""),
										prefs.getProperty("smtp_pass", ""),
										prefs.getProperty("smtp_ssl", "false").equals("true"),
										prefs.getProperty("smtp_html", "false").equals("true"), files, fileMimeTypes,
										va_files);
							} else {
								// String concatenation turns a null return into the text null,
								// which counts as a failure.
								result = "" + task_bridge
												.getClass().getDeclaredMethod("sendEmail",
														new Class[] { String.class,
																String.class, String.class, String.class, String.class,
																String.class, String.class, File_B[].class, Vector.class, Vector.class })
												.invoke(task_bridge, to, cc, bcc, from, reply_to, subject, body, files,
														fileMimeTypes, va_files);
							}
							if (result.toUpperCase().indexOf("SUCCESS") >= 0) {
								break;
							}
						} catch (Exception e) {
							msg(e);
							msg("Retry: " + (x + 1));
						}
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay", "1")) * 1000);
					}
					msg("email results:" + result);
					// A result still lacking SUCCESS is sent to the bridge as an invalid_email
					// alert with the message fields, then thrown so the outer catch records the
					// error.
					if (result.toUpperCase().indexOf("SUCCESS") < 0) {
						Properties m = new Properties();
						m.put("result", result);
						m.put("body", body);
						m.put("subject", subject);
						m.put("to", to);
						m.put("from", from);
						m.put("reply_to", (reply_to == null ? "" : reply_to));
						m.put("cc", cc);
						m.put("bcc", bcc);
						try {
							if (task_bridge != null)
								task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert",
										new Class[] { String.class, Properties.class })
										.invoke(task_bridge, "invalid_email", m);
						} catch (Exception e) {
							msg(e);
						}
						throw new Exception(result);
					}
					log(true, "true", few_items);
					if (prefs.getProperty("loop_items", "false").equalsIgnoreCase("false")) {
						break;
					}
					// Pauses loop_delay seconds (default 0) between per-item messages.
					Thread.sleep(Integer.parseInt(prefs.getProperty("loop_delay", "0")) * 1000);
				}
			}
			newItems = items;
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// On failure newItems keeps the last item handled, added only once.
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		// After success newItems is the same vector as items, so this also takes the placeholder
		// out of items.
		if (fake_item != null)
			newItems.remove(fake_item);
	}
}
