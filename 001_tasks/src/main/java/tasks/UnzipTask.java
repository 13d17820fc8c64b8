/*
 * Extracts each input item whose url matches the sourceFilter pattern and ends in .zip, and passes
 * every other item through unchanged in newItems. With internal_zip set, unzip streams each entry
 * from a source client to a destination client and adds each extracted file to newItems as an item
 * with its own url, name, path, size and modified time. With external_zip set instead, the zip's
 * local path is handed to the ditto command, whose output streams are drained on two threads.
 * Either path can delete the zip afterwards (delete_zip) and can stop after the first zip
 * (process_first). On any exception the error is kept on the task and the current item is kept in
 * newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class UnzipTask extends Task{
	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	/**
	 * Runs the extraction on the calling thread and returns null, so no follow-up task is handed
	 * back.
	 */
	public Task go(){
		run();
		return null;
	}
	
	public void run(){
		try{
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
            	String url = item.getProperty("url");
				// Items whose url does not match the substituted sourceFilter, and urls not ending
				// in .zip in any letter case, go on unchanged in newItems.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item,info), url, false, 0)){
					Start.checkStatus(tracker, this);
					if(item.getProperty("url", "").toLowerCase().endsWith(".zip")){
						VRL vrl = new VRL(item.getProperty("url", ""));
						// Without a destPath pref the destination defaults to the folder part of
						// the zip's path; destPath is only used by the internal branch.
						VRL destVrl = new VRL(replace_vars_line(prefs.getProperty("destPath", Common.all_but_last(vrl.getPath())), item,info));
						msg("Unzipping "+vrl.safe());
						
						boolean ok = false;
						// unzip itself adds the zip item to newItems when the zip is kept, so
						// nothing is added here.
						if(prefs.getProperty("internal_zip","").equals("true")){
							Start.checkStatus(tracker, this);
							ok = unzip(vrl, destVrl, item);
						}else{
							if(prefs.getProperty("external_zip","").equals("true")){
								// /Volumes/CrushTest/test/TestMeFor1to10.zip
	            	    		String path = (new VRL(item.getProperty("url",""))).getPath();
	            	    		// The url path is decoded into a plain filesystem path, since it
	            	    		// is passed to both the command and File_U.
	            	    		path = Common.url_decode(path);
								// The command runs in the zip's parent folder with ./ as the
								// target, so the contents land beside the zip.
								String[] command = new String[]{"ditto", "-xk", path, "./"};
								Start.checkStatus(tracker, this);
	            	    		Process proc = Runtime.getRuntime().exec(command, null, new File_U(path).getParentFile());
	            	    		final InputStream in = proc.getInputStream();
	            	    		final StringBuffer results = new StringBuffer();
	            	    		final InputStream err_in = proc.getErrorStream();
	            	    		final StringBuffer errors = new StringBuffer();
	            	    		// Reads one process stream to its end, keeping each line with a
	            	    		// CRLF and echoing it through msg; read errors only end the loop.
	            	    		class Discarder implements Runnable{
	            	    			InputStream in = null;
	            	    			StringBuffer results = null;
	            	    			public Discarder(InputStream in, StringBuffer results){
	            	    				this.in = in;
	            	    				this.results = results;
	            	    				
	            	    			}
	                		        public void run() {
	                		                BufferedReader proc_in = new BufferedReader(new InputStreamReader(in));
	                		                String data = "";
	                		                try{
	                		                while ((data = proc_in.readLine()) != null) {
	                		                    results.append(data+"\r\n");
	                		                    msg(data);
	                		                }
	                		                proc_in.close();
	                		                }catch(Exception e){
	                		                	
	                		                }
	                		        } // run()
	                		    } // inner class Discarder
	            	    		// now read the process stdout and stderr so it doesn't block
	            	                Thread t1 = new Thread(new Discarder(in, results));
	            	                t1.start();
	            	                // now read the process stdout and stderr so it doesn't block
	            	                Thread t2 = new Thread(new Discarder(err_in, errors));
	            	                t2.start();
	            	                // now wait for the process to finish
	            	                Start.checkStatus(tracker, this);
	            	                // Both reader threads are joined after waitFor so that results
	            	                // and errors hold every line before errors is checked.
	            	                proc.waitFor();
	            	                t1.join();
	            	                t2.join();
	            	    			// Success depends only on stderr being empty; the exit code is
	            	    			// not read, so any stderr text keeps the zip and leaves ok
	            	    			// false.
	            	    			if(errors.length()==0)
	            	    				ok = true;
	            	    			if(!ok || !prefs.getProperty("delete_zip","").equals("true")){
	            	    				newItems.addElement(item);
	            	    			}else{
	            	    				msg("Deleting:"+vrl.safe());
	            	    				(new File_U(path)).delete();
	            	    			}
	            				}else{
	            					newItems.addElement(item);
	            				}
						}
						log(ok, ok+"", item);
						// process_first breaks out of the item loop, so later items are neither
						// extracted nor added to newItems.
						if(prefs.getProperty("process_first","false").equals("true"))
							break;
						
					}else{
						newItems.addElement(item);
					}
				}else{
					newItems.addElement(item);
				}
			}
		}catch(Exception e){
        	// Keeps lastItem in newItems unless it is already there, so the failing item still
        	// reaches the next task.
        	drainLog();
			this.error = e;
			msg(e);
			log(false, e.toString(), null);
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
	}
	
	/**
	 * Copies every entry of the zip at vrl into destVrl, retrying the whole pass on any exception;
	 * returns true on success and rethrows after the last failed attempt, so it never returns
	 * false.
	 */
	public boolean unzip(VRL vrl, VRL destVrl, Properties item)throws Exception{
		// retry counts extra attempts: a retry of 2 gives three passes.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0"))+1;
		int retry_attempt = 0;
		while(retry_attempt < retries){
			// A fresh source client is made on each attempt and logged out on both the success and
			// the failure path.
			GenericClient srcClient = Common.getClientReplication(vrl.toString(),"QualaLor7", clientLogIn);
			try{
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(prefs, srcClient, vrl);
	            srcClient.setupConfig(tempPrefs, item);
	            // Amazon S3 hack
	            if(srcClient instanceof S3CrushClient){
	            	srcClient.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
	            }else{
	            	srcClient.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
	            }
				
				GenericClient destClient = Common.getClientReplication(destVrl.toString(),"QualaLor7", clientLogOut);
				try{
					setClientConfig(prefs, destClient, destVrl);
		            // Amazon S3 hack
		            if(destClient instanceof S3CrushClient){
		            	destClient.login(destVrl.getUsername(), destVrl.getPassword(), Common.all_but_last(destVrl.getPath()));
		            }else{
		            	destClient.login(destVrl.getUsername(), destVrl.getPassword(), "UnzipTask");
		            }
		            // Creates the destination folder before any entry is written.
		            destClient.makedirs(destVrl.getPath());
		            
		            String outPath = destVrl.getPath();
		            String filename = Common.last(vrl.getPath()); 
		            if(prefs.getProperty("unzip_in_folder").equals("true")){
		            	// unzip_in_folder adds a subfolder named after the zip without its last
		            	// extension: destination /out/ and a.b.zip give /out/a.b/.
		            	outPath += filename.substring(0, filename.lastIndexOf("."))+"/";
		            }
		            
		        	Start.checkStatus(tracker, this);
		            // The zip is read as one stream from the source client, so entries are handled
		            // in stream order without a local copy.
		            ZipArchiveInputStream zin = new ZipArchiveInputStream(srcClient.download(vrl.getPath(), 0L, -1L, true));
		            try{
			            ArchiveEntry entry;
			            Vector folders = new Vector();
			            while ((entry = zin.getNextEntry()) != null) {
		            		Start.checkStatus(tracker, this);
			            	String entryPath = entry.getName();
			            	// Backslashes become slashes, every .. is removed and one leading
			            	// slash is dropped before the name is appended to outPath; for example
			            	// \dir\f.txt becomes /dir/f.txt, then dir/f.txt.
			            	entryPath = entryPath.replace('\\', '/');
			            	entryPath = Common.replace_str(entryPath, "..", "");
			            	if(entryPath.startsWith("/"))
			            		entryPath = entryPath.substring(1);
			            	
			            	msg("Unzipping item:"+outPath+entryPath);
			            	if(entry.isDirectory()){
			            		destClient.makedirs(outPath+entryPath);
			            		// Folders are recorded as time:path, for example 1000:/out/a/, so
			            		// their times can be set after all files are written.
			            		folders.addElement(entry.getLastModifiedDate().getTime()+":"+outPath + entryPath);
			            		continue;
			            	}else{
				            	// The file's parent folder is created as well, since a zip need
				            	// not list its folders as entries.
				            	destClient.makedirs(Common.all_but_last(outPath+entryPath));
			            	}
				            int bytes_read = 0;
				            byte buffer[] = new byte[32768];
				            
		            		Start.checkStatus(tracker, this);
				            OutputStream out = destClient.upload(outPath+entryPath, 0, true, true);
				            
				            // Each file becomes a clone of the zip item, inheriting its other
				            // properties; it is added to newItems before the copy, so a failed
				            // copy still leaves it as lastItem.
				            Properties newItem = (Properties)item.clone();
			            	VRL vrlNew = new VRL(destVrl.toString()+outPath.substring(destVrl.getPath().length())+entryPath);
				            newItem.put("url", vrlNew.toString());
			        		newItem.put("name", Common.last(vrlNew.getPath()));
			        		newItem.put("the_file_name", Common.last(vrlNew.getPath()));
			        		newItem.put("path", entryPath);
			        		newItem.put("the_file_path", entryPath);
			        		lastItem = newItem;
			        		newItems.addElement(newItem);
			        		long totalBytes = 0;
				            // Reads until zin returns -1 at the end of the current entry;
				            // getNextEntry then moves to the next.
				            while(bytes_read >= 0){
				                bytes_read = zin.read(buffer);
				                if(bytes_read > 0){
				                	out.write(buffer, 0, bytes_read);
				                	totalBytes += bytes_read;
				                }
				            }
			        		newItem.put("size", totalBytes+"");
			        		newItem.put("the_file_size", totalBytes+"");
				            out.close();
				            // Entry times are applied only when this system property is set to
				            // something other than its default of true; otherwise modified is the
				            // current time.
				            if(!System.getProperty("crushftp.disable_mdtm_modifications", "true").equals("true")){
				            	destClient.mdtm(outPath+entryPath,entry.getLastModifiedDate().getTime());
				            	newItem.put("modified", entry.getLastModifiedDate().getTime()+"");
				            }else{
				            	newItem.put("modified", System.currentTimeMillis()+"");
				            }
		            		Start.checkStatus(tracker, this);
			            }
			            // Folder times are set after every file is written, since writing into a
			            // folder can change its time; the first colon splits the stored time from
			            // the path.
			            for(int x=(folders.size()-1); x>=0; x--){
		            		Start.checkStatus(tracker, this);
			            	String s = folders.elementAt(x).toString();
			            	if(!System.getProperty("crushftp.disable_mdtm_modifications", "true").equals("true")){
			            		destClient.mdtm(s.substring(s.indexOf(":")+1), Long.parseLong(s.substring(0, s.indexOf(":"))));
			            	}
			            }
		            }catch(Exception e){
			            msg(e);
		            	zin.close();
		            	throw e;
		            }
		        	zin.close();
				}finally{
					if(destClient!=null){
						destClient.logout();
					}
				}
	
				// With delete_zip the source zip is removed only after all entries were copied;
				// otherwise the zip item also goes on in newItems.
				if(prefs.getProperty("delete_zip","").equals("true")){
    				msg("Deleting:"+vrl.safe());
    				srcClient.delete(vrl.getPath());
    			}else{
    				newItems.addElement(item);
    			}
	        	drainLog();
        		Start.checkStatus(tracker, this);
				if(srcClient!=null){
					srcClient.logout();
				}
			}catch(Exception e){
            	if(srcClient!=null){
            		srcClient.logout();
            	}
        		// Counts the failed attempt; the pass starts over while attempts remain.
        		retry_attempt++;
        		Start.checkStatus(tracker, this);
	        	drainLog();
	        	if(retry_attempt<retries){
	    			msg("Retrying ("+(retry_attempt+1)+"):"+e);
	    			// retry_delay is in seconds, so 5 gives 5000 ms; with power_of_two_delay the
	    			// value comes from set_power_of_two_delay using the zero-based retry count.
	    			long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0"))*1000;
	    			if(prefs.getProperty("power_of_two_delay", "false").equals("true")){
	    				delay = set_power_of_two_delay(delay, (retry_attempt-1));
	    			}
	    			Thread.sleep(delay);
	        		Start.checkStatus(tracker, this);
	        		continue;
	        	}else{
	        		throw e;
	        	}
			}
			break;
		}

		return true;
	}
}
