/*
 * Moves items by handing each matching one to a fresh CopyTask's doTransfer. Up to "threads"
 * workers run at once, on Worker threads when that count is above one and inline otherwise.
 * Destination and source connections are pooled in fields and passed between workers under the
 * lock on thisObj. The same lock guards the running and finished counters. Once every file worker
 * is done, the pooled connections are closed. A second serial pass in reverse order then handles
 * DIR items. Items that fail the filter go to newItems unchanged.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class MoveTask extends Task{
	/**
	 * Lock shared by this task and its anonymous workers.
	 */
	MoveTask thisObj = this;
	GenericClient cDest = null;
	/**
	 * Running workers; a new item waits until this falls below thread_count.
	 */
	int threads_active = 0;
	/**
	 * Finished transfers; read by the process_first check.
	 */
	int processed = 0;
	String lastSourceUrl = null;
	GenericClient cSource = null;

	public MoveTask(Properties prefs, Vector items, Properties info,Vector threads){
		super(prefs,items,info,threads);
	}
	
	public void run() {
		try{
			int thread_count = Integer.parseInt(prefs.getProperty("threads","1"));

			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker,this);
				final Properties item = (Properties)items.elementAt(x);

				// Polls every 100 ms for a free worker slot, checking status on each pass.
				while(true){
					if(threads_active<thread_count){
						break;
					}
					Start.checkStatus(tracker,this);
					Thread.sleep(100);
				}

				lastItem = item;

				final String url = item.getProperty("url");
				// With process_first "true", a matching item runs only while nothing has finished
				// or is running. For example, once processed reaches 1, every later match goes to
				// newItems instead.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false,0) && 
						(processed==0 && threads_active==0 || prefs.getProperty("process_first", "false").equals("false"))){
					synchronized(thisObj){
						threads_active++;
					}
					Runnable r = new Runnable(){
						public void run(){
							CopyTask ct = new CopyTask(prefs,items,info,threads);
							boolean ok = false;
							try{
								Start.checkStatus(tracker,thisObj);
								ct.cDest=cDest;
								ct.cSource=cSource;
								ct.lastSourceUrl=lastSourceUrl;
								ct.d=d;
								ct.tracker=tracker;
								ct.activity=activity;
								ct.pools=pools;
								ct.newItems=newItems;
								if(prefs.getProperty("exclude_item", "false").equals("true"))
									ct.newItems=new Vector();
								ct.parentObj=parentObj;
								// A shared connection serves one transfer at a time; a worker
								// that finds it taken opens its own.
								synchronized(thisObj){
									if(ct.cDest==cDest) cDest=null; else ct.cDest=null;
									if(ct.cSource==cSource) cSource=null; else ct.cSource=null;
								}
								ok = ct.doTransfer(url,item, true,prefs.getProperty("preserveModifiedDate","true").equals("true"),0,0);
								synchronized(thisObj){
									processed++;
									// Keeps whatever connection the transfer left open for the next
									// item; one that another worker returned first is closed.
									if(ct.cDest!=null){
										if(cDest!=null){
											try{cDest.close();}catch(Exception ee){msg(ee);}
											try{cDest.logout();}catch(Exception ee){msg(ee);}
										}
										cDest=ct.cDest;
									}
									if(ct.cSource!=null){
										if(cSource!=null){
											try{cSource.close();}catch(Exception ee){msg(ee);}
											try{cSource.logout();}catch(Exception ee){msg(ee);}
										}
										cSource=ct.cSource;
										lastSourceUrl=ct.lastSourceUrl;
									}
								}
							}catch(Exception e){
								// On failure, the error is recorded, pending log entries are
								// flushed, the item is kept in newItems, and the worker's
								// destination connection is closed.
								error = e;
								msg(e);
								log(false,e.toString(),null);
								drainLog();
								if(newItems.indexOf(item)<0)newItems.addElement(item);
								if(ct.cDest!=null){
									try{ct.cDest.close();}catch(Exception ee){msg(ee);}
									try{ct.cDest.logout();}catch(Exception ee){msg(ee);}
								}
							}finally{
								synchronized(thisObj){
									// The slot is released even on failure, so the waiting loops
									// can finish.
									threads_active--;
								}
							}
							log(ok,ok+"",item);
							// An error recorded by the copy task overrides this task's error.
							if(ct.error!=null)error=ct.error;
						}
					};
					if(thread_count>1){
						Worker.startWorker(r);
					}else{
						r.run();
					}
				}else{
					newItems.addElement(item);
				}
			}

			// Pooled connections are closed only after every worker has returned.
			while(threads_active>0){
				Start.checkStatus(tracker,this);
				Thread.sleep(100);
			}
			if(cDest!=null){
				try{cDest.close();}catch(Exception ee){msg(ee);}
				try{cDest.logout();}catch(Exception ee){msg(ee);}
				cDest=null;
			}
			if(cSource!=null){
				try{cSource.close();}catch(Exception e){msg(e);}
				try{cSource.logout();}catch(Exception e){msg(e);}
				cSource=null;
				lastSourceUrl=null;
			}

			// directories are handled last, deepest first
			for(int x=items.size()-1;x>=0;x--){
				Start.checkStatus(tracker,this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;

				String url = item.getProperty("url");
				// Only items typed DIR are handled here; an item without a type counts as FILE.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false,0) && (item.getProperty("type","FILE")).equalsIgnoreCase("DIR")){
					Start.checkStatus(tracker,thisObj);
					CopyTask ct = new CopyTask(prefs,items,info,threads);
					ct.cDest=cDest;
					ct.cSource=cSource;
					ct.lastSourceUrl=lastSourceUrl;
					ct.d=d;
					ct.tracker=tracker;
					ct.activity=activity;
					ct.pools=pools;
					if(prefs.getProperty("exclude_item", "false").equals("true"))
						ct.newItems=new Vector();
					ct.parentObj=parentObj;
					boolean ok = ct.doTransfer(url, item, true,prefs.getProperty("preserveModifiedDate","true").equals("true"),0,0);
					log(ok,ok+"",item);
					// Any connection the transfer left open is reused for the next directory. The
					// finally block closes whatever remains.
					if(ct.cDest!=null){
						cDest=ct.cDest;
					}
					if(ct.cSource!=null){
						cSource=ct.cSource;
						lastSourceUrl=ct.lastSourceUrl;
					}
				}
				drainLog();
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false,e.toString(),null);
			if(newItems.indexOf(lastItem)<0)newItems.addElement(lastItem);
		}finally{
			// Closes connections left by the directory pass or by an exception that ended the run
			// early.
			if(cDest!=null){
				try{cDest.close();}catch(Exception ee){msg(ee);}
				try{cDest.logout();}catch(Exception ee){msg(ee);}
			}
			if(cSource!=null){
				try{cSource.close();}catch(Exception e){msg(e);}
				try{cSource.logout();}catch(Exception e){msg(e);}
			}
		}

	}

}
