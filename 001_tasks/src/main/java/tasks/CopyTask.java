/*
 * Copies each input item from its source URL to a destination built from the task settings, and
 * passes the results on through newItems. run makes two passes over the items. Matching
 * directories are copied one at a time first; matching files are then copied inline or on worker
 * threads, up to the configured count, with threads_active (guarded by thisObj) used to throttle
 * and to wait for the workers. doTransfer handles one item: it gets a reused, pooled or new source
 * client, can wait for the file to stop changing, checks a shared cache, and streams to a
 * destination client with retries, hashing and live progress from update_progress and
 * make_current_item. When the threads setting is "1", clients are kept in fields between items and
 * closed at the end of run; otherwise they are pooled per base URL or logged out after each item.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.GenericClientMulti;
import com.crushftp.client.LineReader;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;
import com.maverick.ssh.SshIOException;

import crushftp.handlers.Log;
import crushftp.server.ServerStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class CopyTask extends Task{

	/**
	 * Lets the anonymous Runnable in run lock on and report as this task, since "this" inside the
	 * Runnable would be the Runnable itself.
	 */
	CopyTask thisObj=this;
	
	/**
	 * Destination client kept between doTransfer calls only when single-threaded, not a
	 * GenericClientMulti and not pooled; doTransfer's finally leaves it open in that case, and
	 * run's finally closes it.
	 */
	GenericClient cDest=null;
	
	/**
	 * Number of file transfers started and not yet finished; it is changed only under the thisObj
	 * lock, and run polls it both to throttle and to wait at the end.
	 */
	int threads_active=0;
	
	/**
	 * Count of items handed to doTransfer, including directories from the first pass. With
	 * process_first set to "true", files are copied only while this is 0, so at most one item is
	 * transferred and the rest go straight to newItems.
	 */
	int processed=0;
	
	/**
	 * Base URL of the source client cached in cSource; the next item with the same base URL reuses
	 * that client without logging in again. Both fields are set only when threads is "1", and are
	 * cleared after a failure or when clients are pooled.
	 */
	String lastSourceUrl=null;
	GenericClient cSource=null;
	
	public CopyTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	
	/**
	 * Any exception that escapes both passes stops the remaining items, logs the error and
	 * forwards the last item seen, then the kept clients are closed in finally.
	 */
	public void run(){
		try{
			// directories are handled first, one at a time
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem=item;
				String url = item.getProperty("url");
				// Directories are copied synchronously on this thread and do not count against the
				// thread limit; move is always false here, so doTransfer copies rather than moves.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0) && item.getProperty("type", "FILE").equalsIgnoreCase("DIR")){
					Start.checkStatus(tracker, this);
					// The changed and changedTimeout values are in seconds; a non-numeric setting
					// throws here and is handled by the outer catch.
					boolean ok = doTransfer(url, item, false, prefs.getProperty("preserveModifiedDate", "true").equals("true"), Integer.parseInt(prefs.getProperty("changed", "0")), Integer.parseInt(prefs.getProperty("changedTimeout", "10")));
					processed++;
					
					log(ok, ok+"", item);
				}
				drainLog();
			}
			// Files are handled in this second pass; directories that matched the filter were
			// already transferred and forwarded by doTransfer, so they are skipped below.
			int thread_count = Integer.parseInt(prefs.getProperty("threads", "1"));
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				// Polls every 100 ms until a slot frees, e.g. with threads "3" and 3 transfers
				// active it waits until a worker finishes.
				while(threads_active >= thread_count){
					Start.checkStatus(tracker, this);
					Thread.sleep(100);
				}
				lastItem=item;
				String url = item.getProperty("url");
				// Items that fail the source filter, and all items after the first one when
				// process_first is "true", are passed on unchanged.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))){
					if(!item.getProperty("type", "FILE").equalsIgnoreCase("DIR")){
						processed++;
						// The counter is raised before the work starts so the throttle loop sees
						// the slot as taken even before the worker runs.
						synchronized(thisObj){
							threads_active++;
						}
						Runnable r = new Runnable(){									
							public void run(){
								try{
									Start.checkStatus(tracker, thisObj);
									boolean ok = doTransfer(url, item, false, prefs.getProperty("preserveModifiedDate", "true").equals("true"), Integer.parseInt(prefs.getProperty("changed", "0")), Integer.parseInt(prefs.getProperty("changedTimeout", "10")));
								
									log(ok, ok+"", item);
								}catch(Exception e){
									// The failure is recorded in the shared error field and the
									// item is forwarded once, checked with indexOf so that
									// doTransfer's own forwarding is not duplicated.
									error=e;
									msg(e);
									log(false, e.toString(), null);
									
									drainLog();
									
									if(newItems.indexOf(item)<0)
										newItems.addElement(item);
								}finally{
									// Decrementing in finally keeps a failed transfer from holding
									// a slot forever, which would leave run waiting.
									synchronized(thisObj){
										threads_active--;
									}
								}
							}
						};if(thread_count>1){
							Worker.startWorker(r);
						}else{
							r.run();
						}
					}
				}else{
					newItems.addElement(item);
				}
				drainLog();
			}
			// Waits for the worker threads to drain before the finally block closes the shared
			// clients.
			while(threads_active > 0){
				Start.checkStatus(tracker, this);
				Thread.sleep(100);
			}
		}catch(Exception e){
			msg(e);
			log(false, e.toString(), null);
			
			drainLog();
			
			// Forwards the item that was being handled when the failure happened, unless it is
			// already in newItems.
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}finally{
			// Close and logout are tried separately so that a failing close still lets logout run.
			if(cDest!=null){
				try{
					cDest.close();
				}catch(Exception ee){msg(ee);}
				try{
					cDest.logout();
				}catch(Exception ee){msg(ee);}
			}
			if(cSource!=null){
				try{
					cSource.close();
				}catch(Exception ee){msg(ee);}
				try{
					cSource.logout();
				}catch(Exception ee){msg(ee);}
			}
		}
	}
	
	/**
	 * Transfers one item and returns true when it was copied, moved or deliberately skipped (cache
	 * hit, same size, blocked). Errors inside are caught here: the item is forwarded, error is
	 * set, and the current value of ok is returned, so callers see failures mostly as false rather
	 * than as exceptions.
	 */
	public boolean doTransfer(String url, Properties item, boolean move, boolean preserveModifiedDate, int changed, int changedTimeout) throws Exception{
		Vector cachedItems = null;
		// The cache list lives in the shared info map under "cache_" plus the cache name, so every
		// task sharing info and the name sees the same entries; it is created on first use.
		if(!prefs.getProperty("cache_name", "").trim().equals("")){
			cachedItems = (Vector)info.get("cache_"+prefs.getProperty("cache_name"));
			if(cachedItems==null)
				cachedItems = new Vector();
			info.put("cache_"+prefs.getProperty("cache_name"), cachedItems);
		}
		
		// Starts from the kept destination client, which is null on the first item, in
		// multi-threaded mode, or after an error reset.
		GenericClient cDest2 = cDest;
		VRL vrl = new VRL(url);
			
		Start.checkStatus(tracker, this);
		
		Properties tempPrefs = GenericClient.copyConnectionItems(item);
		
		Vector pool_dest = null;
		
		Vector pool_src = null;
		// Source pools are keyed by base URL, and the map of pools is shared, so its lookup and
		// creation are done under its lock.
		String base_url = Common.getBaseUrl(vrl.toString());
		synchronized(pools){
			pool_src = (Vector)pools.get(base_url);
			if(pool_src==null){
				pool_src = new Vector();
				pools.put(base_url, pool_src);
			}
		}
		
		GenericClient c = null;
		// A reused client skips both setConfig and setupConfig, keeping the configuration it got
		// for the earlier item.
		if(lastSourceUrl!=null && lastSourceUrl.equals(Common.getBaseUrl(vrl.toString()))){
			c = cSource;
		}else{
			boolean pooled = false;
			synchronized(pool_src){
				// Pooled clients are already logged in, so the login below runs only for freshly
				// created ones.
				if(prefs.getProperty("src_pooled", "false").equals("true") && pool_src.size()>0){
					c = (GenericClient)pool_src.remove(0);
					pooled=true;
				}
			}
			if(!pooled)
				c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn);
			c.setConfig("simple", prefs.getProperty("simple", "false"));			
			c.setupConfig(replaceVariablesOnProperties(tempPrefs), item);
			if(!pooled){
				// S3 clients get the parent folder of the path as their login start directory;
				// other clients get the literal "CopyTask".
				if(c instanceof S3CrushClient){
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				}else{
					c.login(vrl.getUsername(), vrl.getPassword(), "CopyTask");
				}
			}
			
			// The client is cached for reuse only in single-threaded mode, because the cSource and
			// lastSourceUrl fields are shared by all threads.
			if(prefs.getProperty("threads", "1").equals("1")){
				lastSourceUrl = Common.getBaseUrl(vrl.toString());
				cSource = c;
			}
		}
		
		boolean ok =false;
			
		try {
			String urlStr = url;
			

			String destPath = replace_vars_line(prefs.getProperty("destPath"), item, info);
			destPath = Common.dots(destPath);
			String urlStr2 = destPath;
			
			if(urlStr2.indexOf(":////")<0){
				urlStr2 = Common.replace_str(urlStr2, "\\", "/");
				urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
				urlStr2 = Common.replace_str(urlStr2, "//", "/");
				urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
			}
			if(urlStr2.startsWith("/")){
				urlStr2 = "file:/"+urlStr2;
			}

			if(urlStr.toLowerCase().startsWith("file:/") && !urlStr.toLowerCase().startsWith("file://")){
				urlStr = "file://"+urlStr.substring("file:/".length());
			}
			if(urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://")){
				urlStr2 = "file://"+urlStr2.substring("file:/".length());
			}
			vrl = new VRL(urlStr);
			VRL vrl2 = new VRL(urlStr2);
			// wait until the source file stops changing in size and date
			if(changed > 0){
				try{
				Start.checkStatus(tracker, this);
				long size1 = c.getLength(vrl.getPath());
				
				Start.checkStatus(tracker, this);
				
				long modified1 = c.getLastModified(vrl.getPath());
				
				Start.checkStatus(tracker, this);
				long startTime = new Date().getTime();
				while(true){
					Thread.sleep((changed)*1000);
					Start.checkStatus(tracker, this);
					long size2 = c.getLength(vrl.getPath());
					long modified2 = c.getLastModified(vrl.getPath());
					
					if(size2==size1 && modified2==modified1){
						break;
					}
					size1 = size2;
					modified1 = modified2;
					if(startTime + (changedTimeout*1000) <= new Date().getTime()){
						msg("Timeout occurred waiting for file to not change:"+vrl.safe());
						throw new Exception("Timeout occurred waiting for file to not change:"+vrl.safe());
					}
				}
				}catch(InterruptedException e){
					// Interrupts are passed up so that a stopping thread is not treated as a
					// skippable error.
					throw e;
				}catch(Exception e){
					// The timeout and a cancelled job stop the copy; other errors skip the check.
					if((""+e).indexOf("Timeout occurred waiting")>=0 || (""+e).indexOf("Task cancelled")>=0)
						throw e;
					msg("Skipping file size changed check:"+e.toString());
				}
			}
			drainLog();
			
			Start.checkStatus(tracker, this);
			
			// Null user info or host is turned into "" so that the same-server comparison below
			// can use equals safely.
			String ui1 = vrl.getUserInfo();
			String ui2 = vrl2.getUserInfo();
			String host1 = vrl.getHost();
			String host2 = vrl2.getHost();
			if(ui1==null)
				ui1="";
			if(ui2==null)
				ui2="";
			if(host1==null)
				host1="";
			if(host2==null)
				host2="";
			boolean skip = false;
			for(int xx=0;cachedItems!=null && xx<cachedItems.size();xx++){
				Start.checkStatus(tracker, this);
				Properties p = (Properties)cachedItems.elementAt(xx);
				// A cache entry matches on name against the item's the_file_name, on path, and on
				// modified time; the defaults "-1" and "-2" keep entries without a modified value
				// from ever matching.
				if(p.getProperty("name").equals(item.getProperty("the_file_name")) && p.getProperty("the_file_path").equals(item.getProperty("the_file_path"))
						&& p.getProperty("modified", "-1").equals(item.getProperty("modified", "-2"))){
					skip = true;
					ok = true;
					log(true, "Skipped cached item:"+true, item);
					msg("Skipped cached item:"+item.getProperty("name"));
					break;
				}
			}
			// The digest algorithm comes from the crushftp.hash_algorithm system property,
			// defaulting to MD5.
			MessageDigest md5 = MessageDigest.getInstance(System.getProperty("crushftp.hash_algorithm", "MD5"));
			// A server-side rename is tried only for moves between URLs with the same protocol,
			// user info, host and port; a failed or thrown rename leaves ok false, so the copy
			// path runs instead.
			if(!skip && move && vrl.getProtocol().equalsIgnoreCase(vrl2.getProtocol()) && ui1.equals(ui2) && host1.equals(host2) && vrl.getPort()==vrl2.getPort()){
				msg("Attempting rename move "+vrl.safe()+" to "+vrl2.safe());
				Start.checkStatus(tracker, this);
				try{
				ok = c.rename(vrl.getPath(), vrl2.getPath());
				msg("Rename response :  "+ok);
				// After a successful rename of a file with no recorded hash, the moved file is
				// read back only to compute the digest; otherwise the existing hash is saved as
				// the_file_md5_original so the final hashing step keeps it.
				if(ok && item.getProperty("the_file_md5", "").equals("") && item.getProperty("type", "FILE").equals("FILE")){
					InputStream in = c.download(vrl2.getPath(), -1, -1, true);
					byte b[] = new byte[65535];
					int bytesRead = 0;
			        while(bytesRead >= 0){
			        	bytesRead = in.read(b);
			        	if(bytesRead > 0){
			        		md5.update(b, 0, bytesRead);
			        	}
					}
			        in.close();
				}else{
					if(item!=null)
						item.put("the_file_md5_original", item.getProperty("the_file_md5", ""));
				}
				}catch(Exception e){msg(e);}
			}
			drainLog();
			
			Start.checkStatus(tracker, this);
			
			// This start time is also the base for the speed computed in update_progress.
			item.put("the_file_start", System.currentTimeMillis()+"");
			activity.put("the_file_start", item.getProperty("the_file_start"));
			if(!ok){
				if(move){
					msg("Do a copy source to destination, then a delete source.");
				}
				// Destination pools are keyed by the destination's base URL, in the same shared
				// map as the source pools.
				base_url = Common.getBaseUrl(vrl2.toString());
				synchronized(pools){
					pool_dest = (Vector)pools.get(base_url);
					if(pool_dest==null){
						pool_dest = new Vector();
						pools.put(base_url, pool_dest);
					}
				}
				
				// Total attempts equal retry plus one, so retry "2" allows 3 attempts.
				int retries = Integer.parseInt(prefs.getProperty("retry", "0"))+1;
				msg("Retries : "+retries);
				int retry_attempt = 0;
				while(retry_attempt < retries){					
					InputStream in = null;
					
					try{						
						// The digest is reset on each attempt so that bytes from a failed partial
						// copy are not mixed into the hash.
						md5.reset();
						msg("attempting copy ("+(retry_attempt+1)+") "+vrl.safe()+" to "+vrl2.safe());
						Start.checkStatus(tracker, this);
						if(cDest2==null){
							boolean pooled = false;
							synchronized(pool_dest){
								if(prefs.getProperty("dst_pooled", "false").equals("true") && pool_dest.size()>0){
									cDest2 = (GenericClient)pool_dest.remove(0);
									pooled = true;
								}
							}
							if(!pooled)
								cDest2 = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut);
							cDest2.setConfig("simple", prefs.getProperty("simple", "false"));
							setClientConfig(prefs, cDest2, vrl2);
							if(!pooled){
								if(cDest2 instanceof S3CrushClient){
									cDest2.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
								}else{
									cDest2.login(vrl2.getUsername(), vrl2.getPassword(), "CopyTask");
								}
							}
							// The destination client is kept for the next item under the same
							// conditions that make doTransfer's finally leave it open.
							if(prefs.getProperty("threads", "1").equals("1") && !(cDest2 instanceof GenericClientMulti) && !prefs.getProperty("dst_pooled", "false").equals("true")){
								cDest=cDest2;
							}
						}
						
						long modified = 0;
						// The modified time comes from the item, then from a stat of the source,
						// then the current time. A missing or non-numeric item value throws, which
						// counts as a failed attempt.
						if(preserveModifiedDate==true){
						
							modified = Long.parseLong(item.getProperty("modified"));
							if(modified==0){
								try{
									Properties temp_stat = c.stat(vrl.getPath());
									modified = Long.parseLong(temp_stat.getProperty("modified", System.currentTimeMillis()+""));
								}catch(Exception e){
									msg(e);
								}
							}
							if(modified==0){
								modified = System.currentTimeMillis();
							}					
						}
						
						// Directories are created on the destination, including parents; no data
						// is streamed for them.
						if(item.getProperty("type", "FILE").equals("DIR")){
							Start.checkStatus(tracker, this);
							
							cDest2.makedirs(vrl2.getPath());
							ok=true;
						}else{
						long len = 0;
						
						boolean skipTransfer = false;
						boolean blocked = false;
						boolean gotLen = false;
						// The existing destination length is fetched for resume, for non-simple
						// append, or for a retry when resume_failure is set; if the lookup fails,
						// len stays 0.
						if(prefs.getProperty("resume", "false").equalsIgnoreCase("true") || 
								(prefs.getProperty("append", "false").equalsIgnoreCase("true") && prefs.getProperty("simple", "false").equalsIgnoreCase("false")) ||
								(retry_attempt > 0 && prefs.getProperty("resume_failure", "false").equalsIgnoreCase("true"))){
							gotLen=true;
							try{
								len = cDest2.getLength(vrl2.getPath());
								item.put("size_remote", len+"");
							}catch(Exception e){msg(e);}
						}
						
						// The block pattern names a sibling file in the destination folder. If
						// that file has a nonzero length, the copy is blocked and the source is
						// not deleted on a move.
						if(!prefs.getProperty("block_overwrite_pattern", "").equalsIgnoreCase("")){
							urlStr2 = Common.all_but_last(vrl2.toString()) + prefs.getProperty("block_overwrite_pattern").trim();
							urlStr2 = replace_vars_line(urlStr2, item, info);
			                urlStr2 = Common.dots(urlStr2);
							
								gotLen=true;
								try{
									len = cDest2.getLength(new VRL(urlStr2).getPath());
									msg("Checking if "+(new VRL(urlStr2)).safe()+" exists on remote...:"+len);
									item.put("size_remote", len+"");
								}catch(Exception e){msg(e);}
						}
						
						// A destination (or pattern file) with the same nonzero length as the
						// source is treated as already copied, unless appending. For example, 1000
						// bytes on both sides skips the transfer.
						if(len>0 && len==c.getLength(vrl.getPath()) && prefs.getProperty("append", "false").equalsIgnoreCase("false")){
							skipTransfer=true;
						}
						
						item.put("blocked", "false");
						if(!prefs.getProperty("block_overwrite_pattern", "").equalsIgnoreCase("") && len>0){
							blocked = true;
							item.put("blocked", "true");
						}

						// An existing destination is renamed aside before copying. A
						// copyUniqueName value is expanded on each try, with up to 500 tries one
						// second apart; otherwise the suffixes ".0" to ".499" are tried in turn,
						// e.g. "a.txt" becomes "a.txt.0".
						if(prefs.getProperty("copyUnique", "").equals("true") && blocked==false){
							long tempLen = len;
							if(gotLen==false){
								tempLen = cDest2.getLength(vrl2.getPath());
							}

							if(tempLen>0){
								if(!prefs.getProperty("copyUniqueName", "").equals("")){
									for(int x = 0; x<500; x++){
										VRL vrl3 = new VRL(Common.all_but_last(vrl2.toString())+replace_vars_line(prefs.getProperty("copyUniqueName", ""), item, info));
										
										if(cDest2.rename(vrl2.getPath(), vrl3.getPath())){
											msg("Renamed item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
											break;
										}else{
											Thread.sleep(1000);
										}
									}
								}else{
									for(int x = 0; x<500; x++){
										VRL vrl3 = new VRL(vrl2.toString()+"."+x);
										
										if(cDest2.rename(vrl2.getPath(), vrl3.getPath())){
											msg("Renamed item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
											break;
										}
									}
								}
							}
						}
						if(skipTransfer==false && blocked==false){
							// The source is read from the resume offset len, except when
							// appending, where the whole source is read and added to the end of
							// the destination.
							long len2 = len;
							if(prefs.getProperty("append", "false").equalsIgnoreCase("true")){
								len2=0;
							}
							// The PGP settings are only logged here, with their key paths shown
							// through safe().
							if(c.getConfig("pgpDecryptDownload", "").equals("true")){
								msg("pgpDecryptDownload:"+new VRL(c.getConfig("pgpPrivateKeyDownloadPath", "")).safe());
							}
							if(c.getConfig("pgpEncryptDownload", "").equals("true")){
								msg("pgpEncryptDownload:"+new VRL(c.getConfig("pgpPublicKeyDownloadPath", "")).safe());
							}
							if(c.getConfig("pgpDecryptUpload", "").equals("true")){
								msg("pgpDecryptUpload:"+new VRL(c.getConfig("pgpPrivateKeyUploadPath", "")).safe());
							}
							if(c.getConfig("pgpEncryptUpload", "").equals("true")){
								msg("pgpEncryptUpload:"+new VRL(c.getConfig("pgpPublicKeyUploadPath", "")).safe());
							}
							in = c.download(vrl.getPath(), len2, -1, 
									prefs.getProperty("ascii", "false").equals("false"));
							String temp_name = prefs.getProperty("temp_name", "");
							OutputStream out = null;
							// In simple append mode, -2 is passed as the upload position instead
							// of the measured length.
							if(prefs.getProperty("append", "false").equalsIgnoreCase("true") && prefs.getProperty("simple", "false").equalsIgnoreCase("true")){
								len = -2;
							}
							
							// With temp_name set, data is uploaded under the expanded temporary
							// name in the destination folder and renamed into place only after the
							// streams close.
							if(!temp_name.equals("")){
								temp_name = replace_vars_line(temp_name, item, info);
								if(cDest2.getConfig("pgpDecryptDownload", "").equals("true")){
									msg("pgpDecryptDownload:"+new VRL(cDest2.getConfig("pgpPrivateKeyDownloadPath", "")).safe());
								}
								if(cDest2.getConfig("pgpEncryptDownload", "").equals("true")){
									msg("pgpEncryptDownload:"+new VRL(cDest2.getConfig("pgpPublicKeyDownloadPath", "")).safe());
								}
								if(cDest2.getConfig("pgpDecryptUpload", "").equals("true")){
									msg("pgpDecryptUpload:"+new VRL(cDest2.getConfig("pgpPrivateKeyUploadPath", "")).safe());
								}
								if(cDest2.getConfig("pgpEncryptUpload", "").equals("true")){
									msg("pgpEncryptUpload:"+new VRL(cDest2.getConfig("pgpPublicKeyUploadPath", "")).safe());
								}
								
								out = cDest2.upload(Common.all_but_last(vrl2.getPath()) + temp_name, len, 
										prefs.getProperty("append", "false").equalsIgnoreCase("false"), 
										prefs.getProperty("ascii", "false").equals("false"));
							}else{
								out = cDest2.upload(vrl2.getPath(), len, 
										prefs.getProperty("append", "false").equalsIgnoreCase("false"), 
										prefs.getProperty("ascii", "false").equals("false"));
							}
							long downloaded_size = 0;
							
							try{
								drainLog();
								Start.checkStatus(tracker, this);
								// Progress starts at the destination offset, so the speed computed
								// by update_progress also counts bytes that were already present.
								activity.put("the_file_loc", len+"");
								activity.put("the_file_size", item.getProperty("the_file_size", ""));
								Properties current_in_item = make_current_item(System.currentTimeMillis(), item, len2, vrl.getHost(), vrl.getProtocol(), "incoming_transfers");								
								Properties current_out_item = make_current_item(System.currentTimeMillis(), item, len, vrl2.getHost(), vrl2.getProtocol(), "outgoing_transfers");
								// These flags are "true" when no status entry was registered, as
								// with the file protocol.
								activity.put("INCOMING", (current_in_item == null)+"");
								activity.put("OUTGOING", (current_out_item == null)+"");
								try{
									if(!prefs.getProperty("ascii_convert", "none").equals("none")){
										msg("Copying in ASCII "+prefs.getProperty("ascii_convert", "none")+"mode...");
										// Any ascii_convert value other than none, LF or CR uses
										// CRLF line endings.
										String eol = "\r\n";
										if(prefs.getProperty("ascii_convert", "none").equalsIgnoreCase("CRLF")){
											eol = "\r\n";
										}else if(prefs.getProperty("ascii_convert", "none").equalsIgnoreCase("LF")){
											eol = "\n";
										}else if(prefs.getProperty("ascii_convert", "none").equalsIgnoreCase("CR")){
											eol = "\r";
										}
										LineReader in2 = new LineReader(in, eol);
										
										byte b[] = new byte[0];
										while(b!=null){
											b = in2.readLineOS();
											if(b!=null){
												out.write(b);
												downloaded_size=downloaded_size + b.length;
												md5.update(b);
												
												update_progress(b.length, current_in_item, current_out_item);
												Start.checkStatus(tracker, this);
											}
										}
										in2.close();
									}else{
										// Copies in 32 KB chunks until read returns -1; zero-byte
										// reads just loop again, and every chunk is hashed and
										// reported as progress.
										byte b[] = new byte[32768];
										int bytesRead = 0;
								        while(bytesRead >= 0){
								        	bytesRead = in.read(b);
								        	if(bytesRead > 0){
								        		out.write(b, 0, bytesRead);
												downloaded_size = downloaded_size + bytesRead;
								        		md5.update(b, 0, bytesRead);
								        		update_progress(bytesRead, current_in_item, current_out_item);
												Start.checkStatus(tracker, this);
								        	}
										}
									}
								}
								finally{
									if(current_in_item!=null)
										ServerStatus.siVG("incoming_transfers").remove(current_in_item);
									if(current_out_item!=null)
										ServerStatus.siVG("outgoing_transfers").remove(current_out_item);
								}
								
								item.put("the_file_end", System.currentTimeMillis()+"");
								Start.checkStatus(tracker, this);
							}catch(SshIOException e){
								msg(e);
								// SSH failures also log the wrapped cause before being rethrown to
								// the retry handler.
								msg(e.getRealException());
								throw e;
							}catch(Exception e){
								msg(e);
								throw e;}
							finally{
								
								// Both streams are closed before size validation and the
								// temporary-name rename, so the upload is complete by then.
								in.close();
								out.close();
							}
							if(prefs.getProperty("validate_size", "false").equals("true")){
								// validate_size compares the bytes written in this attempt against
								// the item's "size"; a mismatch counts as a failed attempt and is
								// retried.
								if(downloaded_size != Long.parseLong(item.getProperty("size"))){
									msg("File download size difference: "+vrl2.safe()+" downloaded:"+downloaded_size+" vs. server_size:"+item.getProperty("size"));
									throw new Exception("File download size difference: "+vrl2.getPath()+" downloaded:"+downloaded_size+" vs. server_size:"+item.getProperty("size"));
								}
							}
 							if(!temp_name.equals("")){
								// An existing destination file is deleted first so that the
								// temporary file can be renamed onto its name.
								if(cDest2.stat(vrl2.getPath())!=null)
									cDest2.delete(vrl2.getPath());
								cDest2.rename(Common.all_but_last(vrl2.getPath()) + temp_name, vrl2.getPath());
							}
						}
						
						drainLog();
						if(blocked){
							msg("Copy skipped, file exists:"+vrl.safe());
						}else if(skipTransfer){
							msg("Copy skipped, files are the same size:"+vrl.safe());
						}else{
							msg("Copy finished:"+vrl.safe());
						}
						
						Start.checkStatus(tracker, this);
						
						ok=true;
					}
					// For moves, the source is deleted after the copy with up to 10 tries one
					// second apart; an exception ends the tries early. Failure throws into the
					// retry handler, which can copy the data again.
					if(move==true && item.getProperty("type", "FILE").equals("FILE") && 
							item.getProperty("blocked", "false").equals("true")==false){
						msg("Deleting source for copy/move:"+vrl.safe());
						
						Start.checkStatus(tracker, this);
						
						ok=false;
						int loops = 0;
						try{
							while(!ok && loops++< 10){
								ok=c.delete(vrl.getPath());
								if(!ok)
									Thread.sleep(1000);
							}
						}catch(Exception e){msg(e);};
						if(ok == false){
							throw new Exception("Move/delete failed to delete the file! "+vrl.getPath());
						}
					}
					// rename_after_copy renames the source within its own folder, with retries
					// plus one tries spaced by retry_delay seconds (retry "2" gives 3 tries). On
					// success, the item's URL and name fields are updated to point to the new
					// name.
					if(move==false && !prefs.getProperty("rename_after_copy", "").equals("")){
						String temp_name = prefs.getProperty("rename_after_copy", "");
						if(!temp_name.equals("")){
							temp_name = replace_vars_line(temp_name, item, info);
							
							VRL vrl3 = new VRL(Common.all_but_last(vrl.toString()) + temp_name);
							for(int x=0;x<retries+1;x++){
								boolean b = c.rename(vrl.getPath(), vrl3.getPath());
								
								if(b==false && x>=retries){
									throw new Exception("Renaming source file failed after copy:"+vrl.getPath()+" to "+vrl3.getPath());
								}else{
									if(b==true){
										item.put("url2", vrl3.toString());
										item.put("url", vrl3.toString());
										item.put("name", Common.last(vrl3.toString()));
										item.put("the_file_name", Common.last(vrl3.toString()));
										msg("Renamed source file "+vrl.safe()+" to "+vrl3.safe());
										break;
									}
								}
								Thread.sleep(Integer.parseInt(prefs.getProperty("retry_delay", "0"))*1000);
							}
						}
					}
					// Success leaves the retry loop here whether or not setting the destination
					// modified time works.
					try{
					if(preserveModifiedDate==true)
						cDest2.mdtm(vrl2.getPath(), modified);
					break;
					}catch(Exception e){
						msg(e);
						break;
					}
					
				}catch(Exception e){
					drainLog();
					
					retry_attempt++;
					try{if(in!=null)in.close();}catch(Exception ee){msg("Aborting copy error...");msg(e);msg(ee);};
					// The cached source is cleared so that later items do not reuse a client that
					// has just failed.
					cSource=null;
					lastSourceUrl=null;

					drainLog();
					c.logout();
					drainLog();
					msg("Resetting source and destination connections due to error...");
					try{
						cDest2.logout();
						cDest2.close();
					}catch(Exception ee){msg(e);msg(ee);}
					cDest2=null;
					cDest=null;
					Start.checkStatus(tracker, this);
					if (retry_attempt >= retries){
						throw e;
					}
					
					setClientConfig(tempPrefs, c, vrl);
					
					if(c instanceof S3CrushClient){
						c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					}else{
						// On a retry, non-S3 sources log in with an empty start directory rather
						// than "CopyTask".
						c.login(vrl.getUsername(), vrl.getPassword(), "");
					}
					
					msg("Retrying (" + (retry_attempt+1) + "):" + e);
					long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0"))*1000;

					if (prefs.getProperty("power_of_two_delay", "false").equals("true")){
						delay = set_power_of_two_delay(delay, retry_attempt-1);	
					}						
					Thread.sleep(delay);
					
					Start.checkStatus(tracker, this);
					// Stores the digest of the failed attempt's bytes; digest() also resets the
					// MessageDigest before the next attempt.
					String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
					while(hash.length() < 32)
				    		hash = "0"+hash;
					item.put("the_file_md5", hash);
				}
			}
			}
				
			item.put("the_file_end", System.currentTimeMillis()+"");
			item.put("the_file_speed", (Long.parseLong(activity.getProperty("the_file_transfer_speed", "0"))/1024)+"");
	
			// The hash is recomputed unless an original hash was kept; when nothing was streamed
			// (cache hit, skip, block or directory), this is the digest of empty input.
			if(item.getProperty("the_file_md5_original", "").equals("")){
				String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
				// BigInteger drops leading zeros, so the hex string is padded back to 32
				// characters, which is the length of an MD5 hash.
				while(hash.length() < 32)
					hash = "0"+hash;
				
				item.put("the_file_md5", hash);
			}
			
			// Per-file progress keys are cleared so the next item starts from fresh values.
			activity.remove("the_file_loc");
			activity.remove("the_file_transfer_remaining");
			activity.remove("the_file_transfer_speed");
			
			activity.remove("the_file_loc_f");
			activity.remove("the_file_transfer_remaining_f");
			activity.remove("the_file_transfer_speed_f");
			
			activity.put("the_file_end", item.getProperty("the_file_end"));
			
			
			drainLog();
			Start.checkStatus(tracker, this);
			
			if(ok){
				// Only real transfers are added to the cache; a cache hit adds nothing new.
				if(!skip){
					if(cachedItems!=null && prefs.getProperty("add_cache", "true").equals("true"))
						cachedItems.addElement(item.clone());
					if(cachedItems!=null && !prefs.getProperty("find_cache_write", "").equals("") && skip==false){
						// Each task in tasks_2 whose connectionID matches find_cache_write is run
						// synchronously here with this task's tracker, with empty item and thread
						// lists.
						for(int x=0;x<tasks_2.size();x++){
							Properties task_tmp = (Properties)tasks_2.elementAt(x);
							if(task_tmp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("find_cache_write", ""))){
								Task t = new FindCacheTask(task_tmp, new Vector(), info, new Vector());
								t.tracker=tracker;
								t.run();
							}
						}
					}
				}
				
				// Moved items are always forwarded; copied items are forwarded unless exclude_item
				// is "true".
				if(move==true){
					newItems.addElement(item);
				}else{
					if(prefs.getProperty("exclude_item", "false").equals("true")==false)
						newItems.addElement(item);
				}
				
				// addAfterCopy also forwards a copy of the item that describes the destination
				// file. It carries this task's SSH key settings with the passphrase run through
				// Common.encryptDecrypt, and "+" in the URL is encoded as %2B.
				if(prefs.getProperty("addAfterCopy", "false").equals("true") && move==false){
					Properties newItem = (Properties)item.clone();
					
					newItem.put("ssh_private_key", prefs.getProperty("ssh_private_key", ""));
					String pass = prefs.getProperty("ssh_private_key_pass", "");
					pass = Common.encryptDecrypt(pass, false);
					newItem.put("ssh_private_key_pass", pass);
					newItem.put("ssh_two_factor", prefs.getProperty("ssh_two_factor", "false"));
					newItem.put("url", Common.replace_str(vrl2.toString(), "+", "%2B"));
					newItem.put("the_file_name", Common.last(vrl2.toString()));
					newItem.put("name", newItem.getProperty("the_file_name"));
					newItem.put("the_file_path", vrl2.getPath());
					newItem.put("path", newItem.getProperty("the_file_path"));
					newItems.addElement(newItem);
				}else if(move==true){
					item.put("url", vrl2.toString());
				}
			}
		}catch(Exception e){
			error=e;
			msg(e);
			log(false, e.toString(), null);
			
			if(newItems.indexOf(item)<0)
				newItems.addElement(item);
		}finally{
			// A destination client not kept in cDest is returned to its pool when pooling is on;
			// otherwise it is closed and logged out.
			if(cDest==null){
				if(cDest2!=null){
					if(prefs.getProperty("dst_pooled", "false").equals("true")){
						synchronized(pool_dest){
							pool_dest.addElement(cDest2);
						}
					}else{
						cDest2.close();
						cDest2.logout();
					}
				}
			}
			// A pooled source goes back to its pool and the cache fields are cleared. In
			// multi-threaded mode it is logged out; in single-threaded, unpooled mode it stays
			// open for reuse and is closed by run.
			if(prefs.getProperty("src_pooled", "false").equals("true")){
				synchronized(pool_src){
					pool_src.addElement(c);
					cSource=null;
					lastSourceUrl=null;
				}
			}else if(!prefs.getProperty("threads", "1").equals("1")){
				c.logout();
				cSource=null;
				lastSourceUrl=null;
			}
		}
		drainLog();
		
		return ok;
	}
	
	/**
	 * Builds a status entry for the server's transfer lists and registers it under transfer_item,
	 * except for the file protocol, where null is returned and nothing is registered. The caller
	 * must remove registered entries, which doTransfer does in a finally block. Any exception is
	 * logged and gives null.
	 */
	public Properties make_current_item(long start_transfer_time, Properties item, long current_loc, String ip, String protocol, String transfer_item){
		try{
			Properties current_item = new Properties();
			current_item.put("name", item.getProperty("name"));
			current_item.put("modified", item.getProperty("modified", "0"));
			
			current_item.put("the_file_size", item.getProperty("size", "0"));
			current_item.put("size", current_item.getProperty("the_file_size"));
			current_item.put("the_file_speed", "0");
			current_item.put("current_loc", current_loc+"");
			// The user name shown is "JOB:" followed by the schedule name from the parent's
			// settings.
			current_item.put("user_name", "JOB:"+parentObj.getSettings().getProperty("scheduleName", ""));
			current_item.put("user_ip", ip);
			current_item.put("user_protocol", protocol);
			current_item.put("the_file_start",start_transfer_time+"");
			current_item.put("the_file_type",item.getProperty("type", "FILE"));
			current_item.put("root_dir",item.getProperty("root_dir", "/"));
			if(protocol.equalsIgnoreCase("FILE")){
				return null;
			}else{
				ServerStatus.siVG(transfer_item).addElement(current_item);
				return current_item;
			}
		}catch(Exception e){
			Log.log("SERVER", 2, e);
		}
		return null;
	}
	
	/**
	 * Adds the chunk to the file position held in activity and derives remaining bytes and speed
	 * in bytes per second. For example, 1,048,576 bytes after 2000 ms gives 524288, shown as 512
	 * in the status entries, which use KB.
	 */
	private void update_progress(int bytes, Properties current_in_item, Properties current_out_item){
		try{
			activity.put("the_file_loc", ((Long.parseLong(activity.getProperty("the_file_loc", "0")))+bytes)+"");
			// A missing size defaults to 1, so remaining bytes can go negative when no size is
			// known.
			activity.put("the_file_transfer_remaining", (Long.parseLong(activity.getProperty("the_file_size", "1")) - Long.parseLong(activity.getProperty("the_file_loc", "1")))+"");
			activity.put("the_file_transfer_speed", "0");
			long file_transfered_time = System.currentTimeMillis() - Long.parseLong(activity.getProperty("the_file_start"));
			try{
				// A zero elapsed time leaves the speed at "0" rather than dividing by zero.
				if(file_transfered_time!=0){
					activity.put("the_file_transfer_speed", ((long) (Long.parseLong(activity.getProperty("the_file_loc")) / (file_transfered_time * .001)))+"");
				}
			}catch (ArithmeticException e) {
				msg("File location : " + Long.parseLong(activity.getProperty("the_file_loc", "1")));
				msg("Time in miliseconds : " + file_transfered_time);
				msg(e);
			}
			activity.put("the_file_loc_f", Common.format_bytes_short2(activity.getProperty("the_file_loc")));
			activity.put("the_file_transfer_remaining_f", Common.format_bytes_short2(activity.getProperty("the_file_transfer_remaining")));
			activity.put("the_file_transfer_speed_f", Common.format_bytes_short2(activity.getProperty("the_file_transfer_speed"))+"/sec");
			
			if(current_in_item!=null){
				current_in_item.put("current_loc", (Long.parseLong(current_in_item.getProperty("current_loc", "0"))+bytes)+"");
				current_in_item.put("the_file_speed", (Long.parseLong(activity.getProperty("the_file_transfer_speed"))/1024)+"");
				current_in_item.put("now", System.currentTimeMillis()+"");
				// Server-wide byte totals grow only for registered entries, so file-protocol
				// transfers are not counted.
				ServerStatus.thisObj.total_server_bytes_received+=bytes;
			}
			if(current_out_item!=null){
				current_out_item.put("current_loc", (Long.parseLong(current_out_item.getProperty("current_loc", "0"))+bytes)+"");
				current_out_item.put("the_file_speed", (Long.parseLong(activity.getProperty("the_file_transfer_speed"))/1024)+"");
				current_out_item.put("now", System.currentTimeMillis()+"");
				ServerStatus.thisObj.total_server_bytes_sent+=bytes;
			}
		}catch(Exception e){msg(e);}
	}
}
