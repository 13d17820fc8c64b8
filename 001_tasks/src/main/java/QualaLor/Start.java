/*
 * Runs one job whose definition in settings is a graph of tasks linked by connection IDs. run()
 * either builds a new tracker or restores one from the job's inprogress file. It then calls
 * doTasks twice: first with waitThreads false to queue the start connections, then with
 * waitThreads true to drain that queue until the job goes idle. For each queued connection,
 * doTasks calls runConnection, which runs the matching task on its own thread and queues that
 * task's outgoing connections. All of these steps share the tracker Properties (status,
 * active_items, errors, connections), and flushTrackerToDisk keeps its on-disk copy current so an
 * interrupted job can resume.
 */
package QualaLor;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.Worker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.As2Task;
import tasks.BreakpointTask;
import tasks.CompressTask;
import tasks.CopyTask;
import tasks.DecompressTask;
import tasks.DeleteTask;
import tasks.EmailTask;
import tasks.ExcludeTask;
import tasks.ExecuteTask;
import tasks.FileParserTask;
import tasks.FindCacheTask;
import tasks.FindTask;
import tasks.HttpTask;
import tasks.JumpTask;
import tasks.KillTask;
import tasks.LinkTask;
import tasks.MakeDirectoryTask;
import tasks.MoveTask;
import tasks.PgpTask;
import tasks.PopImapTask;
import tasks.PreviewTask;
import tasks.RaspberryPi;
import tasks.RenameTask;
import tasks.SQLTask;
import tasks.SortTask;
import tasks.Task;
import tasks.TunnelTask;
import tasks.UnzipTask;
import tasks.UserVariableTask;
import tasks.UsersListTask;
import tasks.WaitTask;
import tasks.WriteFileTask;
import tasks.ZipTask;

/**
 * Holds the job definition and the list of task threads started for this instance; one instance
 * drives a whole job run, and run may swap in a cloned or restored settings object partway
 * through.
 */
public class Start implements Serializable{
	/**
	 * Job definition: tasks, connections, runtime limits and save flags; every path under jobs/ is
	 * built from its scheduleName.
	 */
	Properties settings = new Properties();
	String version = "7.0";
	/**
	 * Shared formatter that run uses only for the timestamp suffix of the saved history file.
	 */
	SimpleDateFormat yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
	/**
	 * Threads started by runConnection, each removed in its own finally block; doTasks compares
	 * this size with the size at loop start to tell when every thread it started has ended.
	 */
	Vector running_threads = new Vector();

	/**
	 * Defaults for a new job; tasks and connections are empty strings rather than Vectors, so run
	 * leaves connections null and doTasks builds a linear chain from the task order.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "true");
		p.put("debug", "false");
		p.put("save_history", "true");
		p.put("save_state", "true");
		p.put("version", version);
		p.put("tasks", "");
		p.put("connections", "");
		p.put("startPointPosition", "100,100");
		p.put("endPointPosition", "300,300");
		return p;
	}


	/**
	 * Keeps the caller's object itself, so later changes made by run (connections, scheduleName)
	 * are visible to whoever passed it in.
	 */
	public void setSettings(Properties p) throws Exception{
		settings = p;
	}

	/**
	 * Re-stamps the version before returning, so saved definitions always carry this class's
	 * version string.
	 */
	public Properties getSettings(){
		settings.put("version", version);
		return settings;
	}

