/*
 * Runs an external command for each item whose url matches sourceFilter, either as a local process
 * or on a DMZ host over a socket, and logs the output. For each item, a watcher thread polls the
 * task status every second and kills the process or socket on abort until proc_status is set.
 * Reader threads copy output lines into the shared process_status map, and the main thread waits
 * for their in_done and error_done flags. It then reads the exit code, stores error_code and
 * execute_log on the item, and logs success or fails; the first error or process_first ends the
 * loop.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.DMZSocket;
import com.crushftp.client.File_U;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class ExecuteTask extends Task {
	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		Properties fake_item = null;
		try {
			Properties user_info = (Properties) info.get("user_info");
			if(user_info==null) {
				// no user info given, so use an empty one
				user_info=new Properties();
				user_info.put("lastUploadStats", new Vector());
			}
			// With no items, a placeholder item is added so the command runs once; it is removed
			// from newItems at the end.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}
			String iterate = "";
			msg("item list size:" + items.size());
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if (Common
						.do_search(this.replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0)) {
					Start.checkStatus(tracker, this);
					String command = this.replace_vars_line(prefs.getProperty("command"), item, info);
					String argument = prefs.getProperty("argument", "");
					argument = this.replace_vars_line(argument, item, info);
					msg("command before:" + prefs.getProperty("command"));
					msg("argument before:" + prefs.getProperty("argument"));
					msg("command after:" + command);
					// The logged argument shows the separator replaced by spaces.
					msg("argument after:"
							+ Common.replace_str(argument, prefs.getProperty("separator", ";"), " "));
					iterate = iterate + " " + argument;
					Start.checkStatus(tracker, this);
					Process proc = null;
					Socket sock = null;
					final Thread thisThread = Thread.currentThread();
					final Task thisObj = this;
					final StringBuffer proc_status = new StringBuffer();
					try {
						String separator = prefs.getProperty("separator", ";");
						// Command and argument are split on the separator before variables are
						// replaced, so a replaced value containing the separator stays one
						// argument. For example, command /bin/ls with argument -l;{path} gives
						// /bin/ls, -l and the item's path. String.split reads the separator as a
						// regular expression.
						String[] arg_templates = (prefs.getProperty("command")
								+ separator + prefs.getProperty("argument", ""))
								.split(separator);
						Vector arg_list = new Vector();
						for (int i = 0; i < arg_templates.length; i++) {
							arg_list.addElement(this.replace_vars_line(arg_templates[i], item, info));
						}
						// Trailing arguments that resolve to empty are dropped, but the command
						// element itself is always kept.
						while (arg_list.size() > 1 && arg_list.lastElement().toString().equals("")) {
							arg_list.removeElementAt(arg_list.size() - 1);
						}
						String[] commandArgs = new String[arg_list.size()];
						arg_list.copyInto(commandArgs);
						// The working directory defaults to {real_path}, and when it names a file
						// its parent folder is used.
						File_U parent = new File_U(
								this.replace_vars_line(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
						if (parent.isFile()) {
							parent = (File_U) parent.getParentFile();
						}
						String[] env = null;
						// When environment_vars is given, its semicolon-separated entries become
						// the process's entire environment.
						if (prefs.getProperty("environment_vars", "").trim().equals("") == false) {
							env = prefs.getProperty("environment_vars", "").trim().split(";");
							for (int i = 0; i < env.length; i++) {
								env[i] = env[i].trim();
							}
						}
						// Without explicit variables, runs on systems other than Windows get only
						// this PATH. On Windows env stays null, so the process inherits this JVM's
						// environment.
						if (env == null && Common.machine_is_windows() == false) {
							env = new String[] {
									"PATH=/opt/local/bin:/opt/local/sbin:/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/usr/X11/bin" };
						}
						Start.checkStatus(tracker, this);
						// run the command on a DMZ host when one is configured, otherwise locally
						String dmz_host_info = prefs.getProperty("use_dmz", "false");
						// The values false, empty, no and (current_server) all mean run locally;
						// any other value is handed to DMZSocket as the host.
						if (dmz_host_info.equalsIgnoreCase("false") == false && dmz_host_info.equals("") == false
								&& dmz_host_info.equalsIgnoreCase("no") == false
								&& dmz_host_info.equalsIgnoreCase("(current_server)") == false) {
							sock = DMZSocket.getDmzHostPortSock(dmz_host_info);
							// The request is the byte X followed by a serialized Properties
							// holding commandArgs, env if set, and parent. parent is the replaced
							// workingDirectory text, not the parent folder adjusted above.
							sock.getOutputStream().write("X".getBytes());
							Properties p = new Properties();
							p.put("commandArgs", commandArgs);
							if (env != null)
								p.put("env", env);
							p.put("parent", this.replace_vars_line(prefs.getProperty("workingDirectory", "{real_path}"),
									item, info));
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ObjectOutputStream tempOut = new ObjectOutputStream(baos);
							tempOut.reset();
							tempOut.writeObject(p);
							tempOut.flush();
							tempOut.close();
							sock.getOutputStream().write(baos.toByteArray());
							sock.getOutputStream().flush();
						} else {
							proc = Runtime.getRuntime().exec(commandArgs, env, parent);
						}
						final Process fproc = proc;
						final Socket fsock = sock;
						// When checkStatus throws, the watcher interrupts the worker thread,
						// destroys the process and closes the socket.
						new Thread(new Runnable() {
							public void run() {
								Thread.currentThread().setName(thisThread.getName()
										+ "_process_watcher");
								while (proc_status.length() == 0) {
									try {
										Thread.sleep(1000);
										if (proc_status.length() == 0) {
											Start.checkStatus(tracker, thisObj);
										}
									} catch (Exception e) {
										msg("Aborting process thread...");
										thisThread.interrupt();
										if (fproc != null)
											fproc.destroy();
										try {
											if (fsock != null)
												fsock.close();
										} catch (Exception e1) {
										}
										break;
									}
								}
							}
						}).start();
						BufferedReader proc_error = null;
						BufferedReader proc_in = null;
						if (proc != null) {
							// In DMZ mode only the socket stream is read, so proc_error stays null
							// and no stderr reader starts.
							proc_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()), 65535);
							proc_in = new BufferedReader(new InputStreamReader(proc.getInputStream()), 65535);
						} else {
							proc_in = new BufferedReader(new InputStreamReader(sock.getInputStream()), 65535);
						}
						final BufferedReader proc_in_f = proc_in;
						final BufferedReader proc_error_f = proc_error;
						int eCode = 0;
						final Properties process_status = new Properties();
						// Reads lines until end of stream or until done is set, keeping lastLine
						// and the running totalData. in_done is set even after an exception so the
						// wait below ends.
						new Thread(new Runnable() {
							public void run() {
								try {
									String data = "";
									while ((data = proc_in_f.readLine()) != null
											&& process_status.containsKey("done") == false) {
										Start.checkStatus(tracker, thisObj);
										msg(data);
										synchronized (process_status) {
											process_status.put("lastLine", data);
											process_status.put("totalData", process_status.getProperty("totalData", "") + data
													+ "\r\n");
										}
									}
								} catch (Exception e) {
									msg(e);
								}
								process_status.put("in_done", "true");
							}
						}).start();

						if (proc_error_f != null) {
							// Lines from stderr go into the same totalData as stdout.
							new Thread(new Runnable() {
								public void run() {
									String data = "";
									try {
										while ((data = proc_error_f.readLine()) != null
												&& process_status.containsKey("done") == false) {
											Start.checkStatus(tracker, thisObj);
											msg(data);
											synchronized (process_status) {
												process_status.put("totalData",
														process_status.getProperty("totalData", "")
																+ data + "\r\n");
											}
										}
									} catch (Exception e) {
										msg(e);
									}
									process_status.put("error_done", "true");
								}
							}).start();
						}
						// Waits in 100 ms steps. If the task is stopped, done is set and the
						// reader is closed so the reader thread leaves its loop, then the
						// exception goes to the item's catch.
						while (process_status.containsKey("in_done") == false) {
							try {
								Start.checkStatus(tracker, thisObj);
							} catch (Exception e) {
								process_status.put("done", "true");
								if (proc_in_f != null)
									proc_in_f.close();
								throw e;
							}
							Thread.sleep(100);
						}
						while (proc_error_f != null && process_status.containsKey("error_done") == false) {
							try {
								Start.checkStatus(tracker, thisObj);
							} catch (Exception e) {
								process_status.put("done", "true");
								if (proc_error_f != null)
									proc_error_f.close();
								throw e;
							}
							Thread.sleep(100);
						}
						if (proc_error != null)
							proc_error.close();
						proc_in.close();
						// Closing the process's stdin first means a command that reads input sees
						// end of stream instead of blocking waitFor.
						if (proc != null) {
							proc.getOutputStream().close();
							eCode = proc.waitFor();
						} else {
							// the DMZ host sends the exit code as its last line
							eCode = Integer.parseInt(process_status.getProperty("lastLine", "").trim());
							sock.close();
						}
						item.put("error_code", eCode + "");
						// A non-empty proc_status ends the watcher thread.
						proc_status.append("DONE");
						// Exit code 0 succeeds, and so does any code when ignore_error is anything
						// but false; either way the collected output is kept as execute_log.
						if (eCode == 0 || prefs.getProperty("ignore_error", "false").equals("false") == false) {
							item.put("execute_log", process_status.getProperty("totalData", "").trim());
							log(true, "true", item);
						} else {
							throw new Exception("Process exit error:" + eCode);
						}
						Start.checkStatus(tracker, this);
						// Clearing these lets the cleanup below skip resources that are already
						// finished.
						proc = null;
						sock = null;
					} catch (Exception e) {
						// A failed item keeps the exception message as its execute_log, and
						// setting error stops the loop below.
						error = e;
						msg(e);
						item.put("execute_log", "" + e.getMessage());
						log(false, e.toString(), null);
					}
					proc_status.append("DONE");
					// Clears any interrupt the watcher set on this thread so later sleeps and
					// waits do not fail at once.
					Thread.interrupted();
					if (proc != null) {
						proc.getErrorStream().close();
						proc.getInputStream().close();
						proc.getOutputStream().close();
						proc.destroy();
					}
					if (sock != null) {
						sock.getInputStream().close();
						sock.close();
					}
					msg("DEBUG MODE\r\nThis command was just executed:\r\n" + command
							+ " "
							+ Common.replace_str(argument, prefs.getProperty("separator", ";"), " "));
					// Stops after the first failure, or after the first matching item when
					// process_first is set.
					if (error != null || prefs.getProperty("process_first", "false").equals("true")) {
						break;
					}
				}
			}
			newItems = items;
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		// After success newItems is items itself, so the placeholder also leaves items.
		if (fake_item != null)
			newItems.remove(fake_item);
	}

}
