/*
 * Sends each input item that matches the filter as an AS2 message and checks the MDN
 * acknowledgements that come back. run first starts a background worker, then posts items one by
 * one. The worker polls the shared As2Msg.mdnResponses map for the oid of every item in mdnItems
 * and compares the sent MIC with the received one. Two flags connect the threads: sending tells
 * the worker that posts are still under way, and the worker clears waiting when it exits. MIC
 * mismatches and worker errors collect in mdn_errors, which run throws once all posts have
 * finished. The output holds every input item, plus an item for each generated message file and
 * each stored synchronous MDN.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import crushftp.server.As2Msg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class As2Task extends Task{
	/**
	 * Stays true while the main loop is still posting, so the worker keeps polling and keeps
	 * resetting its timeout.
	 */
	boolean sending=true;
	/**
	 * Cleared only by the worker as it exits; the main thread spins on it before reporting the
	 * result.
	 */
	boolean waiting=true;
	/**
	 * Items that have been posted and still await an MDN; the main thread appends to it and the
	 * worker removes from it.
	 */
	Vector mdnItems=new Vector();
	/**
	 * Gathers one line per MIC mismatch, or the worker's exception; if it is non-empty at the end,
	 * run fails.
	 */
	String mdn_errors="";
	/**
	 * Lets the anonymous Runnable pass the task to Start.checkStatus, since this inside it would
	 * be the Runnable.
	 */
	Task thisObj=this;
	public As2Task(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	public void run()
	{
		
		// With no items, run returns before the worker starts and produces no output items.
		if((items.size()==0))
		{
			return;
		}
		
		try
		{
			Worker.startWorker(new Runnable()
			{
				public void run()
				{
					try
					{
						// Because the start time is reset on every pass while sending, the MDN
						// timeout only counts from the moment posting ends.
						long mdnWaitStart=System.currentTimeMillis();
						while(mdnItems.size()>0 || sending==true)
						{
							if(sending==true)
								mdnWaitStart=System.currentTimeMillis();
							// mdnWaitSeconds goes through variable replacement with the last item,
							// then is scaled to milliseconds, so the default 600 gives 600000 ms.
							if((System.currentTimeMillis()-mdnWaitStart) > (1000L*Long.parseLong(replace_vars_line(prefs.getProperty("mdnWaitSeconds", "600"), lastItem, info))))
								throw new Exception("Timeout reached while waiting for MDN responses."+mdnItems);
							
							Start.checkStatus(tracker, thisObj);
							// Walks backwards so that removeElementAt does not shift indexes that
							// are still to be visited.
							for(int x=mdnItems.size()-1;x>=0;x--)
							{
								Start.checkStatus(tracker, thisObj);
								Properties item=(Properties)mdnItems.elementAt(x);
								// For a synchronous MDN, the main loop stores the item itself
								// under its oid, so the worker finds it on its next pass. If the
								// stored response has an item entry, that entry is added to the
								// output.
								if(As2Msg.mdnResponses.containsKey(item.getProperty("oid")))
								{
									mdnItems.removeElementAt(x);
									Properties mdnInfo=(Properties)As2Msg.mdnResponses.remove(item.getProperty("oid"));
									if(mdnInfo.containsKey("item"))
										newItems.addElement((Properties)mdnInfo.get("item"));
									
									Properties msgInfo=(Properties)item.get("msgInfo");
									// Both MICs are normalised: spaces and commas are removed, the
									// text is upper-cased, and SHA-1 and SHA-256 are shortened.
									// For example, "AbC= , sha-256" becomes "ABC=SHA256".
									// Upper-casing comes first so that the upper-case replace
									// patterns can match. A missing received MIC compares as NONE.
									String micSend=Common.replace_str(msgInfo.getProperty("mic"), " ", "");
									String micReceived=Common.replace_str(mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "NONE"), " ", "");
									micSend=Common.replace_str(micSend, ",", "").toUpperCase();
									micReceived=Common.replace_str(micReceived, ",", "").toUpperCase();
									micSend=Common.replace_str(micSend, "SHA-1", "SHA1");
									micReceived=Common.replace_str(micReceived, "SHA-1", "SHA1");
									micSend=Common.replace_str(micSend, "SHA-256", "SHA256");
									micReceived=Common.replace_str(micReceived, "SHA-256", "SHA256");
									if(micSend.equals(micReceived))
									{
										msg("AS2 send successful for file "+new VRL(item.getProperty("url")).safe()+", MDN received and verified. "+mdnInfo);
									}
									else
									{
										String why="AS2 send MIC ("+micSend+") did not match with received MIC ("+micReceived+") for file "+new VRL(item.getProperty("url")).safe();
										// A mismatch does not stop polling; it is only recorded so
										// the task can fail after every MDN has been handled.
										mdn_errors+=why+"\r\n";
										msg(why);
									}
								}
							}
							Start.checkStatus(tracker, thisObj);
		
							// Sleeps one second between polls only while more work remains.
							if(mdnItems.size()>0 || sending==true)
							{
								Thread.sleep(1000);
							}
						}
					}
					catch(Exception e)
					{
						msg(e);
						mdn_errors+=e;
					}
					// Reached after both a normal exit and a caught error, so the main thread's
					// wait loop always ends.
					waiting=false;
				}
			});
			// Every input item is passed on first, whether or not it matches the filter.
			newItems.addAll(items);
			int x=0;
			while(x<items.size())
			{
				// delay_interval is in seconds and applies between items, never before the first
				// one.
				if(x>0)
					Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0"))*1000);
				boolean success=false;
				Exception lastError=null;
				Start.checkStatus(tracker, this);
				// With recent=true, the index jumps to the last item, so only the newest item is
				// sent and the following x++ ends the loop.
				if(prefs.getProperty("recent", "").equals("true"))
				{
					x=items.size()-1;
				}

				Properties item=(Properties)items.elementAt(x);
				lastItem=item;

				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), item.getProperty("url"), false, 0))
				{
					// Item values override prefs in the copy, and the copy is merged back into the
					// item. The item therefore gains every pref key it lacked and keeps its own
					// values.
					Properties tmp_prefs=(Properties)prefs.clone();
					tmp_prefs.putAll(item);
					item.putAll(tmp_prefs);
					Start.checkStatus(tracker, this);

					String recipientUrl = prefs.getProperty("as2RecipientUrl", "http://127.0.0.1/");
					recipientUrl = replace_vars_line(recipientUrl, item, info);
					Properties otherParams = new Properties();
					// anything after '#' is a list of key=value pairs separated by '&'
					if( recipientUrl.indexOf( "#" ) >= 0){
						String str = recipientUrl.substring(recipientUrl.indexOf("#")+1);
						String[] s = str.split("&");
						recipientUrl = recipientUrl.substring(0, recipientUrl.indexOf("#"));
						for(int xx = 0; xx < s.length; xx++){
							otherParams.put(s[xx].split("=")[0].trim(), s[xx].substring(s[xx].indexOf("=")+1).trim());
						}
					}

					Properties msgInfo=new Properties();
					VRL vrl=new VRL(item.getProperty("url"));
					Object compressData=null;
					// A local file is handed to createMessage as a File_U; any other protocol is
					// downloaded completely into memory first.
					if(vrl.getProtocol().equalsIgnoreCase("file"))
						compressData=new File_U(vrl.getPath());
					else
					{
						ByteArrayOutputStream baos=new ByteArrayOutputStream();
						Properties tmpPrefs=GenericClient.copyConnectionItems(item);
						GenericClient c=Common.getClient( Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
						setClientConfig(prefs, c, vrl);
						c.setupConfig(tmpPrefs, item);
						// S3 clients log in with the parent directory of the path; all other
						// clients use an empty path.
						if(c instanceof S3CrushClient)
							c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
						else
							c.login(vrl.getUsername(), vrl.getPassword(), "");
						Start.checkStatus(tracker, this);
						try
						{
							Common.streamCopier(c.download(vrl.getPath(), 0L, -1, true), baos, false, true, true);
						}
						catch(Exception e)
						{
							// A download error whose text contains "exists" is swallowed, and
							// whatever was copied is kept; any other error logs out and rethrows.
							if((e+"").toLowerCase().indexOf("exists")<0)
							{
								c.logout();
								throw e;
							}
						}
						c.logout();
						compressData=baos.toByteArray();
					}
					As2Msg m=new As2Msg();
					
					// createMessage fills msgInfo, whose "mic" the worker later compares. The sign
					// and encrypt type names are looked up in As2Msg.algorithmLookup, so an
					// unknown name makes Integer.parseInt throw.
					Object outData=m.createMessage(msgInfo, 
							compressData, 
							replace_vars_line(prefs.getProperty("as2Compress", "false"), item, info).equals("true"), 
							Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2SignType", "sha1"), item, info).toLowerCase())), 
							replace_vars_line(prefs.getProperty("as2SignKeystoreFormat", "JKS"), item, info), 
							replace_vars_line(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info), 
							replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info), 
							replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info), 
							replace_vars_line(prefs.getProperty("as2SignKeyAlias", "myKey"), item, info), 
							Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2EncryptType", "3des"), item, info).toLowerCase())), 
							replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info), 
							replace_vars_line(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info), 
							replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info),
							replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
							vrl.getName(), otherParams);
					
					// When the built message is a file, an extra output item describes it. The
					// item is cloned from the source, with url, size and names set to the new
					// file, and the last path segment replaced.
					if(outData instanceof File_U)
					{
						File_U f=(File_U)outData;
						Properties tmpItem=(Properties)item.clone();
						tmpItem.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
						tmpItem.put("size", f.length()+"");
						tmpItem.put("name", f.getName());
						tmpItem.put("the_file_name", f.getName());
						if(tmpItem.containsKey("path"))
							tmpItem.put("path", Common.all_but_last(tmpItem.getProperty("path"))+f.getName());
						if(tmpItem.containsKey("the_file_path"))
							tmpItem.put("the_file_path", Common.all_but_last(tmpItem.getProperty("the_file_path"))+f.getName());
						newItems.addElement(tmpItem);
					}
					else if(outData instanceof File)
					{
						File f=(File)outData;
						Properties tmpItem=(Properties)item.clone();
						tmpItem.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
						tmpItem.put("size", f.length()+"");
						tmpItem.put("name", f.getName());
						tmpItem.put("the_file_name", f.getName());
						if(tmpItem.containsKey("path"))
							tmpItem.put("path", Common.all_but_last(tmpItem.getProperty("path"))+f.getName());
						if(tmpItem.containsKey("the_file_path"))
							tmpItem.put("the_file_path", Common.all_but_last(tmpItem.getProperty("the_file_path"))+f.getName());
						newItems.addElement(tmpItem);
					}
					
					
					VRL vrl_recipient = new VRL(recipientUrl);

					// The HTTP socket to the recipient may be routed through the DMZ, depending on
					// use_dmz.
					Socket sock = Common.getSocket("HTTP", vrl_recipient, prefs.getProperty("use_dmz", "false"), "");
					
					Properties mdnInfo=m.doPost(sock, null, "", "", replace_vars_line(prefs.getProperty("expect100", "false"), item, info).equals("true"), outData, 
						replace_vars_line(prefs.getProperty("as2FromPartner", ""), item, info), 
						replace_vars_line(prefs.getProperty("as2ToPartner", ""), item, info),
						replace_vars_line(prefs.getProperty("as2Subject", "AS2 Message"), item, info),
						replace_vars_line(prefs.getProperty("as2From", "AS2 User"), item, info),
						recipientUrl,
						replace_vars_line(prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), item, info),
						replace_vars_line(prefs.getProperty("as2AsyncMdn", "false"), item, info).equals("true"),
						replace_vars_line(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info), 
						replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info), 
						replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info),
						true,
						replace_vars_line(prefs.getProperty("keystore_path", ""), item, info), 
						replace_vars_line(prefs.getProperty("keystore_pass", "changeit"), item, info), 
						replace_vars_line(prefs.getProperty("key_pass", "changeit"), item, info),
						replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info), 
						replace_vars_line(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info), 
						replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info),
						replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
						replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
						otherParams, prefs.getProperty("use_dmz", "false"));
					// The MDN details are merged into the item, and msgInfo is stored for the
					// worker's MIC check before the item is queued.
					item.putAll(mdnInfo);
					item.put("msgInfo", msgInfo);
					mdnItems.addElement(item);
					
					if(mdnInfo.getProperty("async", "false").equals("false"))
					{
						As2Msg.mdnResponses.put(mdnInfo.getProperty("oid"), item);
						
						String filename=mdnInfo.getProperty("Original-Message-ID".toLowerCase()).replace('<', '_').replace('>', '_').replace('/', '_')+".mdn";
						String mdnUrl=Common.all_but_last(item.getProperty("url"))+filename;
						
						RandomAccessFile out=new RandomAccessFile(new File_U(new VRL(mdnUrl).getPath()), "rw");
						byte[] b=mdnInfo.toString().getBytes("UTF8");
						out.write(b);
						out.close();
						
						// The stored MDN file is passed on as its own output item, with size set
						// to the number of UTF-8 bytes written.
						Properties tmpItem=(Properties)item.clone();
						tmpItem.put("url", mdnUrl);
						tmpItem.put("size", b.length+"");
						tmpItem.put("name", filename);
						tmpItem.put("the_file_name", filename);
						if(tmpItem.containsKey("path"))
							tmpItem.put("path", Common.all_but_last(tmpItem.getProperty("path"))+filename);
						if(tmpItem.containsKey("the_file_path"))
							tmpItem.put("the_file_path", Common.all_but_last(tmpItem.getProperty("the_file_path"))+filename);
						newItems.addElement(tmpItem);
					}
					log(true, "true", item);
					if(success==false && lastError!=null)
						throw lastError;
					// process_first stops after the first matching item has been sent.
					if(prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
				x++;
			}
			// Clearing sending starts the worker's timeout; the main thread then polls every 100
			// ms until the worker clears waiting.
			msg("Waiting for "+mdnItems.size()+" MDN responses.");
			sending=false;
			while(waiting==true)
				Thread.sleep(100);
			// MIC mismatches or worker errors turn into a failure of the whole task.
			if(mdn_errors.length()>0)
				throw new Exception(mdn_errors);
		}
		catch(Exception e)
		{
			// The worker stops polling once sending is over.
			sending=false;
			// Recording the error and logging the failure replace the normal per-item success log.
			error=e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
