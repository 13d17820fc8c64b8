/*
 * Splits the incoming items by a configured comparison of two variable expressions and hands the
 * true and false groups to other tasks through parentObj.doTasks. run first counts the items that
 * pass sourceFilter into user_info. It then sorts each passing item into a true or false list.
 * Next it launches the target tasks with those lists, or, when if_else_scenario is set, refills
 * the connections vector in prefs with a single chosen target. The shared info properties carry
 * filtered_count and jumpCount between this task and the tasks it launches.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task{

    public JumpTask(Properties prefs, Vector items, Properties info, Vector runningTasks){
    	super(prefs, items, info, runningTasks);
    }

    /**
     * Runs synchronously and returns null; the results leave through the inherited newItems and
     * error fields that run sets.
     */
    public Task go(){
		run();
		return null;
	}
    
    public void run(){
		// Stays null unless the item list was empty; later steps use it to take the placeholder
		// back out of items and newItems.
		Properties fake_item = null;
		try{
			// A variableCondition value that matches none of the branches below puts a processed
			// item in neither list.
			String cond = prefs.getProperty("variableCondition", "equals");

			Vector tempItems_true = new Vector();
			Vector tempItems_false = new Vector();
			
			// if no items, add a fake one
			if (items.size() == 0){
				// The placeholder lets the loop below run once with no real items, so a jump can
				// still be decided on an empty batch, provided sourceFilter accepts its url.
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}
			
			// PREPROCESS ALL ITEMS TO DETERMINE FILTERED NUM... so it's available in each task.
			int filtered_count = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				
				Properties item = (Properties) items.elementAt(x);
				// lastItem follows the item being handled so the catch block can put it into
				// newItems.
				lastItem = item;
				String url = item.getProperty("url");

				// Uses the same filter as the main loop, so filtered_count is the number of items
				// that loop can process before any early stop.
				if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0)) {
					filtered_count++;
				}
			}

			// save the filtered count to user_info
			Properties user_info = (Properties) info.get("user_info");
			// An absent user_info is created and stored back so filtered_count is reachable
			// through info; the count is kept as a string, e.g. 3 matching items gives "3".
			if (user_info == null)
				user_info = new Properties();
			info.put("user_info", user_info);
			user_info.put("filtered_count", filtered_count + "");

			int processed = 0;
			Properties messages = new Properties();
			String perm_var1 = null;
			String perm_var2 = null;
			
			// The loop stops after the first processed item only when both process_first and
			// if_else_scenario differ from "false"; e.g. with items A,B,C all passing, both set to
			// "true", only A is classified.
			for (int x = 0; x < items.size() && (processed == 0 || prefs.getProperty("process_first", "false").equals("false") || prefs.getProperty("if_else_scenario", "false").equals("false")); x++){
				Start.checkStatus(tracker, this);
				
				Properties item = (Properties) items.elementAt(x);
				// remove the fake item... if we added one.
				if (x == 0 && item == fake_item)
					items.remove(0);
				// The placeholder is removed from items before it is classified; it was the only
				// element, so the loop ends after this pass, while the placeholder still lands in
				// a list.
				lastItem = item;
				String url = item.getProperty("url");
				// With enterprise_level at 0 or below, no condition is evaluated: every item goes
				// to the true list, even ones sourceFilter rejects, and processed stays 0.
				if (Integer.parseInt(Common.System2.getProperty("enterprise_level","0"))<=0){
					if (!prefs.getProperty("variable1", "").equals("") || !prefs.getProperty("variable2", "").equals(""))
						msg("Conditionals only apply for Enterprise licenses.");
					tempItems_true.addElement(item);
				}else{
					if (Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0)) {
						processed++;
						String var1 = prefs.getProperty("variable1", "");
						// The item-count tokens are matched on the raw preference and bypass
						// replace_vars_line; the value is the current size of items, e.g. 5 items
						// gives "5".
						if (var1.equals("{item_count}") || var1.equals("{items_count}")){
							var1 = items.size() + "";
							// If the fake item is still in the list, subtract 1 from the count to get the accurate item_count.
							if (fake_item != null && items.indexOf(fake_item)>=0)
								var1 = (items.size()-1) + "";
						}else{
							// static runtime replacements
							if (perm_var1 != null){
								var1 = perm_var1;
							}else{
								var1 = replace_vars_line(var1, item, info);
								// When info's last_scope reads static after this replacement, the
								// value is frozen in perm_var1 and reused for every later item.
								if (info.getProperty("last_scope","").equals("static"))
									perm_var1 = var1;
							}
						}
						String var2 = prefs.getProperty("variable2", "");
						if (perm_var2 != null){
							var2 = perm_var2;
						}else{
							var2 = replace_vars_line(var2, item, info);
							if (info.getProperty("last_scope", "").equals("static"))
								perm_var2 = var2;
							else{
								// A value with no braces that replace_vars_line left unchanged is
								// treated as a constant and cached; e.g. "abc" is cached, "{name}"
								// is re-evaluated per item.
								if (var2.indexOf("{")<0 && var2.equals(prefs.getProperty("variable2", "")))
									perm_var2 = var2;
							}
						}
						// The logged outcome is derived from this size: the result is false only
						// if this item was added to the false list.
						int false_count_start = tempItems_false.size();
						
						if (cond.equals("equals")){
							if (var1.equals(var2))
								tempItems_true.addElement(item);
							else
								tempItems_false.addElement(item);
						}else if (cond.equals("contains")){
							// An empty var2 always counts as contained, since indexOf("") returns
							// 0.
							if (var1.indexOf(var2)>=0)
								tempItems_true.addElement(item);
							else
								tempItems_false.addElement(item);
						}else if (cond.equals("matches pattern")){
							// For the pattern conditions, variable2 is the pattern and variable1
							// the text searched.
							if (Common.do_search(var2, var1, false, 0))
								tempItems_true.addElement(item);
							else
								tempItems_false.addElement(item);
						}else if (cond.equals("doesn't equal") || cond.equals("!equal")){
							if (!var1.equals(var2))
								tempItems_true.addElement(item);
							else
								tempItems_false.addElement(item);
						}else if (cond.equals("doesn't contain") || cond.equals("!contain")){
							if (var1.indexOf(var2)<0)
								tempItems_true.addElement(item);
							else
								tempItems_false.addElement(item);
						}else if (cond.equals("doesn't match pattern") || cond.equals("!match pattern")){
							if (!Common.do_search(var2, var1, false, 0))
								tempItems_true.addElement(item);
							else
								tempItems_false.addElement(item);
						}else if (cond.equals("greater than")){
							// A non-numeric operand makes the condition false. The three numeric
							// cases below behave the same way.
							try{if (Float.parseFloat(var1.trim())>Float.parseFloat(var2.trim())){	tempItems_true.addElement(item);}else{tempItems_false.addElement(item);}}catch(Exception e){tempItems_false.addElement(item);}
						}else if (cond.equals("less than")){
							try{if (Float.parseFloat(var1.trim())<Float.parseFloat(var2.trim())){	tempItems_true.addElement(item);}else{tempItems_false.addElement(item);}}catch(Exception e){tempItems_false.addElement(item);}
						}else if (cond.equals("greater than or equal")){
							try{if (Float.parseFloat(var1.trim())>=Float.parseFloat(var2.trim())){	tempItems_true.addElement(item);}else{tempItems_false.addElement(item);}}catch(Exception e){tempItems_false.addElement(item);}
						}else if (cond.equals("less than or equal")){
							try{if (Float.parseFloat(var1.trim())<=Float.parseFloat(var2.trim())){	tempItems_true.addElement(item);}else{tempItems_false.addElement(item);}}catch(Exception e){tempItems_false.addElement(item);}
						}
						String s = "Checking the condition "+var1+" "+cond+" "+var2+" results in: "+((tempItems_false.size()!=false_count_start)?"false":"true");
						// Each distinct result line is logged once, so many items with the same
						// values produce one message.
						if (!messages.containsKey(s)){
							msg(s);
							messages.put(s, "");
						}
						// If IF/ELSE condition for processing all items, 1 item matching will perform the action for all.
						if (prefs.getProperty("if_else_scenario", "false").equals("true") && tempItems_true.size()>0)
							break;
					}
				}
			}
			// The summary shows the raw variable preferences, not the substituted values.
			msg("Found "+tempItems_true.size()+" matching the condition "+prefs.getProperty("variable1", "")+" "+cond+" "+prefs.getProperty("variable2", "")+"");
			
			Vector pending_connections1 = new Vector();
			// The true items are launched here in both modes; only the false-side launch below is
			// limited to the non if-else mode.
			if (tempItems_true.size() > 0){
				String jump_job = prefs.getProperty("jump_job", "").trim();
				if (jump_job.equals(""))
					jump_job = "(This Job)";
				msg("Jumping to task "+prefs.getProperty("jump_task", "")+" in the job "+jump_job+" with the true items.");
				// A task in tasks_2 matches by name or by connectionID equal to jump_task_id, and
				// every match is launched.
				Vector tasks2 = tasks_2;
				for (int x = 0; x < tasks2.size(); x++) {
					Properties pp = (Properties) tasks2.elementAt(x);
					if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))){
						Vector threads2 = new Vector();
						Vector connections = new Vector();
						Properties p = new Properties();
						p.put("type", "success");
						p.put("connectionID", pp.getProperty("connectionID"));
						connections.addElement(p);
						activity.put("next_id", activity.getProperty("next_id") + "," + pp.getProperty("connectionID"));
						
						// run the left side, non-if-else task.
						parentObj.doTasks(connections, tasks2, tracker, tempItems_true, info, threads2, d, false, pending_connections1, 500, pools);
						// jumpCount is lowered by one after each launched jump; a missing value
						// counts as 0, so the first decrement stores "-1".
						info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
					}
				}
			}
			Vector pending_connections2 = new Vector();
			if (tempItems_false.size() > 0 && prefs.getProperty("if_else_scenario", "false").equals("false")){
				msg("Jumping to task "+prefs.getProperty("jump_task", "")+" with the false items.");
				Vector tasks2 = tasks_2;
				for (int x = 0; x < tasks2.size(); x++) {
					Properties pp = (Properties) tasks2.elementAt(x);
					// False targets are matched only by connectionID against jump_false_task_id,
					// never by name.
					if (pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", ""))){
						Vector threads2 = new Vector();
						Vector connections = new Vector();
						Properties p = new Properties();
						p.put("type", "success");
						p.put("connectionID", pp.getProperty("connectionID"));
						connections.addElement(p);
						activity.put("next_id", activity.getProperty("next_id") + "," + pp.getProperty("connectionID"));
						
						// run the right side, non-if-else task.
						parentObj.doTasks(connections, tasks2, tracker, tempItems_false, info, threads2, d, false, pending_connections2, 500, pools);
						info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
					}
				}
			}
			// True when if_else_scenario is anything but "false". The connections vector held in
			// prefs is cleared and refilled with the true target when any item was true, otherwise
			// with the false target.
			if (prefs.getProperty("if_else_scenario", "false").equals("false") == false){
				// In if-else mode every input item is passed on, whichever side matched.
				newItems = (Vector)items.clone();
				
				// run in same thread... not recursive, so like a "goto"
				Vector connections = (Vector)prefs.get("connections");
				connections.removeAllElements();
				
				String jump_job = prefs.getProperty("jump_job", "").trim();
				if (jump_job.equals(""))
					jump_job = "(This Job)";
				msg("Jumping to task "+prefs.getProperty("jump_task", "")+" in the job "+jump_job+" with the true items.");
				Vector tasks2 = tasks_2;
				for (int x = 0; x < tasks2.size(); x++) {
					Properties pp = (Properties) tasks2.elementAt(x);
					if (tempItems_true.size() > 0){
						if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))){
							Properties p = new Properties();
							p.put("type", "success");
							p.put("connectionID", pp.getProperty("connectionID"));
							connections.addElement(p);
							msg("Jumping on true condition to:"+pp.getProperty("connectionID"));
						}
					}else{
						if (pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", ""))){
							Properties p = new Properties();
							p.put("type", "success");
							p.put("connectionID", pp.getProperty("connectionID"));
							connections.addElement(p);
							msg("Jumping on false condition to:"+pp.getProperty("connectionID"));
						}
					}
				}
			}else{
				Vector pending_connections = new Vector();
				pending_connections.addAll(pending_connections1);
				pending_connections.addAll(pending_connections2);
				Vector threads2 = new Vector();
				// The pending connections gathered by both launches above are handed to doTasks
				// together, with no new connections and no items.
				parentObj.doTasks(new Vector(), tasks_2, tracker, null, info, threads2, d, true, pending_connections, 500, pools);
				// Here too the output is the full input list, added after whatever newItems
				// already held.
				newItems.addAll(items);
			}
			if (fake_item != null)
				newItems.remove(fake_item);
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// The item being handled when the failure occurred is kept in newItems without
			// duplication; this block adds no other items.
			if (newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
	}
}
