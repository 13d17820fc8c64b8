/*
 * Sends one HTTP request for each task item whose url passes the source filter, and records the
 * response on that item. run drives the whole flow: it rate-limits calls through the shared
 * queue_history timestamps, retries each request, and sends either a text body or a file streamed
 * from a GenericClient download. That file goes up as a raw body or as multipart built by
 * getMultiPartOutputStream and writeEntry. configHeaders applies the templated headers. The
 * response is either streamed into a file through a second client or read as text onto the item.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class HttpTask extends Task{
	/**
	 * Maps the task's "name" pref to a Vector of call timestamps (millisecond strings). Because it
	 * is static, every HttpTask with the same name shares one rate window. Lookup is locked on
	 * this map and edits on the Vector itself.
	 */
	public static Properties queue_history = new Properties();

	public HttpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		Properties fake_item = null;
		try{
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", prefs.getProperty("destUrl"));
				items.addElement(fake_item);
			}
			// Input items pass through to the output; saved results and failures are added to the
			// same list later.
			newItems.addAll(items);
			Vector http_list = null;
			synchronized(queue_history){
				http_list = (Vector)queue_history.get(prefs.getProperty("name",""));
				if(http_list==null){
					http_list = new Vector();
					queue_history.put(prefs.getProperty("name",""), http_list);
				}
			}
			Properties item = null;
			for(int x=0; x<items.size(); x++){
				boolean success = false;
				Exception lastError = null;
				Start.checkStatus(tracker, this);
				// recent=true jumps straight to the last item, and the break near the loop's end
				// stops after it, so only that item is called.
				if(prefs.getProperty("recent", "").equals("true"))
					x = items.size()-1;
				item = (Properties)items.elementAt(x);
				lastItem = item;
				
				// Items whose url does not match the sourceFilter template are skipped without a
				// request.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), item.getProperty("url"), false, 0)==false)
					continue;
				Start.checkStatus(tracker, this);
				
				URLConnection urlc = null;
				try{
					// Check how many calls have been made in the last maxFilesSeconds seconds
					synchronized (http_list) {
						// The new call is stamped first, then stamps older than maxFilesSeconds
						// (default 10) are dropped. With maxFiles=5 and six calls inside 10 s, 6>5
						// triggers one sleep of delay ms. The sleep runs while holding the lock,
						// so other threads sharing the name wait too.
						http_list.addElement((System.currentTimeMillis())+"");
						for(int xx=http_list.size()-1; xx>=0; xx--){
							if(Long.parseLong(http_list.elementAt(xx)+"")<(System.currentTimeMillis()-(1000*Integer.parseInt(prefs.getProperty("maxFilesSeconds","10"))))){
								http_list.removeElementAt(xx);
							}
						}
						if(http_list.size()>Integer.parseInt(prefs.getProperty("maxFiles"))){
							Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
						}
					}
					String dest_url = prefs.getProperty("destUrl");
					dest_url = replace_vars_line(dest_url, item, info);
					String post = replace_vars_line(prefs.getProperty("post",""), item, info);
					msg("url before:"+new VRL(prefs.getProperty("destUrl")).safe());
					msg("post before:"+prefs.getProperty("post"));
					msg("url after:"+new VRL(dest_url).safe());
					msg("post after:"+post);
					// Allows retries+1 attempts, so retries=2 gives 3. A success breaks out; a
					// failure sleeps delay ms and tries again.
					for(int xx=0; xx<(Integer.parseInt(prefs.getProperty("retries"))+1); xx++){
						Start.checkStatus(tracker, this);
						try{
							msg("Connecting to destUrl:"+new VRL(dest_url).safe());
							urlc = URLConnection.openConnection(new VRL(dest_url), prefs);
							urlc.setAllowPool(false);
							urlc.setReadTimeout(Integer.parseInt(prefs.getProperty("http_timeout", "30"))*1000);
							urlc.setDoOutput(true);
							urlc.setDoInput(true);
							String pass = prefs.getProperty("password","");
							// The stored password goes through Common.encryptDecrypt only when it
							// is non-blank, and Basic auth is sent only when a username is set.
							if(pass.trim().equals("")==false){
								pass = Common.encryptDecrypt(pass, false);
							}
							if(prefs.getProperty("username","").equals("")==false){
								urlc.setRequestProperty("Authorization", "Basic "+Base64.encodeBytes((prefs.getProperty("username","")+":"+pass).getBytes("UTF8")).trim());
							}
							urlc.setRequestMethod(prefs.getProperty("httpMethod").toUpperCase().trim());
							// Headers are applied before the content type is read, so a configured
							// Content-Type containing "multipart" is what selects a multipart
							// upload.
							configHeaders((Vector)prefs.get("headers"), item, urlc);
							boolean multipart = urlc.getContentType().indexOf("multipart")>=0;
							// A text body is sent unless the post template is exactly "{file}" or
							// the request is multipart. An empty rendered post sends no body at
							// all.
							if(prefs.getProperty("post","").trim().equals("{file}")==false && !multipart){
								if(post.equals("")==false){
									OutputStream os = urlc.getOutputStream();
									os.write(post.getBytes("UTF8"));
									os.close();
								}else{
									urlc.setDoOutput(false);
								}
							}else{
								// upload-file...
								msg("Uploading file via HTTP:"+item.getProperty("name", item.getProperty("the_file_name"))+":"+item.getProperty("size", item.getProperty("the_file_size")));
								// The default binary type is set first and the headers are applied
								// again, so a configured Content-Type still wins.
								urlc.setRequestProperty("Content-Type", "application/binary");
								configHeaders((Vector)prefs.get("headers"), item, urlc);
								Properties tempPrefs = GenericClient.copyConnectionItems(item);
								String url = item.getProperty("url");
								VRL vrl = new VRL(url);
								// The length comes from "size", else "the_file_size". If both are
								// missing, parseLong throws and the attempt fails into the retry
								// handler.
								urlc.setLength(Long.parseLong(item.getProperty("size", item.getProperty("the_file_size"))));
								GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
								InputStream in = null;
								try{
									setClientConfig(prefs, c, vrl);
									c.setupConfig(tempPrefs, item);
									// S3 clients log in with the file's parent path; other clients
									// log in with an empty path.
									if(c instanceof S3CrushClient){
										c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
									}else{
										c.login(vrl.getUsername(), vrl.getPassword(), "");
									}
									
									in = c.download(vrl.getPath(), 0, -1, true);
									OutputStream os = null;
									String boundary = "------"+Common.makeBoundary(34);
									String alt_filename = "";
									String end_post_item = "";
									String alt_content_type = "application/octet-stream";
									// Post pairs are split on "&" and on the first "=". For
									// example, "a=1&alt_filename=x.txt&submit=Go" gives one form
									// field a=1, the filename x.txt and a trailing submit value
									// Go. A content-type key sets the file part's type.
									if(multipart==true){
										Vector params = new Vector();
										if(post.equals("")==false){
											String posts[] = post.split("&");
											for(int loop=0; loop<posts.length; loop++){
												if(posts[loop].split("=")[0].equalsIgnoreCase("alt_filename")){
													alt_filename = posts[loop].substring(posts[loop].indexOf("=")+1);
												}else if(posts[loop].split("=")[0].equalsIgnoreCase("submit")){
													end_post_item = posts[loop].substring(posts[loop].indexOf("=")+1);
												}else if(posts[loop].split("=")[0].equalsIgnoreCase("content-type")){
													alt_content_type = posts[loop].substring(posts[loop].indexOf("=")+1);
												}else{
													params.addElement(new String[]{posts[loop].split("=")[0],posts[loop].substring(posts[loop].indexOf("=")+1)});
												}
											}
										}
										// The file part's name defaults to the last name in the
										// destination URL. If that name is empty and the URL ends
										// in "/", a random 11-character string is used.
										String filename = new VRL(dest_url).getName();
										if(!alt_filename.equals("")){ // custom name
											filename = alt_filename;
										}else if(filename.equals("") && new VRL(dest_url).toString().endsWith("/")){
											filename = Common.makeBoundary(11);
										}
										os = getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type);
									}else{
										os = urlc.getOutputStream();
									}
									int bytes_read = 0;
									byte b[] = new byte[65535];
									// copy the file into the request body, checking the task status between reads
									while(bytes_read>=0){
										bytes_read = in.read(b);
										if(bytes_read>0){
											os.write(b, 0, bytes_read);
										}
										Start.checkStatus(tracker, this);
									}
									// Closes the multipart body: a CRLF ends the file bytes, then
									// the submit field, then the boundary with the final "--".
									if(multipart==true){
										os.write("\r\n".getBytes("UTF8"));
										writeEntry("submit", end_post_item, os, boundary);
										os.write((boundary+"--\r\n").getBytes("UTF8"));
										os.flush();
									}
									os.flush();
								}finally{
									try{if(in!=null) in.close();}catch(Exception e){}
									c.logout();
								}
								// The final log line shows this byte count instead of the body; it
								// reads only "size", not "the_file_size".
								post = item.getProperty("size")+" bytes sent.";
							}
							String totalData = "";
							Properties newItem = null;
							msg("Download file:"+prefs.getProperty("save_result", "false"));
							// With save_result on, the response body is streamed into
							// save_result_file through a client for that URL. With save_result_add
							// also on, the saved file's stat joins newItems with the the_file_*
							// aliases filled in.
							if(prefs.getProperty("save_result", "false").equals("true")){
								String vrl_str = replace_vars_line(prefs.getProperty("save_result_file"), item, info).trim();
								VRL vrl = new VRL(vrl_str);
								msg("Starting download to file:"+vrl.safe());
								GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
								try{
									setClientConfig(prefs, c, vrl);
									c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
									if(c instanceof S3CrushClient){
										c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
									}else{
										c.login(vrl.getUsername(), vrl.getPassword(), "");
									}
									Common.streamCopier(urlc.getInputStream(), c.upload(vrl.getPath(), 0, true, true), false, true, true);
									if(prefs.getProperty("save_result_add", "false").equals("true")){
										newItem = c.stat(vrl.getPath());
										newItem.put("path", vrl.getPath());
										newItem.put("the_file_name", newItem.getProperty("name"));
										newItem.put("the_file_path", newItem.getProperty("path"));
										newItem.put("the_file_size", newItem.getProperty("size"));
										newItems.addElement(newItem);
									}
								}finally{
									c.logout();
								}
								msg("Download complete:"+vrl.safe());
							}else{
								// Otherwise each response line is logged (unless
								// dont_log_http_result is set) and collected with CRLF endings. An
								// IOException whose text contains "zero byte" is treated as an
								// empty body; any other error goes to the retry handler.
								BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF8"));
								String data = "";
								try{
									while((data = in.readLine()) != null) {
										Start.checkStatus(tracker, this);
										if(prefs.getProperty("dont_log_http_result", "false").equals("false"))
											msg(data);
										totalData += (data+"\r\n");
									}
								}catch(IOException e){
									if((e+"").indexOf("zero byte")<0)
										throw e;
								}
								in.close();
							}
							msg("HTTP Response code:"+urlc.getResponseCode());
							if(newItem!=null){
								newItem.put("http_response_code", urlc.getResponseCode()+"");
								newItem.put("http_response_message", urlc.getResponseMessage());
								newItem.put("http_response_log", totalData.trim());
							}
							// The code, message, trimmed body and Set-Cookie (empty string when
							// absent) are stored on the item and, when a file was saved, on its
							// new item too.
							item.put("http_response_code", urlc.getResponseCode()+"");
							item.put("http_response_message", urlc.getResponseMessage());
							item.put("http_response_log", totalData.trim());
							String set_cookie = urlc.getHeaderField("Set-Cookie");
							item.put("set-cookie", set_cookie==null?"":set_cookie);
							success = true;
							break;
						}catch(Exception e){
							// Each failed attempt is remembered, disconnected and logged before
							// the delay and the next attempt.
							lastError = e;
							if(urlc!=null)
								urlc.disconnect();
							log(false, "Error:"+e.toString(), item);
							msg(e);
							Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
							continue;
						}
					}
					msg("This url was just called:\r\n"+new VRL(dest_url).safe()+"\r\n\r\n"+post);
				}catch(Exception e){
					log(false, e.toString(), null);
					msg(e);
				}finally{
					if(urlc!=null){
						urlc.disconnect();
					}
				}
				// Runs for every item that reached this point. If every attempt failed, the last
				// error is then rethrown, which ends the whole loop.
				log(true, "true", item);
				if (!success && lastError != null) {
					throw lastError;
				}
				// process_first stops after the first item that passed the filter.
				if(prefs.getProperty("process_first", "false").equals("true"))
					break;
				if(prefs.getProperty("recent", "").equals("true"))
					break;
			}
		}catch(Exception e){
			// The failing item is kept in newItems so it is not lost from the output.
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
		if(fake_item!=null)
			newItems.remove(fake_item);
	}
	/**
	 * The boundary argument carries a leading "--". The header drops those two characters, so
	 * "------"+34 chars is declared as "----"+34 chars. After the form fields it opens the
	 * "fileupload" part and returns the stream positioned for the raw file bytes; the caller must
	 * write the file and the trailer.
	 */
	public OutputStream getMultiPartOutputStream(URLConnection urlc, String boundary, Vector params, String filename, String alt_content_type) throws Exception{
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2, boundary.length()));
		urlc.setUseCaches (true);
		urlc.setDoOutput(true);
		OutputStream out = urlc.getOutputStream();
		for(int x=0; x<params.size(); x++){
			writeEntry(((String[])params.elementAt(x))[0], ((String[])params.elementAt(x))[1], out, boundary);
		}
		out.write((boundary+"\r\n").getBytes("UTF8"));
		out.write(("Content-Disposition: form-data; name=\"fileupload\"; filename=\""+filename+"\"\r\n").getBytes("UTF8"));
		out.write(("Content-Type: "+alt_content_type+"\r\n").getBytes("UTF8"));
		out.write("\r\n".getBytes("UTF8"));
		out.flush();
		return out;
	}
	public void writeEntry(String key, String val, OutputStream out, String boundary) throws Exception{
		// Writes one text form part: the boundary line, the Content-Disposition header, a blank
		// line, the value and a CRLF, with no per-part Content-Type.
		out.write((boundary+"\r\n").getBytes("UTF8"));
		out.write(("Content-Disposition: form-data; name=\""+key+"\"\r\n").getBytes("UTF8"));
		out.write("\r\n".getBytes("UTF8"));
		out.write(val.getBytes("UTF8"));
		out.write("\r\n".getBytes("UTF8"));
	}
	/**
	 * Each Properties entry's "value" holds "Key: Value", for example "X-Id: {name}", and both
	 * sides go through replace_vars_line. Entries of any other type are ignored. For uploads this
	 * runs twice on one connection.
	 */
	public void configHeaders(Vector headers, Properties item, URLConnection urlc){
		if(headers==null)
			return;
		for(int xxx=0; xxx<headers.size(); xxx++){
			if(headers.elementAt(xxx) instanceof Properties){
				Properties h = (Properties)headers.elementAt(xxx);
				String key = h.getProperty("value").split(":")[0].trim();
				key = replace_vars_line(key, item, info).trim();
				// the value is everything after the first colon, so values may contain colons themselves
				String val = h.getProperty("value").substring(h.getProperty("value").indexOf(":")+1).trim();
				val = replace_vars_line(val, item, info).trim();
				urlc.setRequestProperty(key, val);
			}
		}
	}
}
