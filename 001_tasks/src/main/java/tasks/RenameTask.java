/*
 * Renames each item that matches the filter on its server and passes every item on to newItems,
 * renamed or not. For each item the destination URL is built from newName, and a client is logged
 * in for the source. The rename is then tried up to retry+1 times, optionally deleting an existing
 * destination file and touching the modified time. Renamed items are kept in parent_items, so
 * later items lying beneath a renamed folder only have their URLs rewritten. Any failed item makes
 * the task throw after the loop.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task {
	public RenameTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	public void run() {
		try {
			Vector parent_items = new Vector();
			int processed = 0;
			boolean ok_overall = true;

			for(int x=0; x<items.size(); x++) {
				Start.checkStatus(tracker,this);
				Properties item_start = (Properties)items.elementAt(x);
				lastItem = item_start;

				String url_string_source = item_start.getProperty("url");
				VRL vrl_source = new VRL(url_string_source);
				// Items that do not match pass through untouched. When process_first is anything
				// but false, only the first matching item is renamed and later matches pass
				// through.
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item_start, info), url_string_source, false, 0)) {
					if(processed>0 && !prefs.getProperty("process_first","false").equals("false")) {
						newItems.addElement(item_start);
						continue;
					}
					processed++;
				}else {
					newItems.addElement(item_start);
					continue;
				}
				Start.checkStatus(tracker,this);
				Properties item = item_start;
				String url_string_dest = replace_vars_line(prefs.getProperty("newName"), item, info);
				// A newName without a colon is a bare name rather than a URL, so it is URL-encoded
				// and placed in the source item's parent.
				if(url_string_dest.indexOf(":")<0)
					url_string_dest = Common.url_encode(url_string_dest);
				if(url_string_dest.indexOf(":")<0)
					url_string_dest = Common.all_but_last(url_string_source)+url_string_dest;
				url_string_dest = Common.dots(url_string_dest);
				if(url_string_dest.indexOf(":////")<0) {
					url_string_dest = Common.replace_str(url_string_dest, "\\", "/");
					url_string_dest = Common.replace_str(url_string_dest, "://", ":\\\\");
					url_string_dest = Common.replace_str(url_string_dest, "//", "/");
					url_string_dest = Common.replace_str(url_string_dest, ":\\\\", "://");
				}
				if(url_string_dest.startsWith("/"))
					url_string_dest = "file:/"+url_string_dest;
				// normalize a single-slash file URL to file://
				if(url_string_dest.toLowerCase().startsWith("file:/") && !url_string_dest.toLowerCase().startsWith("file://"))
					url_string_dest = "file://"+url_string_dest.substring("file:/".length());
				VRL vrl_dest = new VRL(url_string_dest);

				Properties tempPrefs = GenericClient.copyConnectionItems(item);

				GenericClient c = Common.getClientReplication(vrl_source.toString(), "QualaLor7", clientLogIn);
				setClientConfig(prefs, c, vrl_source);
				
				c.setupConfig(tempPrefs, item);
				// S3 clients get the parent of the source path at login; other clients get the
				// fixed text RenameTask.
				if(c instanceof S3CrushClient) {
					c.login(vrl_source.getUsername(), vrl_source.getPassword(), Common.all_but_last(vrl_source.getPath()));
				} else {
					c.login(vrl_source.getUsername(), vrl_source.getPassword(), "RenameTask");
				}
				drainLog();
				boolean ok = false;
				boolean renamed_parent = false;
				
				// A missing or unparsable retry falls back to 0. The loop below makes retry+1
				// attempts, so retry=2 tries three times.
				int times_to_try = 0;
				try {
					times_to_try = Integer.parseInt(prefs.getProperty("retry", "0"));
				}catch(Exception e) {}
				if(prefs.getProperty("skipSubitems","true").equals("true")) {
					for(int xxx=0; xxx<parent_items.size(); xxx++) {
						Properties pitem = (Properties)parent_items.elementAt(xxx);
						// A match on the folder URL of an already renamed item means this one sat
						// inside it, so only its URL is rewritten.
						String purl = pitem.getProperty("url");
						if(item.getProperty("url").startsWith(purl.endsWith("/") ? purl : purl + "/")) {
							item.put("url", Common.replace_str(item.getProperty("url"), pitem.getProperty("url"), pitem.getProperty("url2")));
							ok = true;
							renamed_parent = true;
						}
					}
				}
				
				while(times_to_try-->=0 && !ok) {
					String url_old = item.getProperty("url");
					String name_old = item.getProperty("the_file_name");
					Start.checkStatus(tracker,this);
					msg( "renaming " + vrl_source.safe() + " to " + vrl_dest.safe() );
					// Only an existing FILE at the destination is deleted, and never when the
					// source and destination paths are the same.
					if(prefs.getProperty("overwrite", "false").equals("true") && !vrl_dest.getPath().equals(vrl_source.getPath())) {
						Properties del_stat = c.stat(vrl_dest.getPath());
						if(del_stat!=null) {
							if(del_stat.getProperty("type").equalsIgnoreCase("FILE"))
								c.delete(vrl_dest.getPath());
						}
					}
					drainLog();
					// A rename to the same path counts as success without a server call.
					if(vrl_source.getPath().equals(vrl_dest.getPath()))
						ok = true;
					else
						ok = c.rename(vrl_source.getPath(), vrl_dest.getPath());
					if(ok && prefs.getProperty("touch", "false").equals("true")) {
						long new_time = System.currentTimeMillis();
						c.mdtm(vrl_dest.getPath(), new_time);
						item.put("modified", new_time+"");
					}
					drainLog();
					// the rename may have succeeded even though the server did not report success
					if(!ok && c.stat(vrl_source.getPath())==null && c.stat(vrl_dest.getPath())!=null) {
						ok = true;
					}
					// Waits one second only when another attempt remains.
					if(!ok && times_to_try>=0) {
						msg("rename failed, trying again..."+vrl_dest.safe());
						Thread.sleep(1000);
					}
					if(ok) {	
						item.put("url_old", url_old);
						item.put("name_old", name_old);
						item.put("the_file_name_old", name_old);
					}
				}
				Start.checkStatus(tracker,this);
				if(ok) {
					Properties newItem = (Properties)item.clone();

					// Items renamed through a parent keep their rewritten URL. Other items record
					// their new URL as url2 so that later items under them can be rewritten.
					if(!renamed_parent) {
						parent_items.addElement(item);
						item.put("url2", vrl_dest.toString());
						newItem.put("url", vrl_dest.toString());
						newItem.put("name", Common.last(vrl_dest.toString()));
						newItem.put("the_file_name", newItem.getProperty("name"));
						if(newItem.containsKey("path")) {
							newItem.put("the_file_path", newItem.getProperty("path"));
						}
					}
					newItems.addElement(newItem);
				}

				c.logout();
				drainLog();
				log(ok, ok+"", item);
				// A failed item is passed on unchanged, and the task fails only after the
				// remaining items have been processed.
				if(!ok) {
					newItems.addElement(item);
					ok_overall = false;
				}
			}
			if(!ok_overall)
				throw new Exception("Rename failed after "+prefs.getProperty("retry", "1")+" attempts.");
		}catch(Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog();
			// Keeps the item in progress in the output when an exception stops the loop, without
			// adding it twice.
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
	}
}