	/**
	 * Does nothing unless info's action is "event", and always returns null; results reach the
	 * caller through info ("new_job_id", "log_file", optionally "tracker") and through the tracker
	 * that is listed in Common.System2 running_tasks while the job runs. A disabled job returns
	 * before any tracker or file is created.
	 */
	public Object run(Properties info){
		if(Common.System2.get("running_tasks")==null)
			Common.System2.put("running_tasks", new Vector());
		if(!settings.getProperty("enabled", "true").equalsIgnoreCase("true")){
			return null;
		}
		Properties tracker = null;
		Vector tasks = null;
		boolean killTracker = false;
		Properties pools = new Properties();
		try {
			// Moves the restore_job flag from the event into info and removes it from the event,
			// so a later run of the same event starts fresh instead of restoring again.
			if(info.getProperty("action", "").equals("event")){
				if(info.containsKey("event")){
					Properties event = (Properties)info.get("event");
					info.put("restore_job", event.getProperty("restore_job", "false"));
					event.remove("restore_job");
				}
				
				// existing definition should have a schedule name already defined, otherwise, new one set here.
				if(settings.getProperty("scheduleName", "").trim().equals("")) {
					settings = (Properties)settings.clone();
					Properties event = (Properties)info.get("event");
					settings.put("new_job_id", event.getProperty("new_job_id", Common.makeBoundary(20)));
					settings.put("scheduleName", event.getProperty("scheduleName", Common.makeBoundary(4)));
					SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmssS");
					String username = "";
					if(info.containsKey("user_info")){
						Properties user_info = (Properties)info.get("user_info");
						// getProperty returns null when user_name is missing, and string
						// concatenation then puts "null" into the schedule name.
						username = user_info.getProperty("user_name");
					}
					// The static lock plus a 1 ms sleep makes concurrent runs in this JVM take
					// distinct millisecond timestamps, so two jobs cannot share a schedule name.
					synchronized (temp_job_lock) {
						Thread.sleep(1);
						settings.put("scheduleName", "__"+username+"_"+sdf.format(new Date()));
					}
		        	// The definition is written to job.XML under the job directory whenever either
		        	// state or history saving is on.
		        	if(settings.getProperty("save_state","true").equals("true")||settings.getProperty("save_history","true").equals("true")){
						// Write to ./job directory so interruption of job/server would be properly captured.
						new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")).mkdirs();
						Common.writeXMLObject(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/"+"job.XML", settings, "tracker");
		        	}
				}
				Vector connections = null;
				Vector pending_connections = new Vector();
				// Only a Vector counts as a connection graph; the default empty string leaves
				// connections null, and doTasks then generates one.
				if(settings.get("connections") instanceof Vector)
					connections = (Vector)settings.get("connections");
				// Restore path: reloads the tracker saved by flushTrackerToDisk and re-runs every
				// task that was still active when the job stopped.
				if(info.getProperty("restore_job", "false").equals("true")){
					// restore: grab the tracker object from the inprogress folder and requeue its active items.
					new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/inprogress/").mkdirs();
					File_S f = new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/inprogress/"+settings.getProperty("new_job_id", settings.getProperty("new_job_id_run"))+".XML");
					// A name ending in _new.XML matches the temporary file flushTrackerToDisk
					// writes before renaming, so it is treated as corrupt: the code waits 10
					// seconds, deletes the file and aborts into the outer catch.
					if(f.getName().endsWith("_new.XML")){
						msg("Corrupt XML resume file for job:"+f);
						Thread.sleep(10000);
						f.delete();
						throw new Exception("Corrupt XML resume file for job:"+f);
					}
					// A read or cast failure deletes the resume file and rethrows, so the outer
					// catch marks the job as failed.
					try{
						tracker = (Properties)Common.readXMLObject(f);
						Properties temp_settings = (Properties)tracker.get("settings");
					}catch(Exception e){
						// if one is missing, this is a bad XML tag.
						msg("Corrupt XML resume file for job:"+f+":"+e);
						f.delete();
						throw e;
					}
					info.remove("restore_job");
					// The job continues with the settings saved in the tracker, not the definition
					// passed in.
					settings = (Properties)tracker.get("settings");
					// Clearing the flag lets doTasks start a fresh inprogress-file updater thread
					// for the restored tracker.
					tracker.remove("file_time_updater_started");
					((Vector)Common.System2.get("running_tasks")).addElement(tracker);
					tasks = (Vector)settings.get("tasks");
					// FindCache tasks in read mode run once, synchronously and with empty item
					// lists, before any active item is requeued.
					for(int x=0;x<tasks.size();x++){
						Properties p = (Properties)tasks.elementAt(x);
						if(p.getProperty("type").equalsIgnoreCase("FindCache") && p.getProperty("cache_mode", "read").equalsIgnoreCase("read")){
							Task t = new FindCacheTask(p, new Vector(), info, new Vector());
							t.tracker = tracker;
							t.run();
						}
					}
					// remove takes the graph out of the tracker; doTasks puts it back when it next
					// flushes.
					connections = (Vector)tracker.remove("connections");
					Vector active_items = (Vector)tracker.get("active_items");
					// An item whose status is "active" was interrupted mid-task: it is marked done
					// and its own connectionId is queued as a success connection with its saved
					// items, so that same task runs again. doTasks with waitThreads false only
					// queues the connection.
					for(int x=0;x<active_items.size();x++){
						Properties active_item = (Properties)active_items.elementAt(x);
						// info "items" ends up holding the items of the last active item that has
						// them.
						if(active_item.containsKey("items")){
							info.put("items", active_item.get("items"));
						}
						if(!active_item.containsKey("items"))
							active_item.put("items", new Vector());
						if(!active_item.containsKey("newItems"))
							active_item.put("newItems", new Vector());
						if(active_item.getProperty("status").equals("active")){
							active_item.put("status", "done");
							Vector new_connections = new Vector();
							Properties new_connection = new Properties();
							new_connections.addElement(new_connection);
							new_connection.put("type", "success");
							new_connection.put("connectionID", active_item.getProperty("connectionId"));
							doTasks(new_connections, tasks, tracker, (Vector) active_item.get("items"), info, new Vector(), new Date(), false, pending_connections, 500, pools);
						}
					}
				}else{
					// New run: a fresh tracker gets an id (new_job_id_run if present), a per-run
					// log file logs/jobs/<safe scheduleName>_<id>.log, status "running" and an
					// empty active_items list.
					tracker = new Properties();
					if(settings.containsKey("new_job_id_run"))
						tracker.put("id", settings.getProperty("new_job_id_run"));
					else
						tracker.put("id", Common.makeBoundary(20));
					String job_log_path=(new File_S(Common.all_but_last(System.getProperty("crushftp.log_location", "./")))).getCanonicalFile().getPath();
					File_S logFiles = new File_S(job_log_path+"/"+"logs/jobs/");
					logFiles.mkdirs();
					tracker.put("log_file", job_log_path+"/"+"logs/jobs/"+Common.safe_filename_characters(settings.getProperty("scheduleName", "job"))+"_"+tracker.getProperty("id")+".log");
					info.put("log_file", tracker.getProperty("log_file"));
					tracker.put("scheduleName", settings.getProperty("scheduleName", ""));
					tracker.put("status", "running");
					tracker.put("settings", settings);
					tracker.put("active_items", new Vector());
					tracker.put("start", ""+System.currentTimeMillis());

					tasks = (Vector)settings.get("tasks");
					tracker.remove("file_time_updater_started");
					((Vector)Common.System2.get("running_tasks")).addElement(tracker);

					// info must carry an items Vector here; its size is logged before anything
					// runs.
					Vector items = (Vector)info.get("items");
					Task tt = new Task(new Properties(), new Vector(), info, new Vector());
					tt.tracker = tracker;
					tt.msg("QualaLor items size="+items.size());
					if(items.size()==1){
						Properties p = (Properties)items.elementAt(0);
						if(!p.containsKey("url")){
							p.put("url", "virtual://nothing");
						}
					}
					Vector threads = new Vector();
					// Only queues the start connection with the incoming items; nothing runs until
					// the waiting call below.
					doTasks(connections, tasks, tracker, items, info, threads, new Date(), false, pending_connections, 500, pools);
				}

				// The user's log path is recorded once and is not overwritten on a restored
				// tracker.
				if(info.containsKey("user_info")){
					Properties user_info = (Properties)info.get("user_info");
					if(!tracker.containsKey("user_log_path"))
						tracker.put("user_log_path", user_info.getProperty("user_log_path") + user_info.getProperty("user_log_file"));
				}
				info.put("new_job_id", tracker.getProperty("id"));
				// Drain pass: runs queued connections until the job is idle or cancelled;
				// items_original is not used in this mode.
				doTasks(connections, tasks, tracker, null, info, new Vector(), new Date(), true, pending_connections, 500, pools);
				// Only a status still at "running" becomes "completed"; cancelled, error,
				// paused-then-cancelled and polling statuses are kept.
				if(tracker.getProperty("status", "").equals("running"))
					tracker.put("status", "completed");
			}
		} catch (Exception e) {
			// A "no items" failure when the first or second task is a Find sets killTracker, so no
			// history file is written; for example tasks [Find, Copy] with "No items were found."
			// sets it.
			if((""+e).indexOf("No stable items were found.")>=0 || (""+e).indexOf("No items were found.")>=0){
				if(tasks!=null && tasks.size()>0){
					if(((Properties)tasks.elementAt(0)).getProperty("type").equals("Find")){
						killTracker = true;
					}else if(tasks.size()>1 && ((Properties)tasks.elementAt(1)).getProperty("type").equals("Find")){
						killTracker = true;
					}
				}
			}

			// The alert is queued only when some other component has created alerts_queue in
			// Common.System2.
			Properties alert = new Properties();
			alert.put("msg", "pluginMessage_"+e);
			if(Common.System2.get("alerts_queue")!=null)
				((Vector)Common.System2.get("alerts_queue")).addElement(alert);

			// A cancelled status is kept; any other status becomes "error".
			if(tracker!=null){
				if(!tracker.getProperty("status").equalsIgnoreCase("cancelled"))
					tracker.put("status", "error");
			}
			msg(e);
		}
		// Each pooled client is closed and then logged out, with both failures ignored, and every
		// pool is removed from the map.
		Enumeration keys = pools.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			Vector pool = (Vector)pools.remove(key);
			while(pool.size()>0){
				GenericClient c = (GenericClient)pool.remove(0);
				try{c.close();}catch(Exception e){}
				try{c.logout();}catch(Exception e){}
			}
		}
		if(tracker!=null && info.getProperty("return_tracker", "false").equals("true")){
			info.put("tracker", tracker);
		}
		// A tracker left in "polling" status is never saved to history.
		if(tracker!=null && tracker.getProperty("status").equals("polling")){
			killTracker = true;
		}
		// errors is the shared Vector that runConnection fills when a task fails; any entry
		// downgrades the status to "completed-errors".
		if(tracker!=null && !killTracker){
			Vector errors = (Vector)tracker.get("errors");
			if(errors!=null && errors.size() > 0){
				tracker.put("status", "completed-errors");
			}
			if(tasks!=null && tasks.size() > 0){
				// The same Find rule as in the catch block, checked here against the task errors
				// rather than a thrown exception.
				if((""+errors).indexOf("No stable items were found.")>=0){
					if(((Properties)tasks.elementAt(0)).getProperty("type").equals("Find")){
						killTracker = true;
					}else if(tasks.size()>1 && ((Properties)tasks.elementAt(1)).getProperty("type").equals("Find")){
						killTracker = true;
					}
				}
			}
		}
		
		// Removes the inprogress resume file, since the run has finished, then attempts to delete
		// the job directory itself.
		if(settings.getProperty("scheduleName", "").equals("") == false) {
			if(tracker!=null && (settings.getProperty("save_state","true").equals("true")||settings.getProperty("save_history","true").equals("true"))) {
				new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/inprogress/").mkdirs();
				new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/inprogress/"+tracker.getProperty("id")+".XML").delete();	
			}
			new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/").delete();
		}
			
		try{
			if(tracker!=null){
				// A "completed-errors" run is saved to history even when save_history is "false".
				boolean override_save = false;
				if(tracker.getProperty("status", "").equalsIgnoreCase("completed-errors")){
					override_save = true;
				}
				tracker.put("end", "" + System.currentTimeMillis());
				// With history off, the tracker stays listed in running_tasks for 3 more seconds
				// before it is removed.
				if(settings.getProperty("save_history","true").equals("false") && override_save == false)
					Thread.sleep(3000);
				((Vector)Common.System2.get("running_tasks")).remove(tracker);
				// History is written as <id>_<yyMMddHHmmss>.XML in the job directory; any failure
				// in this block is ignored.
				if(killTracker==false && (settings.getProperty("save_history","true").equalsIgnoreCase("true") || override_save)){
					new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/").mkdirs();
					Common.writeXMLObject(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/"+tracker.getProperty("id")+"_"+yyMMddHHmmss.format(new Date())+".XML", tracker, "tracker");
				}
			}
		}catch(Exception e){
		}
		return null;
	}
	
	
	/**
	 * Has two modes. With waitThreads false it makes sure a connection graph exists, stores it in
	 * the tracker, flushes, starts the inprogress-file updater once and queues items_original
	 * under the given connections. With waitThreads true it applies the runtime limits and loops:
	 * queued connections go to runConnection, and finished task threads are pruned. It exits when
	 * the job is cancelled, when every started thread has ended and nothing is queued, or after
	 * readyToExitMax consecutive idle passes.
	 */
	public void doTasks(Vector connections, Vector tasks, Properties tracker, Vector items_original, Properties info, Vector threads, Date d, boolean waitThreads, Vector pending_connections, int readyToExitMax, Properties pools) throws Exception{
		Vector active_items = (Vector)tracker.get("active_items");
		// Normalises jumpCount to an integer string; a non-numeric value throws here.
		info.put("jumpCount", ""+Integer.parseInt(info.getProperty("jumpCount", "0")));
		if(waitThreads==false){
			// Builds a linear chain: a "start" connection with id S, task 0 gets connectionID S,
			// and each task gets a success connection whose new id becomes the next task's
			// connectionID. With tasks A and B: A gets S, A's success leads to X, B gets X, and
			// B's success id Y matches no task, so the branch ends there.
			if(connections==null){
				Vector v = new Vector();
				Properties pp = new Properties();
				pp.put("type", "start");
				String last_id = Common.makeBoundary(11);
				pp.put("connectionID", last_id);
				v.addElement(pp);
				settings.put("connections", v);
				connections = v;

				Properties id_lookup = new Properties();
				for(int x=0;x<tasks.size();x++){
					Properties p = (Properties)tasks.elementAt(x);
					p.put("connectionID", last_id);
					id_lookup.put(p.getProperty("name").toUpperCase(), last_id);
					v = new Vector();
					pp = new Properties();
					pp.put("type", "success");
					last_id = Common.makeBoundary(11);
					pp.put("connectionID", last_id);
					v.addElement(pp);
					p.put("connections", v);
				}
				// Each fail_jump task name (case-insensitive) becomes a failure connection to that
				// task's connectionID; the key is then removed so the link is not added twice.
				for(int x=0;x<tasks.size();x++){
					Properties p = (Properties)tasks.elementAt(x);
					if(!p.getProperty("fail_jump", "").trim().equals("")){
						Vector connections2 = (Vector)p.get("connections");
						pp = new Properties();
						pp.put("type", "failure");
						pp.put("connectionID", id_lookup.getProperty(p.getProperty("fail_jump", "").toUpperCase()));
						p.remove("fail_jump");
						connections2.addElement(pp);
					}
				}
			}

			// Locking the tracker keeps its connections update and disk write from interleaving
			// with other task threads.
			synchronized(tracker){
				if(connections!=null)
					tracker.put("connections", connections);
				flushTrackerToDisk(tracker);

				// Starts at most one updater per tracker; it touches the inprogress file every
				// second while the file exists. After the file is gone it checks 10 more times at
				// 100 ms intervals, resetting if the file reappears, then stops. With save_state
				// off the flag is set but no thread starts.
				if(tracker.getProperty("file_time_updater_started", "false").equals("false")){
					tracker.put("file_time_updater_started", "true");
					if(settings.getProperty("save_state","true").equals("true"))
					Worker.startWorker(new Runnable(){
						public void run(){
							new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/inprogress/").mkdirs();
							File_S f = new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/inprogress/"+tracker.getProperty("id")+".XML");
							int loops = 0;
							while(loops++ < 10){
								while(f.exists()){
									loops = 0;
									f.setLastModified(System.currentTimeMillis());
									try{Thread.sleep(1000);}catch(Exception e){}
								}
								try{Thread.sleep(100);}catch(Exception e){}
							}
						}
					}, settings.getProperty("scheduleName")+" /inprogress/"+tracker.getProperty("id")+".XML updater");
				}
			}
			// Each queued entry pairs the connections to follow with the items to hand them.
			Properties pend = new Properties();
			pend.put("connections2", connections);
			pend.put("new_items", items_original);
			pending_connections.addElement(pend);
		}else{
			// The job limit comes from max_runtime_hours/minutes in settings, or from
			// job_max_runtime_* in info when both are zero. Negative minutes mean seconds: "-30"
			// gives 30000 ms, while 1 hour 30 minutes gives 3600000 + 1800000 = 5400000 ms. Zero
			// means no limit.
			long hours = 0;
			long minutes = 0;
			long seconds = 0;
			long job_milliseconds = 0;
			long task_milliseconds = 0;
			long start_time = System.currentTimeMillis();
			try{
	            if(settings.getProperty("max_runtime_hours", "0").trim().equals(""))
	            	settings.put("max_runtime_hours", "00");
	            if(settings.getProperty("max_runtime_minutes", "0").trim().equals(""))
	            	settings.put("max_runtime_minutes", "00");
	            
                hours = Long.parseLong(settings.getProperty("max_runtime_hours", "0"));
                minutes = Long.parseLong(settings.getProperty("max_runtime_minutes", "0"));
                if(hours==0 && minutes==0){
	                if(!info.getProperty("job_max_runtime_hours", "").equals("") || !info.getProperty("job_max_runtime_minutes", "").equals("") ){
                        if(info.getProperty("job_max_runtime_hours", "").equals(""))
                        	info.put("job_max_runtime_hours", "00");
                        if(info.getProperty("job_max_runtime_minutes", "").equals(""))
                        	info.put("job_max_runtime_minutes", "00");
                        hours = Long.parseLong(info.getProperty("job_max_runtime_hours", "0"));
                        minutes = Long.parseLong(info.getProperty("job_max_runtime_minutes", "0"));
	                }
                }
                if(minutes<0){
               		seconds = (minutes * -1); // handle a seconds conversion on input
               		minutes = 0;
                }
                job_milliseconds = seconds*1000 + hours*1000*60*60 + minutes*1000*60;
                
                // The per-task limit comes only from info and uses the same
                // negative-minutes-as-seconds rule.
                if(!info.getProperty("task_max_runtime_hours", "").equals("") || !info.getProperty("task_max_runtime_minutes", "").equals("") ){
            		long task_hours = 0;
            		long task_minutes = 0;
            		long task_seconds = 0;
                    if(info.getProperty("task_max_runtime_hours", "").equals(""))
                    	info.put("task_max_runtime_hours", "00");
                    if(info.getProperty("task_max_runtime_minutes", "").equals(""))
                    	info.put("task_max_runtime_minutes", "00");
                    task_hours = Long.parseLong(info.getProperty("task_max_runtime_hours", "0"));
                    task_minutes = Long.parseLong(info.getProperty("task_max_runtime_minutes", "0"));
                    if(task_minutes<0){
                   		task_seconds = (task_minutes * -1); // handle a seconds conversion on input
                   		task_minutes = 0;
                    }
                    task_milliseconds = task_seconds*1000 + task_hours*1000*60*60 + task_minutes*1000*60;
                }
			}catch(Exception e){
				msg(e);
			}
			
			// Counts consecutive idle passes; with readyToExitMax 500 and a 10 ms sleep, the job
			// waits at least about 5 seconds of idleness before the loop ends on this count.
			int readyToExit = 0;
			int start_running_threads_size = running_threads.size();
			String original_name = Thread.currentThread().getName();
			while(tracker.getProperty("status", "").equalsIgnoreCase("cancelled")==false && (threads.size() > 0 || pending_connections.size() > 0 || readyToExit < readyToExitMax)){
				// When the job limit passes, the status becomes "cancelled" and an alert is sent;
				// the limit is then zeroed so this fires only once.
				if(job_milliseconds > 0 && System.currentTimeMillis() - start_time > job_milliseconds){
					Task t = new Task(new Properties(), new Vector(), info, new Vector());
					t.tracker = tracker;
					t.msg("Job runtime reached! Canceling job. " + Common.format_time_pretty(job_milliseconds/1000));
					tracker.put("status", "cancelled");
					jobErrorAlert("Job runtime reached! Canceling job. " + Common.format_time_pretty(job_milliseconds/1000));
					job_milliseconds = 0;
				}
				// Exits as soon as every thread this call started has ended and nothing is queued,
				// without waiting out the idle count.
				if(running_threads.size()==start_running_threads_size && pending_connections.size() == 0 && threads.size() == 0)
					break;
				if(pending_connections.size() > 0){
					while(pending_connections.size() > 0){
						// Each dequeued step bumps jumpCount and flushes the tracker under its
						// lock; runConnection refuses to run once jumpCount exceeds 500000.
						Properties pend2 = (Properties)pending_connections.remove(0);
						msg("Processing next Job step:"+ info.getProperty("jumpCount", "0"));
						Properties activity = (Properties)pend2.get("activity");
						Vector connections2 = (Vector)pend2.remove("connections2");
						Vector new_items = (Vector)pend2.remove("new_items");
						
						synchronized(tracker){
							if(connections!=null)
								tracker.put("connections", connections);
							flushTrackerToDisk(tracker);
							info.put("jumpCount", ""+(Integer.parseInt(info.getProperty("jumpCount", "0")) + 1));
						}
						
						// The first connection gets the original item list and later ones get
						// shallow clones, so parallel branches do not share one Vector (the item
						// Properties inside are shared).
						for(int x=0;x<connections2.size();x++){
							Vector items = null;
							if(x>0)
								items = (Vector)new_items.clone();
							else
								items = new_items;
							Properties connection = (Properties)connections2.elementAt(x);
							// Only success and start connections are followed; after a task error,
							// runConnection has already rewritten its failure links as success
							// links.
							if(connection.getProperty("type").equals("success") || connection.getProperty("type").equals("start")){
								if(activity!=null){
									activity.put("next_id", activity.getProperty("next_id")+","+connection.getProperty("connectionID"));
								}
								// Returns once the task is registered in threads or its thread has
								// finished, so the loop never sees an empty threads list while a
								// task is starting.
								runConnection(items, info, threads, tasks, connection.getProperty("connectionID"), active_items, tracker, this, d, pending_connections, pools);
							}
						}
					}
				}else{
					// Walks backwards so removing a finished thread does not skip the next
					// element.
					for(int xx=threads.size()-1;xx>=0;xx--){
						Task t_temp = null;
						try{t_temp = (Task)threads.elementAt(xx);}catch(Exception e){}
						if(t_temp.thread!=null && t_temp.thread.isAlive()==false){
							threads.removeElementAt(xx);
						}else{
							// A task running longer than the per-task limit, timed from its
							// activity started_time, cancels the whole job once.
							if(task_milliseconds > 0 && System.currentTimeMillis() - Long.parseLong(t_temp.activity.getProperty("started_time", ""+System.currentTimeMillis())) > task_milliseconds){
								Task t = new Task(new Properties(), new Vector(), info, new Vector());
								t.tracker = tracker;
								t.msg("Job task runtime reached! Canceling job. " + Common.format_time_pretty(task_milliseconds/1000));
								tracker.put("status", "cancelled");
								jobErrorAlert("Job task runtime reached! Canceling job. " + Common.format_time_pretty(task_milliseconds/1000));
								task_milliseconds = 0;
							}
						}
						t_temp.waitingForExit = true;
						// After cancellation, every live task thread is interrupted on each idle
						// pass.
						if(t_temp.thread!=null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("cancelled") && t_temp.thread.isAlive()){
							t_temp.thread.interrupt();
						}
					}
					if(threads.size()==0 && pending_connections.size() == 0){
						readyToExit++;
					}else{
						readyToExit = 0;
					}
				}
				Thread.sleep(10);
				// The thread name shows live status, thread and queue counts, and the idle count;
				// the original name is restored after the loop.
				Thread.currentThread().setName(original_name+":"+"status="+tracker.getProperty("status", "")+", threads="+threads.size()+", pending_connections="+pending_connections.size()+", readyToExit="+readyToExit);
			}
			Thread.currentThread().setName(original_name);
		}
	}
	
	/**
	 * Shared by all instances, so schedule-name generation is serialised across concurrent jobs.
	 */
	public static Object temp_job_lock = new Object();
	
	/**
	 * Writes the tracker to <id>_new.XML, deletes <id>.XML and renames the new file into place,
	 * all under the tracker lock; an interruption can leave only the _new file, which run treats
	 * as corrupt on restore. Nothing is written when save_state is not "true".
	 */
	public void flushTrackerToDisk(Properties tracker) throws Exception{
		synchronized(tracker){
			if(settings.getProperty("save_state","true").equals("true")){
				new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName")+"/inprogress/").mkdirs();
				Common.writeXMLObject(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/inprogress/"+tracker.getProperty("id")+"_new.XML", tracker, "tracker");
				new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/inprogress/"+tracker.getProperty("id")+".XML").delete();
				new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/inprogress/"+tracker.getProperty("id")+"_new.XML").renameTo(new File_S(System.getProperty("crushftp.jobs_location", "./")+"jobs/"+settings.getProperty("scheduleName", "")+"/inprogress/"+tracker.getProperty("id")+".XML"));
			}
		}
	}

	/**
	 * Calls runPluginMessageAlert(String, Properties) on Task.task_bridge by reflection, prefixing
	 * the line with the schedule name; it does nothing when no bridge is set, and failures are
	 * only logged.
	 */
	public void jobErrorAlert(String line) {
		try{
			if (Task.task_bridge != null) {
				Task.task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[] { String.class, Properties.class }).invoke(Task.task_bridge, new Object[] { "pluginMessage_"+settings.getProperty("scheduleName")+":"+line, settings });
			}
		}catch(Exception e){
			msg(e);
		}
	}

	/**
	 * Finds the task whose trimmed connectionID equals nextId and runs it on a new thread. It
	 * records an activity in active_items, works out which outgoing connections apply (success, or
	 * the rerouted failure links) and queues them with the task's new items. The caller polls
	 * until added_task gains an element. A null, empty or "EndPoint" nextId starts no thread and
	 * returns at once.
	 */
	public void runConnection(Vector items, Properties info, Vector threads, Vector tasks, String nextId, Vector active_items, Properties tracker, Start thisObj, Date d, Vector pending_connections, Properties pools) throws Exception{
		// Handshake between this method and its worker thread: an element is added once the task
		// is in threads, and again in finally, so the caller never waits forever.
		Vector added_task = new Vector();
		// run the task for this connection on its own thread and queue its outgoing connections.
		Runnable r = new Runnable(){
			public void run(){
				Thread.currentThread().setName("Job task:"+settings.getProperty("scheduleName", "")+":"+tracker.getProperty("id"));
				Properties p = null;
				try{
					for(int x=0;x<tasks.size();x++){
						Properties p_temp = (Properties)tasks.elementAt(x);
						if(p_temp.getProperty("connectionID", "").trim().equals(nextId)){
							p = p_temp;
							break;
						}
					}
					// An id that no task owns ends the branch quietly; the thread just exits.
					if(p==null){
						msg("Next ID wasn't found, exiting thread:"+nextId);
						return;
					}
					if(Integer.parseInt(info.getProperty("jumpCount", "0"))>500000){
						throw new Exception("Task is looping!  Maximum jump count of 500,000 reached.");
					}
					Task t = null;
					// Type names match case-insensitively. An unknown type leaves t null, so no
					// activity is recorded and nothing is queued.
					if(p.getProperty("type").equalsIgnoreCase("Rename")){
						t = new RenameTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Move")){
						t = new MoveTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Copy")){
						t = new CopyTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Execute")){
						t = new ExecuteTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Delete")){
						t = new DeleteTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Exclude")){
						t = new ExcludeTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Wait")){
						t = new WaitTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Jump")){
						t = new JumpTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Link")){
						t = new LinkTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Breakpoint")){
						t = new BreakpointTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Email")){
						t = new EmailTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Preview")){
						t = new PreviewTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("As2")){
						t = new As2Task(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Pgp")){
						t = new PgpTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("PopImap")){
						t = new PopImapTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("MakeDirectory")){
						t = new MakeDirectoryTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("SQL")){
						t = new SQLTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("FileParser")){
						t = new FileParserTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Http")){
						t = new HttpTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Tunnel")){
						t = new TunnelTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("WriteFile")){
						t = new WriteFileTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Unzip")){
						t = new UnzipTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Zip")){
						t = new ZipTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("UsersList")){
						t = new UsersListTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("UserVariable")){
						t = new UserVariableTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Find")){
						t = new FindTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("FindCache")){
						t = new FindCacheTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Compress")){
						t = new CompressTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Decompress")){
						t = new DecompressTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Kill")){
						t = new KillTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Sort")){
						t = new SortTask(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("RaspberryPi")){
						t = new RaspberryPi(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Java") && p.getProperty("full_class").indexOf("Raspberry")>=0){
						t = new RaspberryPi(p, items, info, threads);
					}else if(p.getProperty("type").equalsIgnoreCase("Java")){
						Class c = Class.forName(p.getProperty("full_class"), true, this.getClass().getClassLoader());
						Class[] cs = new Class[4];
						cs[0] = Properties.class;
						cs[1] = Vector.class;
						cs[2] = Properties.class;
						cs[3] = Vector.class;
						t = (Task)c.getConstructor(cs).newInstance(new Object[]{p, items, info, threads});
					}
					// Throws if the job is cancelled or in error; the exception is logged below
					// and the branch stops.
					checkStatus(tracker, t);
					Vector connections2 = (Vector)p.get("connections");
					if(connections2==null){
						connections2 = new Vector();
						p.put("connections", connections2);
					}
					if(t!=null){
						// The task is added to threads and the caller is released before the task
						// runs, so doTasks can watch and interrupt it while it works.
						threads.addElement(t);
						added_task.addElement("");
						Properties activity = new Properties();

						t.activity = activity;
						activity.put("prefs", p);
						activity.put("type", "task");
						// info is shared by all branches, so "items" holds whichever task set it
						// last.
						info.put("items", items);

						activity.put("items", items);

						activity.put("newItems", t.getNewItems());
						activity.put("status", "active");
						activity.put("connectionId", nextId);
						msg("Processing id :"+nextId+" for task type:"+p.getProperty("type"));
						active_items.addElement(activity);

						t.setTasks(tasks);
						t.setStart(thisObj);
						t.tracker = tracker;
						t.pools = pools;
						// Task logging is on when debug is "true" or missing, or when
						// crushftp.audit_job_logs is "true".
						t.debug = settings.getProperty("debug", "true").equals("true") || System.getProperty("crushftp.audit_job_logs", "false").equals("true");

						t.msg("Starting...");
						checkStatus(tracker, t);

						// Script values are replaced directly in the task definition, so a later
						// run of the same task sees the already-replaced values.
						replaceScriptVars(p, t, items, info);
						t.prefs.put("multiThreaded", "false");

						// This worker thread becomes the task's thread; doTasks uses it for
						// isAlive checks and interrupts.
						t.thread = Thread.currentThread();
						flushTrackerToDisk(tracker);
						t.activity.put("started_time", ""+System.currentTimeMillis());
						// The task runs synchronously on this thread; its new items then become
						// the input for every outgoing connection.
						t.go(d);
						Vector newItems = t.getNewItems();
						info.put("newItems", newItems);
					
						checkStatus(tracker, t);
						// Errors go into one Vector shared by info and the tracker. Failure or
						// fail links are cloned as success links so doTasks follows them; if there
						// are none, every task named "Default Failure" becomes a target. With
						// neither, connections2 is empty and the branch ends.
						if(t.error!=null){
							if(!info.containsKey("errors"))info.put("errors", new Vector());
							if(!info.containsKey("error_tasks"))info.put("error_tasks", new Vector());
							Vector errors = (Vector)info.get("errors");
							tracker.put("errors", errors);
							Vector error_tasks = (Vector)info.get("error_tasks");
							info.put("last_error", t.error);
							errors.addElement(t.error);
							error_tasks.addElement(t.prefs);

							Vector connections_temp = new Vector();
							for(int xx=0;xx<connections2.size();xx++){
								Properties connection = (Properties)connections2.elementAt(xx);
								if(connection.getProperty("type").equalsIgnoreCase("failure") || connection.getProperty("type").equalsIgnoreCase("fail")){
									connection = (Properties)connection.clone();
									connection.put("type", "success");
									connections_temp.addElement(connection);
								}
							}
							if(connections_temp.size()==0){
								for(int x=0;x<tasks.size();x++){
									Properties pp = (Properties)tasks.elementAt(x);
									if(pp.getProperty("name", "").trim().equalsIgnoreCase("Default Failure")){
										Properties connection = new Properties();
										connection.put("type", "success");
										connection.put("connectionID", pp.getProperty("connectionID"));
										connections_temp.addElement(connection);
									}
								}
							}
							connections2 = connections_temp;
							activity.put("status", "done");
							activity.put("error", ""+t.error);
						}else{
							activity.put("status", "done");
						}
						// When item storage is off, both lists in the activity become one summary
						// item; 3 items in and 2 out gives incoming_count 3 and outgoing_count 2.
						if(System.getProperty("crushftp.qualalor.store_job_items", "true").equalsIgnoreCase("true") == false){
							// keep only a summary of the item counts instead of the items themselves
							Vector items2 = new Vector();
							Properties fake_item = new Properties();
							fake_item.put("url", "SUMMARY INFO ONLY");
							fake_item.put("incoming_count", ""+items.size());
							fake_item.put("outgoing_count", ""+newItems.size());
							items2.addElement(fake_item);
							activity.put("newItems", items2);
							activity.put("items", items2);

						}else if(items.size() < Integer.parseInt(System.getProperty("crushftp.qualalor.clone_activity_max", "1000")) && newItems.size() < Integer.parseInt(System.getProperty("crushftp.qualalor.clone_activity_max", "1000")) && System.getProperty("crushftp.qualalor.clone_activity", "true").equals("true")){
							activity.put("newItems", Common.CLONE(newItems));
							activity.put("items", Common.CLONE(items));
						}

						flushTrackerToDisk(tracker);
						// A task that sets end_here stops its branch: its connections are not
						// queued.
						if(t.end_here==false){
							Properties pend = new Properties();
							pend.put("connections2", connections2);
							pend.put("new_items", t.getNewItems());
							pend.put("activity", activity);
							pending_connections.addElement(pend);
						}
					}
					checkStatus(tracker, t, thisObj);
				}catch(Exception e){
					msg(e);
				}finally{
					// Always runs, so doTasks sees this thread gone and the caller's wait loop is
					// released even after an exception.
					running_threads.remove(Thread.currentThread());
					added_task.addElement("");
				}
			}
		};
		// Blocks while paused and throws if the job is already cancelled, before any thread
		// starts.
		checkStatus(tracker, null, thisObj);
		int loops = 1;
		if(nextId!=null && nextId.equals("")==false && nextId.equalsIgnoreCase("EndPoint")==false){
			Thread t = new Thread(r);
			running_threads.addElement(t);
			t.start();
			// Polls with a growing sleep of 1, 2, … ms, capped at 100 ms, rechecking pause and
			// cancel each time.
			while(added_task.size()==0){
				checkStatus(tracker, null, thisObj);
				Thread.sleep(loops);
				if(loops<100){
					loops++;
				}
			}
		}
		// Cleared so the finally block's later addition is not left over.
		added_task.clear();
	}


	/**
	 * Every key ending in "_script" has its value passed through the task's replace_vars and
	 * written back; on failure the old value stays and the error is logged.
	 */
	private void replaceScriptVars(Properties p, Task t, Vector items, Properties info) {
		Enumeration keys = p.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			if(key.endsWith("_script")){
				String val = p.getProperty(key);
				try{
					p.put(key, t.replace_vars(val, items, info));
				}catch(Exception e){msg(e);}
			}
		}

	}

	/**
	 * Any status containing "paused" (case-insensitive) blocks, polling every 500 ms until it
	 * changes. A status then containing "cancel" or "error" throws, so "completed-errors" also
	 * stops callers. Messages go through the task when given, otherwise through the Start object.
	 */
	public static void checkStatus(Properties tracker, Task task, Start thisObj) throws Exception{
		if(tracker.getProperty("status", "").toLowerCase().indexOf("paused")>=0){
			if(task!=null)
				task.msg("Job paused.");
			else
				thisObj.msg("Job paused.");
			while(tracker.getProperty("status", "").toLowerCase().indexOf("paused")>=0){
				Thread.sleep(500);
			}
			if(task!=null)
				task.msg("Job resumed.");
			else
				thisObj.msg("Job resumed.");
		}
		if(tracker.getProperty("status", "").indexOf("cancel")>=0 || tracker.getProperty("status", "").indexOf("error")>=0){
			if(task!=null)
				task.msg("Job cancelled.");
			else
				thisObj.msg("Job cancelled.");
			throw new Exception("Task cancelled!");
		}
	}

	/**
	 * Passes no Start object, so the pause and cancel messages must go through the task.
	 */
	public static void checkStatus(Properties tracker, Task task) throws Exception{
		checkStatus(tracker, task, null);
	}


	/**
	 * Reads a raw setting, returning null when it is absent.
	 */
	public String get(String key) {
		return settings.getProperty(key);
	}

	/**
	 * Logs only when debug is "true" or missing, with a "QualaLor:" prefix.
	 */
	public void msg(String s){
		if(settings.getProperty("debug", "true").equals("true"))
			Common.log("SERVER", 0, "QualaLor:"+s);
	}

	/**
	 * Logs the exception itself under the same debug condition.
	 */
	public void msg(Exception e){
		if(settings.getProperty("debug", "true").equals("true"))
			Common.log("SERVER", 0, e);
	}

}
