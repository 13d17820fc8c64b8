/*
 * Pauses a task chain for a set time, can end early once a variable condition holds, and can hold
 * back until parallel task threads finish. The wait polls every 100 ms and checks tracker status
 * on each pass; if conditional waiting is on and time runs out, it fails. With waitThreads,
 * WaitTask instances that share one info join a queue kept there. The first to join waits for the
 * others, merges their items into its own newItems and releases them with stopWaiting, so one task
 * carries the combined items forward. Errors are stored in error and logged, not thrown.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class WaitTask extends Task {

	/**
	 * Shared by every WaitTask; guards creating, joining and clearing the waitQueue kept in info.
	 */
	public static Object waitLock = new Object();
	
	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the wait on the calling thread and returns null.
	 */
	public Task go(){
		run();
		return null;
	}
	public void run(){
		try{
			msg("waiting "+prefs.getProperty("delay")+" "+prefs.getProperty("wait_time_unit", "seconds")+".");
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
			if(items.size()>0){
				fake_item = (Properties)items.elementAt(0);
			}
			// delay may hold variables; a non-numeric result throws and is caught below, setting
			// error.
			long delay = Long.parseLong(replace_vars_line(prefs.getProperty("delay"), fake_item, info));
			// Converts the unit to milliseconds: delay 5 with minutes gives 5*60000 = 300000 ms.
			// An unknown unit leaves multiplier 0, so end is about the current time.
			long multiplier = 0;
			if(prefs.getProperty("wait_time_unit", "seconds").equalsIgnoreCase("milliseconds"))
				multiplier = 1;
			else if(prefs.getProperty("wait_time_unit", "seconds").equalsIgnoreCase("seconds"))
				multiplier = 1000;
			else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("minutes"))
				multiplier = 1000*60;
			else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("hours"))
				multiplier = 1000*60*60;
			else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("days"))
				multiplier = 1000*60*60*24;
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis()+(multiplier*delay);
			String cond = prefs.getProperty("variableCondition", "equals").toLowerCase();
			boolean cond_found = false;
			// Without conditional_enabled this only sleeps in 100 ms steps until end. With it,
			// both variables are re-read on every pass, so changes made to info are seen.
			while(System.currentTimeMillis()<=end && !cond_found){
				Start.checkStatus(tracker, this);
				if(prefs.getProperty("conditional_enabled", "false").equals("true")){
					fake_item = new Properties();
					fake_item.put("url", "virtual://");
					if(items.size()>0){
						fake_item = (Properties)items.elementAt(0);
					}
					
					String value1 = replace_vars_line(prefs.getProperty("variable1", ""), fake_item, info);
					String value2 = replace_vars_line(prefs.getProperty("variable2", ""), fake_item, info);
					if(cond.equals("equals")){
						if(value1.equals(value2)){
							cond_found = true;
						}
					}else if(cond.equals("contains")){
						if(value1.indexOf(value2)>=0){
							cond_found = true;
						}
					}else if(cond.equals("matches pattern")){
						// Here variable2 is the pattern and variable1 the text tested against it.
						if(Common.do_search(value2, value1, false, 0)){
							cond_found = true;
						}
					}else if(cond.equals("!equal")){
						if(!value1.equals(value2)){
							cond_found = true;
						}
					}else if(cond.equals("!contain")){
						if(value1.indexOf(value2)<0){
							cond_found = true;
						}
					}else if(cond.equals("!match pattern")){
						if(!Common.do_search(value2, value1, false, 0)){
							cond_found = true;
						}
					}else if(cond.equals("greater than datetime")){
						// Each value is tried as date and time, then date only, then time only; a
						// time-only value becomes that time on 1 January 1970. If a value fits
						// none, getTime on null throws and the outer catch records it.
						SimpleDateFormat MMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						SimpleDateFormat MMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
						SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
						Date d1 = null;
						Date d2 = null;
						try{d1 = MMddyyyyHHmmss.parse(value1);}catch(Exception e){}
						try{d2 = MMddyyyyHHmmss.parse(value2);}catch(Exception e){}
						try{if(d1==null){d1 = MMddyyyy.parse(value1);}}catch(Exception e){}
						try{if(d2==null){d2 = MMddyyyy.parse(value2);}}catch(Exception e){}
						try{if(d1==null){d1 = HHmmss.parse(value1);}}catch(Exception e){}
						try{if(d2==null){d2 = HHmmss.parse(value2);}}catch(Exception e){}
						cond_found = d1.getTime()>d2.getTime();
					}else if(cond.equals("less than datetime")){
						SimpleDateFormat MMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						SimpleDateFormat MMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
						SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
						Date d1 = null;
						Date d2 = null;
						try{d1 = MMddyyyyHHmmss.parse(value1);}catch(Exception e){}
						try{d2 = MMddyyyyHHmmss.parse(value2);}catch(Exception e){}
						try{if(d1==null){d1 = MMddyyyy.parse(value1);}}catch(Exception e){}
						try{if(d2==null){d2 = MMddyyyy.parse(value2);}}catch(Exception e){}
						try{if(d1==null){d1 = HHmmss.parse(value1);}}catch(Exception e){}
						try{if(d2==null){d2 = HHmmss.parse(value2);}}catch(Exception e){}
						
						cond_found = d1.getTime()<d2.getTime();
					}
					if(cond_found){
						msg("Condition was met:"+value1+":"+cond+":"+value2);
					}
				}
				Thread.sleep(100);
			}
			if(prefs.getProperty("conditional_enabled", "false").equals("true") && cond_found==false){
				// The message gives the whole window in seconds, e.g. a 90 second wait reports
				// format_time_pretty(90).
				throw new Exception("Condition not met in specified time period:"+Common.format_time_pretty((end-start)/1000));
			}
			if(prefs.getProperty("waitThreads", "false").equals("true")){
				Vector waitQueue = new Vector();
				boolean primary = false;
				// The queue lives in info, so tasks sharing info share it; the task that finds it
				// empty becomes primary.
				synchronized(WaitTask.waitLock){
					if(info.containsKey("waitQueue")){
						waitQueue = (Vector)info.get("waitQueue");
					}else{
						info.put("waitQueue", waitQueue);
					}
					waitQueue.addElement(this);
					primary = waitQueue.size()==1;
				}
				
				Start.checkStatus(tracker, this);
				
				msg("waiting for existing threads to finish.");
				// With no other threads there is nothing to merge, so items pass straight through.
				if(threads.size()==0){
					newItems = items;
				}
				long last_logged = System.currentTimeMillis();
				while(threads.size()>0 && !end_here){
					boolean log_info = false;
					if((System.currentTimeMillis() - last_logged) > 30000){
						last_logged = System.currentTimeMillis();
						log_info = true;
					}
					Start.checkStatus(tracker, this);
					if(log_info){
						msg("Threads size="+threads.size()+" primary="+primary+" newItems size="+newItems.size());
					}
					// The clone lets threads change while this pass walks a fixed snapshot; only
					// the primary runs the loop body.
					Vector threads2 = (Vector)threads.clone();
					for(int x=threads2.size()-1; primary && x>=0; x--){
						Start.checkStatus(tracker, this);
						Task t = (Task)threads2.elementAt(x);
						if(log_info){
							msg("WaitQueue contains:"+((waitQueue.indexOf(t) > 0 && t != this))+" index:"+x);
						}
						// Index 0 is the primary, so only later waiters are merged. A waiter's
						// stored error is rethrown here, after every waiter is released and the
						// queue cleared; otherwise the waiter is released.
						if(waitQueue.indexOf(t) > 0 && t != this){
							for(int xx=0; xx<t.items.size(); xx++){
								if(newItems.indexOf(t.items.elementAt(xx))<0)
									newItems.addElement(t.items.elementAt(xx));
							}
							if(t.error!=null){
								synchronized(WaitTask.waitLock){
									for(int xx=0; xx<waitQueue.size(); xx++)
										((WaitTask)waitQueue.elementAt(xx)).stopWaiting();
									waitQueue.removeAllElements();
								}
								throw t.error;
							}
							((WaitTask)t).stopWaiting();
						}
					}
					// The primary stops once it is the only thread left and clears the queue so a
					// later wait starts a new group. Other waiters leave the loop when stopWaiting
					// sets end_here.
					if(primary && threads.size()==1 && threads.indexOf(this)==0){
						waitQueue.removeAllElements();
						break;
					}
					
					Thread.sleep(100);
				}
				log(true, "true", null);
				// This task's own items are appended after any merged ones, skipping those already
				// present.
				for(int x=0; x<items.size(); x++){	
					Properties p = (Properties)items.elementAt(x);
					if(newItems.indexOf(p)<0)
						newItems.addElement(p);
				}
			}else{
				newItems = items;
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
	/**
	 * Ends this task's thread wait loop; the primary calls it on each waiter it has merged.
	 */
	public void stopWaiting(){
		end_here = true;
	}
}
