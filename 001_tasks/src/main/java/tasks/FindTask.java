/*
 * Scans a location named by the findUrl pref and appends matching entries to newItems for later
 * tasks. run builds a client and collects a listing through the recursive getList. It filters that
 * listing by pattern and optional age, and can list again after a pause to drop entries whose size
 * changed. It then reconciles against a named cache kept in info, or probes for deleted entries,
 * and copies connection settings onto each accepted item. A watcher thread shares list_lock and
 * max_items_status with run, and the whole scan repeats until stable items appear or retry_minutes
 * runs out.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VFSClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

public class FindTask extends Task {
	/**
	 * Passed to every client created here as its log sink; drainLog removes each entry and
	 * forwards it to msg.
	 */
	Vector ftpLogIn = new Vector();
	/**
	 * Empty while the listing watcher should keep running; run clears it at the start of each pass
	 * and appends "DONE" after the second listing and again in the finally block, which ends the
	 * watcher loop.
	 */
	StringBuffer max_items_status = new StringBuffer();
	public Object list_lock = new Object();
	/**
	 * Lets the anonymous Runnables pass the enclosing task to Start.checkStatus, because inside
	 * them `this` is the Runnable.
	 */
	FindTask thisObj = this;
	/**
	 * One hour in milliseconds (3,600,000), used to build the age window and as the tolerance in
	 * compareModified.
	 */
	static final long hour = 60*60*1000;
	
	public FindTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}
	
	/**
	 * Runs the find and never rethrows: any exception is stored in error, logged, and the client
	 * log is drained last.
	 */
	public void run(){
		// Declared outside the retry loop, so it is reassigned rather than recreated when the size
		// comparison replaces it with the stable items.
		Vector firstCheckItems = new Vector();
		// -1 means no limit; the watcher only starts for a positive value, and the add loops test
		// maxItems < 0 as "unlimited".
		int configuredMaxItems = -1;
		try{
			String findPath = prefs.getProperty("findUrl");
			// Incoming items are copied into the output first, so found entries are appended after
			// them.
			newItems.addAll(items);
			String find_filter = prefs.getProperty("findFilter");
			if (items.size() >= 1){
				// The first incoming item supplies the variables for both the path and the filter.
				String findPath2 = replace_vars_line(findPath, (Properties)items.elementAt(0), info);
				find_filter = replace_vars_line(prefs.getProperty("findFilter"), (Properties)items.elementAt(0), info);
				find_filter = Common.url_decode(find_filter);
				// If substitution changed the path, the incoming items are dropped from items,
				// though they stay in newItems. Matching then falls back to the single find_filter
				// instead of one filter per item.
				if (!findPath2.equals(findPath)){
					items.removeAllElements();
				}
				findPath = findPath2;
				// max_items
				if (!prefs.getProperty("max_items", "").equals("") && !prefs.getProperty("max_items", "0").equals("0")){
					if (items.size() == 0){
						Properties fake_item = new Properties();
						fake_item.put("url", "virtual://");
						configuredMaxItems = Integer.parseInt(replace_vars_line( prefs.getProperty("max_items", "0"), fake_item, info));
					}else if (items.size() >= 1){
						configuredMaxItems = Integer.parseInt(replace_vars_line( prefs.getProperty("max_items", "0"), (Properties)items.elementAt(0), info));
					}
				}
			}else{
				// With no incoming items, a placeholder item supplies the substitution context. A
				// failure here is only logged, leaving the unsubstituted path and filter in use.
				try{
					Properties fake_item = new Properties();
					fake_item.put("url", "virtual://");
					findPath = replace_vars_line(findPath, fake_item, info);
					find_filter = replace_vars_line(prefs.getProperty("findFilter"), fake_item, info);
					// max_items
					if (!prefs.getProperty("max_items", "").equals("") && !prefs.getProperty("max_items", "0").equals("0")){
						configuredMaxItems = Integer.parseInt(replace_vars_line( prefs.getProperty("max_items", "0"), fake_item, info));
					}
				}catch(Exception e){
				msg(e);
				}
			}
			// Final copy so the watcher and probe Runnables can read the limit.
			final int maxItems = configuredMaxItems;
			VRL vrl = new VRL(findPath);
			
			msg("Finding items in path:"+vrl.safe());
			Start.checkStatus(tracker, this);
			// The client is built from the base URL; for the VFS protocol it is replaced by a
			// VFSClient over the same base.
			GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
			if (vrl.getProtocol().equalsIgnoreCase("VFS")){
				c = new VFSClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
			}
			try{
			setClientConfig(prefs, c, vrl);
			// An S3 client logs in with the parent of the find path as its starting directory;
			// other clients get an empty one.
			if (c instanceof S3CrushClient){
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			}else{
				c.login(vrl.getUsername(), vrl.getPassword(), "");
			}
			long timeOffset = 0;
			// Age window in milliseconds. For example, minutes=30, hours=1 and days=2 give
			// 1,800,000 + 3,600,000 + 172,800,000 = 178,200,000. A total of 0 turns the age test
			// off.
			timeOffset += (60*1000) * Long.parseLong(prefs.getProperty("minutes", "0"));
			timeOffset += (hour) * Long.parseLong(prefs.getProperty("hours", "0"));
			// Adds one day per iteration up to the days pref.
			for(int dayIndex = 0; dayIndex < Long.parseLong(prefs.getProperty("days", "0")) ; dayIndex++){
				timeOffset += (24 * hour);
			}
			
			int retry_minutes = Integer.parseInt(prefs.getProperty("retry_minutes", "0"));
			int retry_delay = Integer.parseInt(prefs.getProperty("retry_delay", "0"));
			long start = System.currentTimeMillis();
			
			// With "new", an entry must be modified within the window; with anything else, it must
			// be at least the window old.
			boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");

			// Each pass lists, filters and compares. It exits when the comparison passed and items
			// were found, or when retry_minutes has elapsed.
			while(true){
				Vector firstList = new Vector();
				Vector secondList = new Vector();
				
				if (maxItems > 0){
					max_items_status.setLength(0);
					// trims oversized listings while they are being built, until the lists are done
					Runnable r = new Runnable(){public void run(){
						long last_drain = System.currentTimeMillis();
						try{
						while(max_items_status.length() == 0){
							synchronized (list_lock) {
								while(firstList.size() > 20000 && firstList.size() > maxItems && max_items_status.length() == 0){
									firstList.remove(firstList.size() - 1);
								}
								while(secondList.size() > 20000 && secondList.size() > maxItems && max_items_status.length() == 0){
									secondList.remove(secondList.size() - 1);
								}
							}
							try{Thread.sleep(100);}catch(InterruptedException e){}
							Start.checkStatus(tracker, thisObj);
							// Also drains the client log every 10 seconds, so long listings still
							// report progress.
							if (System.currentTimeMillis() - last_drain > 10000){
								drainLog();
								last_drain = System.currentTimeMillis();
							}
						}
						}catch(Exception e){msg(e);}
					}};
					Worker.startWorker(r, Thread.currentThread().getName()+":max_item_watcher");
				}
				
				// depth is passed as both current and start depth, so an error listing the top
				// folder always propagates.
				getList(c, firstList, vrl, Integer.parseInt(prefs.getProperty("depth", "1")), Integer.parseInt(prefs.getProperty("depth", "1")));
				
				msg("Got list1 with items:" + firstList.size());
				
				msg("Filtering list with filter:"+find_filter);
				
				GregorianCalendar gc = new GregorianCalendar();
				
				// time_offset
				int time_offset_min = 0;
				try{
					// time_offset is in hours, possibly fractional, and becomes minutes: "1.5"
					// gives 90. A missing or unparsable value leaves 0.
					time_offset_min = (int)(Float.parseFloat(prefs.getProperty("time_offset").trim()) * 60F);
				}catch(Exception e){}
				
				for(int itemIndex=0; itemIndex < firstList.size() ; itemIndex++){
					Start.checkStatus(tracker, this);
					Properties item = (Properties)firstList.get(itemIndex);
					// Shifts the entry's modified time in place by the offset before any age or
					// cache comparison.
					if (!prefs.getProperty("time_offset", "0").equals("0")){
						gc.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
						gc.add(Calendar.MINUTE, time_offset_min);
						item.put("modified", gc.getTimeInMillis()+"");
					}
					lastItem = item;
					String url = item.getProperty("url");
					// path comes from the URL; directories get a trailing slash so they compare
					// consistently with cached paths.
					item.put("path", new VRL(item.getProperty("url")).getPath());
					if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && item.getProperty("path").endsWith("/")==false){
						item.put("path", item.getProperty("path") + "/");
					}
					boolean foundMatch = false;
					// With no incoming items the single filter is used. Otherwise each item's own
					// substituted filter is tried against the decoded URL, and the first match
					// ends the search.
					if (items.size() == 0){
						if (Common.do_search(find_filter, Common.url_decode(url), false, 0)){
							foundMatch = true;
						}
					}
					for(int j = 0; j < items.size() && foundMatch == false; j++){
						String filter = replace_vars_line(prefs.getProperty("findFilter"), (Properties)items.elementAt(j), info);
						filter = Common.url_decode(filter);
						if (Common.do_search(filter, Common.url_decode(url), false, 0)){
							foundMatch = true;
						}
					}
					if (foundMatch){
						// Accepted if it is a directory while find_deleted is on, if the window is
						// 0, or if it passes the age test. A missing modified defaults to now. For
						// example, with a one-hour window and "new", an entry modified 30 minutes
						// ago passes, since now-3,600,000 <= now-1,800,000.
						if ((prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) || timeOffset == 0 ||
								(newer && System.currentTimeMillis()-timeOffset <= Long.parseLong(item.getProperty("modified", System.currentTimeMillis()+"")))||
								(newer == false && System.currentTimeMillis()-timeOffset >= Long.parseLong(item.getProperty("modified", System.currentTimeMillis()+"")))){
							
							Start.checkStatus(tracker, this);
							// Relative paths drop the find path prefix except its final slash. For
							// a find path "/in/" (length 4), "/in/a.txt".substring(3) gives
							// "/a.txt".
							if (prefs.getProperty("absolute_paths", "true").equals("true") == false){
								String tmpPath = item.getProperty("path");
								if (tmpPath.startsWith("/") && vrl.getPath().startsWith("/") == false){
									tmpPath = tmpPath.substring(1);
								}
								item.put("path", tmpPath.substring(vrl.getPath().length() - 1));
							}
							firstCheckItems.addElement(item);
							if (timeOffset != 0){
								msg("SUCCESS:"+new VRL(url).safe()+" timeOffset="+ timeOffset + " values:"+(System.currentTimeMillis()-timeOffset) + " vs. "+item.getProperty("modified"));
							}
							log(true,"Check1:"+true, item);
						}else{
							if (timeOffset != 0){
								msg("FAILURE:"+new VRL(url).safe()+" timeOffset="+ timeOffset + " values:"+(System.currentTimeMillis()-timeOffset) + " vs. "+item.getProperty("modified"));
							}
						}
					}
				}
				msg("Got list1 with filtered items:" + firstCheckItems.size());
				// Keyed by URL, so a later duplicate URL in the second listing replaces the
				// earlier one.
				Properties secondCheckItems = new Properties();
				drainLog();
				
				// Waits delay_check_interval seconds, checking task status each second, then lists
				// again to detect files still being written.
				if (prefs.getProperty("changing", "true").equals("true")){
					msg("Waiting to check if items are changing:" + prefs.getProperty("delay_check_interval", "3"));
					for(int i = 0; i < Integer.parseInt(prefs.getProperty("delay_check_interval", "3")); i++){
						Start.checkStatus(tracker, this);
						Thread.sleep(1000);
					}
					msg("Checking if items are changing...getting list2.");
					Start.checkStatus(tracker, this);
					getList(c, secondList, vrl, Integer.parseInt(prefs.getProperty("depth", "1")), Integer.parseInt(prefs.getProperty("depth", "1")));
					msg("Got list2 with items:" + secondList.size());
					for(int i = 0; i < secondList.size(); i++){
						Start.checkStatus(tracker, this);
						// Works on a copy of each second-listing entry, applying the same time
						// shift and filters as the first pass.
						Properties item = new Properties();
						item.putAll((Properties)secondList.get(i));
						if (!prefs.getProperty("time_offset", "0").equals("0")){
							gc.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
							gc.add(Calendar.MINUTE, time_offset_min);
							item.put("modified", gc.getTimeInMillis()+"");
						}

						lastItem = item;
						String url = item.getProperty("url");
						boolean foundMatch = false;
						if (items.size() == 0){
							if (Common.do_search(find_filter, Common.url_decode(url), false, 0)){
								foundMatch = true;
							}
						}
						for(int j = 0; j < items.size() && foundMatch == false; j++){
							Start.checkStatus(tracker, this);
							String filter = replace_vars_line(prefs.getProperty("findFilter"), (Properties)items.elementAt(j), info);
							filter = Common.url_decode(filter);
							if (Common.do_search(filter, Common.url_decode(url), false, 0)){
								foundMatch = true;
							}
						}
						if (foundMatch){
							Start.checkStatus(tracker, this);
							if ((prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) || timeOffset == 0 ||
									(newer && System.currentTimeMillis()-timeOffset <= Long.parseLong(item.getProperty("modified", System.currentTimeMillis()+"")))||
									(newer == false && System.currentTimeMillis()-timeOffset >= Long.parseLong(item.getProperty("modified", System.currentTimeMillis()+"")))){
								secondCheckItems.put(item.getProperty("url"), item);
								if (timeOffset != 0){
									msg("SUCCESS:"+new VRL(url).safe()+" timeOffset="+ timeOffset + " values:"+(System.currentTimeMillis()-timeOffset) + " vs. "+item.getProperty("modified"));
								}
							}else{
								log(true,"Check2:"+false+":"+item.getProperty("name"), item);
								if (timeOffset != 0){
									msg("FAILURE:"+new VRL(url).safe()+" timeOffset="+ timeOffset + " values:"+(System.currentTimeMillis()-timeOffset) + " vs. "+item.getProperty("modified"));
								}
							}
						}
					}
				}
				msg("Got list2 with filtered items:" + secondCheckItems.size());
				// The second listing is finished, so the watcher can stop.
				max_items_status.append("DONE");
				boolean ok = true;
				if (prefs.getProperty("changing", "true").equals("true")){
					msg("Comparing list1 and list2...");
					Vector goodItems = new Vector();
					Vector goodItems_bad_fs_fix = new Vector();
					// Entries missing from the second listing are dropped in both modes. When
					// changingAll is false, only entries whose size changed are dropped. Otherwise
					// any size change fails the whole pass, and repeated URLs are kept once.
					if (prefs.getProperty("changingAll", "true").equals("true") == false){
						for(int i = 0; i < firstCheckItems.size(); i++){
							Start.checkStatus(tracker, this);
							Properties p1 = (Properties)firstCheckItems.elementAt(i);
							Properties p2 = (Properties)secondCheckItems.get(p1.getProperty("url"));
							if (p2 != null && p1.getProperty("url").equals(p2.getProperty("url"))){
								if (p1.getProperty("size", "0").equals(p2.getProperty("size", "0"))){
									goodItems.addElement(p1);
								}else{
									msg("Excluding changing (size) item:"+VRL.safe(p1));
								}
							}
						}
					}else{
						for(int i = 0; i < firstCheckItems.size() && ok; i++){
							Start.checkStatus(tracker, this);
							Properties p1 = (Properties)firstCheckItems.elementAt(i);
							Properties p2 = (Properties)secondCheckItems.get(p1.getProperty("url"));
							if (p2 != null && p1.getProperty("url").equals(p2.getProperty("url"))){
								if (p1.getProperty("size", "0").equals(p2.getProperty("size", "0"))){
									if (goodItems_bad_fs_fix.indexOf(p1.getProperty("url")) < 0){
										goodItems.addElement(p1);
										goodItems_bad_fs_fix.addElement(p1.getProperty("url"));
									}else{
										msg("Excluding duplicate item:"+VRL.safe(p1));
									}
								}else{
									msg("Excluding changing (size) item:"+VRL.safe(p1));
									Start.checkStatus(tracker, this);
									lastItem = p1;
									log(true,"Item1 different",p1);
									log(true,"Item2 different",p2);
									ok = false;
								}
							}
						}
					}
					// Only entries seen unchanged in both listings go forward.
					firstCheckItems = goodItems; 
				}

				Vector cachedItems = null;
				// The cache is a Vector stored in info under "cache_" plus the name, created on
				// first use so later runs sharing info see it.
				if (prefs.getProperty("cache_name", "").trim().equals("") == false){
					cachedItems = (Vector)info.get("cache_"+prefs.getProperty("cache_name"));
					if (cachedItems == null){
						cachedItems = new Vector();
					}
					info.put("cache_"+prefs.getProperty("cache_name"), cachedItems);
				}
				
				if (ok == true){
				
					Start.checkStatus(tracker, this);
					
	
					// Drops cached entries that no longer match the current listing; with
					// find_deleted, each dropped entry is output as a deleted item.
					if (cachedItems != null){
						// check for deleted;
						Properties firstCheckLookup = new Properties();
						for(int j = 0; j < firstCheckItems.size(); j++){
							Properties p = (Properties)firstCheckItems.elementAt(j);
							firstCheckLookup.put(p.getProperty("path"), p);
						}
						// Walks backwards so removeElementAt does not shift entries not yet
						// visited.
						for(int j = cachedItems.size()-1; j >= 0 ; j--){
							Start.checkStatus(tracker, this);
							Properties p = (Properties)cachedItems.elementAt(j);
							boolean found = false;
							Start.checkStatus(tracker, this);
							Properties item = (Properties)firstCheckLookup.get(p.getProperty("path"));
							if (item != null){
								// this is to fix path / file mismatches
								if (prefs.getProperty("cache_name", "").endsWith("_PATH")){
									String p1 = p.getProperty("path");
									String p2 = item.getProperty("path");
									if (p1.endsWith("/")==false && p.getProperty("type", "").equalsIgnoreCase("DIR")){
										p1 = p1 + "/";
									}
									if (p2.endsWith("/")==false && item.getProperty("type", "").equalsIgnoreCase("DIR")){
										p2 = p2 + "/";
									}
									if (p1.equals(p2)){
										if (p.getProperty("type").equalsIgnoreCase("DIR")){
											found = true;
										}else if (p.getProperty("type").equalsIgnoreCase("FILE")){
											if (compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2"))){
												found = true;
											}
										}
									}
								}else if (prefs.getProperty("cache_name", "").endsWith("_SIZE")){
									String p1 = p.getProperty("path");
									String p2 = item.getProperty("path");
									if (p1.endsWith("/")==false && p.getProperty("type", "").equalsIgnoreCase("DIR")){
										p1 = p1 + "/";
									}
									if (p2.endsWith("/")==false && item.getProperty("type", "").equalsIgnoreCase("DIR")){
										p2 = p2 + "/";
									}
									if (p1.equals(p2)){
										if (p.getProperty("type").equalsIgnoreCase("DIR")){
											found = true;
										}else if (p.getProperty("type").equalsIgnoreCase("FILE")){
											if (p.getProperty("size", "-1").equals(item.getProperty("size", "-2"))){
												found = true;
											}
										}
									}
								}
								// Independently of the suffix, an exact URL match with an agreeing
								// modified time also keeps the cached entry.
								if (p.getProperty("url").equals(item.getProperty("url"))){
									if (p.getProperty("type").equalsIgnoreCase("DIR")){
										found = true;
									}else if (p.getProperty("type").equalsIgnoreCase("FILE")){
										if (compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2"))){
											found = true;
										}
									}
								}
							}
							if (found == false){
								log(true,"Removing non existant cached item:"+true,p);
								msg("Removing non existant cached item:"+VRL.safe(p));
								cachedItems.removeElementAt(j);
								if (prefs.getProperty("find_deleted", "false").equals("true")){
									log(true,"Added:"+true,p);
									msg("Added:" + p.getProperty("type") + ":" + VRL.safe(p));
									newItems.addElement(p);
								}
							}
						}
						firstCheckLookup.clear();
					}else if (prefs.getProperty("find_deleted", "false").equals("true")){
						Vector item_threads = new Vector();
						Vector c_threads = new Vector();
						// At most 20 file probes run at once; the loop below waits in 100 ms steps
						// for a free slot.
						int max_threads = 20;

						Properties status = new Properties();
						Object client_lock = new Object();
						status.put("addedCount", "0");
						for(int i = 0; i < firstCheckItems.size() && c instanceof S3CrushClient && (maxItems < 0 || Integer.parseInt(status.getProperty("addedCount")) < maxItems); i++){
							Start.checkStatus(tracker, this);
							Properties item = (Properties)firstCheckItems.elementAt(i);
							// Unique id added to item_threads while the worker runs and removed in
							// its finally block, freeing the slot.
							String rand_id = i+"_"+Common.makeBoundary(3);
							if (item.getProperty("type", "DIR").equalsIgnoreCase("FILE")){
								while(true){
									if (item_threads.size() < max_threads){
										final VRL vrl2 = vrl;
										// a file counts as deleted when fetching its first byte reports it missing
										Runnable r = new Runnable(){
											public void run(){
												status.put("last_activity", ""+System.currentTimeMillis());
												GenericClient c2 = null;
												try{
													VRL vrl_tmp = new VRL(item.getProperty("url"));
													// A zero-size file is counted as deleted without any
													// download.
													if (item.getProperty("size","").equals("0")==false){
														// Client creation and configuration are serialised
														// across probe threads under client_lock.
														synchronized (client_lock) {
															c2 = Common.getClient(Common.getBaseUrl(vrl2.toString()), "QualaLor7", ftpLogIn);
															if (vrl2.getProtocol().equalsIgnoreCase("VFS")){
																c2 = new VFSClient(Common.getBaseUrl(vrl2.toString()), "QualaLor7", ftpLogIn);
															}
															setClientConfig(prefs, c2, vrl2);
														}
														c_threads.addElement(c2);
														status.put("last_activity", ""+System.currentTimeMillis());
														if (c2 instanceof S3CrushClient){
															c2.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
														}else{
															c2.login(vrl2.getUsername(), vrl2.getPassword(), "");
														}
														Start.checkStatus(tracker, thisObj);
														try{
															// A failed one-byte read is only logged; the result
															// is judged from the client's error_msg config
															// below.
															c2.setConfig("timeout", "60000");
															InputStream tmp_in = c2.download(vrl_tmp.getPath(), 0, 1, true);
															try{tmp_in.read();}finally{tmp_in.close();}
														}catch(Exception e){
															msg(vrl_tmp.getPath() + " 1 byte download failed:" + e);
														}
													}
													
													status.put("last_activity", ""+System.currentTimeMillis());
													// An error containing "does not exist", or a zero
													// size, marks the file as deleted and counts it.
													if ((c2 != null && c2.getConfig("error_msg", "").indexOf("does not exist") >= 0) || item.getProperty("size","").equals("0")){
														log(true,"Added:"+true,item);
														msg("Added:" + item.getProperty("type") + ":" + vrl_tmp.getPath());
														item.put("acceptAnyCert", "true");
														item.put("find_deleted", "true");
														newItems.addElement(item);
														synchronized(status){
															status.put("addedCount", (Integer.parseInt(status.getProperty("addedCount")) + 1) + "");
														}
												    }
													if (c2 != null){
														c2.logout();
													}
													status.put("last_activity", ""+System.currentTimeMillis());
												}catch(Exception e){
													msg(e);
												}finally{
													item_threads.remove(rand_id);
												}
												synchronized (c_threads) {
													if (c2 != null){
														c_threads.remove(c2);
													}
												}
												status.put("last_activity", ""+System.currentTimeMillis());
											}
										};
										item_threads.addElement(rand_id);
										Worker.startWorker(r, Thread.currentThread().getName() + ":find_deleted:" + vrl2.safe());
										break;
									}else{
										Start.checkStatus(tracker, this);
										Thread.sleep(100);
									}
								}
							}else if (item.getProperty("type", "DIR").equalsIgnoreCase("DIR")){
								// Directories are listed synchronously on the main client. An
								// empty listing outside the virtual protocol counts as deleted.
								VRL vrl_tmp = new VRL(item.getProperty("url"));
								Vector list_tmp = new Vector();
								c.list(vrl_tmp.getPath(), list_tmp);
								if (list_tmp.size() == 0 && vrl_tmp.getProtocol().equalsIgnoreCase("virtual") == false){
									log(true,"Added:"+true,item);
									msg("Added:" + item.getProperty("type") + ":" + vrl_tmp.getPath());
									item.put("find_deleted", "true");
									item.put("acceptAnyCert", "true");
									newItems.addElement(item);
									status.put("addedCount", (Integer.parseInt(status.getProperty("addedCount")) + 1) + "");
								}else {
									msg("Ignoring:" + item.getProperty("type") + ":" + vrl_tmp.getPath() + ":size="+list_tmp.size());
								}
							}
						}
						String name_original = Thread.currentThread().getName();
						// Waits while probes are outstanding, either with activity in the last
						// 300,000 ms (5 minutes) or with clients still open. The thread name shows
						// progress meanwhile.
						while(item_threads.size() > 0 && ((System.currentTimeMillis() - Long.parseLong(status.getProperty("last_activity", System.currentTimeMillis()+""))) < 300000L || c_threads.size() > 0)){
							try{
								Start.checkStatus(tracker, thisObj);
							}catch(Exception e){
								// If the task is stopped, every open probe client is logged out
								// before the exception is rethrown.
								synchronized (c_threads) {
									while(c_threads.size() > 0){
										GenericClient c3 = (GenericClient)c_threads.remove(0);
										c3.logout();
									}
								}
								throw e;
							}
							Thread.currentThread().setName(name_original + ":c_threads=" + c_threads.size() + ", item_threads=" + item_threads.size() + ", threads=" + threads.size() + ", item_threads_contents:" + item_threads);
							Thread.sleep(100);
						}
						Thread.currentThread().setName(name_original);
					}
				
					// Each item records how many items this pass produced.
					for(int i = 0; i < firstCheckItems.size(); i++){
						Start.checkStatus(tracker, this);
						Properties p1 = (Properties)firstCheckItems.elementAt(i);
						p1.put("items_count", firstCheckItems.size()+"");
					}

					if (prefs.getProperty("find_deleted", "false").equals("true") == false){
						msg("Filtering find with check1 items:"+firstCheckItems.size());
						int addedCount = 0;
						// Cached entries are indexed by the_file_path, a key only items enriched
						// below carry, since clones of those are what gets cached.
						Properties cache_lookup = new Properties();
						for(int j = 0; cachedItems != null && j < cachedItems.size(); j++){
							Properties p = (Properties)cachedItems.elementAt(j);
							cache_lookup.put(p.getProperty("the_file_path"), p);
						}

						for(int i = 0; i < firstCheckItems.size() ; i++){
							Start.checkStatus(tracker, this);
							Properties item = (Properties)firstCheckItems.elementAt(i);
							// Copies connection and script settings from prefs onto each item so a
							// later task can reach the same server; the private key pass comes
							// from the client's config.
							item.put("the_file_name", item.getProperty("name"));
							item.put("the_file_path", item.getProperty("path"));
							item.put("the_file_size", item.getProperty("size", "0"));
							item.put("ssh_private_key", prefs.getProperty("ssh_private_key", ""));
							item.put("ssh_private_key_pass", c.getConfig("ssh_private_key_pass", ""));
							item.put("ssh_two_factor", prefs.getProperty("ssh_two_factor", "false"));
							item.put("keystore_path", prefs.getProperty("keystore_path", ""));
							item.put("trustore_path", prefs.getProperty("trustore_path", ""));
							item.put("keystore_pass", prefs.getProperty("keystore_pass", ""));
							item.put("key_pass", prefs.getProperty("key_pass", ""));
							item.put("acceptAnyCert", prefs.getProperty("acceptAnyCert", "false"));
							item.put("use_dmz", prefs.getProperty("use_dmz", "false"));
							item.put("pasv", prefs.getProperty("pasv", "true"));
							item.put("simple", prefs.getProperty("simple", "true"));
							item.put("cwd_list", prefs.getProperty("cwd_list", "true"));
							item.put("no_os400", prefs.getProperty("no_os400", "true"));
							item.put("no_stat", prefs.getProperty("no_stat", "true"));
							item.put("secure_data", prefs.getProperty("secure_data", "true"));
							if (prefs.getProperty("before_login_script", "").equals("")==false){
								item.put("before_login_script", prefs.getProperty("before_login_script", ""));
							}
							if (prefs.getProperty("after_login_script", "").equals("")==false){
								item.put("after_login_script", prefs.getProperty("after_login_script", ""));
							}
							if (prefs.getProperty("before_logout_script", "").equals("")==false){
								item.put("before_logout_script", prefs.getProperty("before_logout_script", ""));
							}
							if (prefs.getProperty("before_download_script", "").equals("")==false){
								item.put("before_download_script", prefs.getProperty("before_download_script", ""));
							}
							if (prefs.getProperty("after_download_script", "").equals("")==false){
								item.put("after_download_script", prefs.getProperty("after_download_script", ""));
							}
							if (prefs.getProperty("before_upload_script", "").equals("")==false){
								item.put("before_upload_script", prefs.getProperty("before_upload_script", ""));
							}
							if (prefs.getProperty("after_upload_script", "").equals("")==false){
								item.put("after_upload_script", prefs.getProperty("after_upload_script", ""));
							}
							if (prefs.getProperty("before_dir_script", "").equals("")==false){
								item.put("before_dir_script", prefs.getProperty("before_dir_script", ""));
							}
							if (prefs.getProperty("after_dir_script", "").equals("")==false){
								item.put("after_dir_script", prefs.getProperty("after_dir_script", ""));
							}
							item.put("ascii", prefs.getProperty("ascii", "false"));
							// A use_dmz value other than empty or "false" gets variable
							// substitution against the item and prefs.
							if (item.getProperty("use_dmz", "").equals("")==false && item.getProperty("use_dmz", "").equals("false")==false){
								item.put("use_dmz", replace_vars_line(item.getProperty("use_dmz", ""), item, prefs));
							}

							boolean skip = false;
							Start.checkStatus(tracker, this);
							Properties p = (Properties)cache_lookup.get(item.getProperty("the_file_path"));
							if (p != null){
								// A cached entry with the same name and path causes a skip if its
								// modified time agrees, if it is a directory, or, for a _SIZE
								// cache, if its size is equal.
								if (p.getProperty("name").equals(item.getProperty("the_file_name")) && p.getProperty("the_file_path").equals(item.getProperty("the_file_path"))){
									if (compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2")) || p.getProperty("type", "").equalsIgnoreCase("DIR")
											|| (prefs.getProperty("cache_name", "").endsWith("_SIZE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2")))){
										skip = true;
										msg("Skipped cached item:" + VRL.safe(item));
									}
								}
							}
							// Entries under the virtual protocol are never output.
							if (item.getProperty("url").toLowerCase().startsWith("virtual:"))
								skip = true;
							// Adds until maxItems is reached. A clone goes into the cache unless
							// add_cache is false, so later changes to the item do not alter the
							// cache.
							if (skip == false && (maxItems < 0 || addedCount < maxItems)){
								log(true,"Added:"+true,item);
								msg("Added:" + item.getProperty("type") + ":" + VRL.safe(item));
								addedCount++;
								newItems.addElement(item);
								
								if (cachedItems != null && prefs.getProperty("add_cache", "true").equals("true")){
									cachedItems.addElement(item.clone());
								}
							}
						}
						cache_lookup.clear();
					}
					msg("Completing find with newItems items:"+newItems.size());
				}
				// A passing comparison that found items ends the search.
				if (ok == true && firstCheckItems.size() > 0){
					break;
				}
				log(true,"Found files were still changing.  Ignoring.",lastItem);
				// Gives up once retry_minutes has elapsed since the first pass, throwing only if
				// fail_no_files is true.
				if (retry_minutes*1000*60 < System.currentTimeMillis()-start){
					log(true,"Giving up looking for files after "+retry_minutes+" minutes.",lastItem);
					if (prefs.getProperty("fail_no_files", "false").equals("true")){
						throw new Exception("No stable items were found.");
					}
					break;
				}
				// The client is closed during the retry_delay wait and a fresh one is built and
				// logged in the same way as before the loop.
				if (c != null){
					c.logout();
				}
				log(true,"Waiting "+retry_delay+" seconds and scanning again.",lastItem);
				Thread.sleep(retry_delay*1000);
				c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
				if (vrl.getProtocol().equalsIgnoreCase("VFS")){
					c = new VFSClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
				}
				setClientConfig(prefs, c, vrl);
				if (c instanceof S3CrushClient){
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				}else{
					c.login(vrl.getUsername(), vrl.getPassword(), "");
				}
			}
			}finally{
				// Runs on every exit, so the client is logged out and the watcher is told to stop
				// even after an exception.
				if (c != null){
					c.logout();
				}
				max_items_status.append("DONE");
			}
			// Inputs copied into newItems count here, so this only fails when there were no inputs
			// and nothing was found.
			if (prefs.getProperty("fail_no_files", "false").equals("true") && newItems.size() == 0){
				throw new Exception("No items were found.");
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false,""+e, null);
		}
		drainLog();
	}
	
	/**
	 * Equal strings match. Otherwise both must parse as longs exactly one hour apart: "1000" and
	 * "3601000" match, while "1000" and "3600999" do not. Unparsable, unequal values never match.
	 */
	public static boolean compareModified(String m1, String m2){
		if (m1.equals(m2)){
			return true;
		}
		try{
			long ml1 = Long.parseLong(m1);
			long ml2 = Long.parseLong(m2);
			
			// tolerate a one hour shift in either direction
			if (ml1 == ml2 - hour || ml1 == ml2 + hour){
				return true;
			}
		}catch(NumberFormatException e){
		}
		
		return false;
	}
	
	/**
	 * Depth-first listing into list1; depth 1 lists only vrl itself. A listing error at the start
	 * depth is rethrown. Deeper errors are rethrown unless ignore_subfolder_cwd_errors is set, in
	 * which case that folder is skipped.
	 */
	public void getList(GenericClient c, Vector list1, VRL vrl, int depth, int start_depth ) throws Exception{
		if (depth <= 0)
			return;
		
		msg("("+depth+") Getting list for "+vrl.safe());

		Vector list = new Vector();
		try{
			c.list(vrl.getPath(), list);
		}catch(Exception e){
			if (depth == start_depth){
				throw e;
			}else{
				if (prefs.getProperty("ignore_subfolder_cwd_errors", "false").equals("false")){
					throw e;
				}
				msg("Error:"+vrl.safe()+":"+e);
			}
		}
		
		// ignore_folders keeps directories out of list1, but the loop below still descends into
		// them.
		if (prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("true")){
			for(int x=0;x<list.size();x++){
				Properties p = (Properties)list.elementAt(x);
				if (!p.getProperty("type", "").equalsIgnoreCase("DIR")){
					list1.addElement(p);
				}
			}
		}else{
			list1.addAll(list);
		}
		msg("Found "+list.size()+" in folder "+vrl.safe());
		
		if (prefs.getProperty("debug_list", "false").equals("true")){
			for(int x=0;x<list.size();x++){
				msg(""+list.elementAt(x));
			}
		}
		
		for(int x=0;x<list.size();x++){
			Start.checkStatus(tracker, this);
			Properties item = (Properties)list.get(x);
			if (item.getProperty("type", "").equalsIgnoreCase("DIR")){
				// The child location is the parent URL text plus the entry name and a slash,
				// listed one level shallower.
				getList(c, list1, new VRL(vrl + item.getProperty("name") + "/"), depth - 1, start_depth);
			}
		}
	}

	/**
	 * Empties ftpLogIn from the front, forwarding each client log line to msg.
	 */
	public void drainLog(){
		while(ftpLogIn.size() > 0){
			msg(ftpLogIn.remove(0).toString());
		}
	}
}
