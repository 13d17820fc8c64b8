/*
 * Forwards the items that pass sourceFilter to another job or plugin task flow named by the link
 * preference and collects the items that come back. For a job: link, the job definition is read
 * from disk. Depending on use_dmz, it runs locally, on one or all DMZ instances, on a registered
 * agent and/or on replicated servers, and each stage takes the items returned by the one before.
 * For a plugin: link, the connections and tasks stored with the matching plugin entry run locally
 * with the shared info. newItems ends as the returned items followed by any original items not
 * already among them.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import crushftp.handlers.SharedSessionReplicated;
import crushftp.server.ServerStatus;
import crushftp.server.daemon.DMZServer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class LinkTask extends Task{

    public LinkTask(Properties prefs, Vector items, Properties info, Vector runningTasks){
    	super(prefs, items, info, runningTasks);
    }

    public Task go(){
		run();
		return null;
	}
    

    public void run(){
		Properties fake_item = null;
		try{
			Vector tempItems = new Vector();

			for (int x = 0; x < items.size(); x++){
				Start.checkStatus(tracker, this);
				
				Properties item = (Properties)items.elementAt(x);
				// lastItem follows the item being checked; the catch block here only records the
				// error and leaves newItems unchanged.
				lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0) ){
					tempItems.addElement(item);
				}
			}
			msg("Found "+tempItems.size()+"");
			String link = prefs.getProperty("link", "").trim();
			Vector pending_connections = new Vector();
			// When skip_link_on_empty is anything but "false" and no item passed the filter,
			// nothing is linked and newItems becomes the original items.
			if (prefs.getProperty("skip_link_on_empty", "false").equals("false") || tempItems.size()>0){
			if (link.startsWith("job:")){
				// The job name is the part after the first colon, e.g. job:Daily gives Daily; it
				// passes through Common.dots before becoming a folder under jobs_location.
				String name_tmp = Common.dots(link.split(":")[1].trim());
				Properties job_tmp = (Properties)crushftp.handlers.Common.readXMLObject(new File_S(ServerStatus.SG("jobs_location")+"jobs/"+name_tmp+"/job.XML"));
				
				String use_dmz = prefs.getProperty("use_dmz", "");
				// Local execution covers the empty, false, no, All and All Internal choices. So
				// All runs the job here, then on every DMZ, then on replicated servers, each stage
				// fed the items of the previous one.
				if (use_dmz.equals("") || use_dmz.equalsIgnoreCase("false") || use_dmz.equalsIgnoreCase("no") || use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal")){
					Vector connections_tmp = (Vector)job_tmp.get("connections");
					Vector tasks_tmp = (Vector)job_tmp.get("tasks");
	
					msg("Jumping to: "+link);
					Vector threads2 = new Vector();
					// The linked job runs against a clone of info, so entries it adds go to the
					// clone; only newItems is read back from it.
					Properties info2 = (Properties)info.clone();
					
					parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, d, false, pending_connections, 500, pools);
					// The same call is repeated with the boolean flag set to true, sharing
					// threads2 and pending_connections with the first call.
					parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, d, true, pending_connections, 500, pools);
					tempItems = (Vector)info2.get("newItems");
					
					info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
				}
				
				// mark the copy of the job with a prefixed schedule name.
				job_tmp.put("scheduleName", "__"+job_tmp.getProperty("scheduleName"));
				
				// These edits come after the local run, so only the remote stages see the prefixed
				// scheduleName and each task's use_dmz set to (current_server).
				Vector tasks_tmp = (Vector)job_tmp.get("tasks");
				for (int xx = 0; xx < tasks_tmp.size(); xx++){
					Properties task_tmp = (Properties)tasks_tmp.elementAt(xx);
					task_tmp.put("use_dmz", "(current_server)");
				}
				
				Start.checkStatus(tracker, this);
				// A use_dmz equal to a key of DMZServer.dmzInstances targets that instance; Any
				// DMZ picks one key at random.
				if (DMZServer.dmzInstances.containsKey(use_dmz) || use_dmz.equalsIgnoreCase("Any DMZ")){
					String use_dmz2 = use_dmz;
					if (use_dmz2.equalsIgnoreCase("Any DMZ")){
						Enumeration keys = DMZServer.dmzInstances.keys();
						Vector dmz_names = new Vector();
						while (keys.hasMoreElements()){
							dmz_names.addElement(keys.nextElement().toString());
						}
						Random random = new Random();
						use_dmz2 = dmz_names.elementAt(random.nextInt(dmz_names.size())).toString();
					}
					
					Vector log = new Vector();
					// runOnDmz returns the items to carry forward and fills log, whose lines are
					// relayed here in order.
					tempItems = SharedSessionReplicated.runOnDmz(job_tmp, use_dmz2, tempItems, log);
					while(log.size()>0){
						msg(log.remove(0)+"");
					}
				}
				
				Start.checkStatus(tracker, this);
				// Each DMZ is run in turn, and each run receives the items returned by the one
				// before it.
				if (use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All DMZ") || use_dmz.equalsIgnoreCase("All DMZ Recursive")){
					// iterate over them sending the jump request.
					Enumeration keys = DMZServer.dmzInstances.keys();
					
					while (keys.hasMoreElements()){
						Vector log = new Vector();
						tempItems = SharedSessionReplicated.runOnDmz(job_tmp, keys.nextElement().toString(), tempItems, log);
						while(log.size()>0){
							msg(log.remove(0)+"");
						}
						Start.checkStatus(tracker, this);
					}
				}
				if (use_dmz.startsWith("agent:")){
					// The agent name is the text after the first colon, trimmed, e.g. "agent:
					// build" gives build.
					String agent_name = use_dmz.substring(use_dmz.indexOf(":")+1).trim();
					Vector agents = ServerStatus.siVG("registeredAgents");
					if (agents==null){
						agents = new Vector();
					}
					ServerStatus.thisObj.server_info.put("registeredAgents", agents);
		
					Vector queue = null;
					Properties responses = null;
					// The shared list is scanned under its own lock; with duplicate names the last
					// match wins.
					synchronized(agents){
						for (int xx=0;xx<agents.size();xx++){
							Properties agent = (Properties)agents.elementAt(xx);
							if (agent.getProperty("name").equals(agent_name)){
								queue = (Vector)agent.get("queue");
								responses = (Properties)agent.get("responses");
							}
						}
					}
					if (queue==null){
						throw new Exception("Agent not found!");
					}
					// The job is registered in the agent's responses under a 10-character id
					// before it is queued, so the entry exists by the time the agent takes the
					// job.
					String response_id = Common.makeBoundary(10);
					job_tmp.put("response_id", response_id);
					responses.put(response_id, job_tmp);
					queue.addElement(job_tmp);
					msg("Waiting for agent to pickup the job.");
					// Two waits with no time limit follow: first until the agent takes the job off
					// its queue, then until response_received appears in the job, checking status
					// every second.
					while (queue.contains(job_tmp)){
						Start.checkStatus(tracker, this);
						Thread.sleep(1000);
					}
					msg("Agent working on the job...");
					while (!job_tmp.containsKey("response_received")){
						Start.checkStatus(tracker, this);
						Thread.sleep(1000);
					}
					msg("Agent finished working on the job...results:");
					msg("---------------------------------------AGENT START-------------------------------------------\r\n"+job_tmp.getProperty("log"));
					msg("---------------------------------------AGENT END---------------------------------------------");
				}
				
				// Replicated servers are asked only for these choices and only when
				// remote_host_ports is not empty.
				if ((use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal") || use_dmz.equalsIgnoreCase("Opposite Internal") || use_dmz.equalsIgnoreCase("All DMZ Recursive")) && SharedSessionReplicated.remote_host_ports.size()>0){
					Properties pp = new Properties();
					pp.put("data", job_tmp);
					pp.put("items", tempItems);
					pp.put("need_response", "true");
					pp.put("use_dmz", use_dmz);
					
					msg("Sending requests to replicated servers to run job:"+ tempItems.size()+":"+use_dmz+":"+name_tmp);
					SharedSessionReplicated.send(Common.makeBoundary(7), "crushftp.JobScheduler.runJob", "info", pp);
					// wait up to an hour for the replicated servers to respond.
					long start = System.currentTimeMillis();
					// The wait ends when response_num leaves "0" or after 60*60*1000 = 3,600,000
					// ms, one hour, checking every second.
					while (pp.getProperty("response_num", "0").equals("0") && System.currentTimeMillis()-start < (60*60*1000)){
						Thread.sleep(1000);
						Start.checkStatus(tracker, this);
					}
					// With no val, for example after the timeout, tempItems keep the items they
					// held before.
					Properties val = (Properties)pp.get("val");
					if (val!=null){
						Enumeration keys = val.keys();
						while (keys.hasMoreElements()){
							String key = keys.nextElement().toString();
							
							if (key.startsWith("log_")){
								// show remote logging results.
								String log = val.remove(key)+"";
								BufferedReader br = new BufferedReader(new StringReader(log));
								String data = "";
								while ((data=br.readLine())!=null){
									msg(use_dmz+":"+data);
								}
							}else if (key.startsWith("data_")){
								// compile the final result; remote errors are thrown as local errors.
								Properties result_info = (Properties)val.get(key);
								// The last data_ entry enumerated decides tempItems; an entry
								// holding errors ends the task through the catch block.
								tempItems = (Vector)result_info.remove("newItems");
								if (result_info.containsKey("errors")){
									throw new Exception(result_info.get("errors")+"");
								}
							}
						}
					}
				}
			}else if (link.startsWith("plugin:")){
				// The sub-item is the third colon-separated part, e.g. plugin:a:reports gives
				// reports.
				String name_tmp = Common.dots(link.split(":")[2].trim());
				
				Vector plugins = ServerStatus.VG("plugins");
				boolean found = false;
				// The search stops at the first entry whose pluginName matches the fixed name
				// below (ignoring case) and whose subItem equals the name exactly.
				for (int x = 0; !found && x < plugins.size(); x++) {
					Vector v = (Vector) plugins.elementAt(x);
					for (int xx = 0; !found && xx < v.size(); xx++) {
						Properties plugin = (Properties) v.elementAt(xx);
						if (plugin.getProperty("pluginName").equalsIgnoreCase("QualaLor") && (plugin.getProperty("subItem", "").equals(name_tmp))) {
							found = true;
							Vector connections_tmp = (Vector)plugin.get("connections");
							Vector tasks_tmp = (Vector)plugin.get("tasks");
							
							msg("Jumping to: "+link);
							Vector threads2 = new Vector();
						
							// Unlike the job: path, this runs with the task's own info and leaves
							// tempItems as the filtered input.
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, d, false, pending_connections, 500, pools);
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, d, true, pending_connections, 500, pools);

							info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
						}
					}
				}
			}
			}
			// Returned items come first, then each original item not already present, so
			// filtered-out inputs still pass on; e.g. inputs A,B with C returned gives C,A,B.
			newItems = tempItems;
			for (int x=0;x<items.size();x++){
				if (newItems.indexOf(items.elementAt(x))<0)
					newItems.addElement(items.elementAt(x));
			}
			if (fake_item != null)
				newItems.remove(fake_item);
		}catch(Exception e){
			// Failures, including an unknown agent or an error reported by a remote server, are
			// recorded here.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}


}
