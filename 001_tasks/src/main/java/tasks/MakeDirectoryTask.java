/*
 * Creates a directory tree for each item whose url passes the source filter. For each such item,
 * the destination path is built from destPath with its variables replaced and its slashes
 * normalised. A client is then chosen for that URL, logged in, asked to make the directories and
 * logged out. When the item list is empty, a placeholder item holding destPath is used so the
 * directory is still made once. That placeholder is removed from the output list afterwards.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task{
	
	public MakeDirectoryTask(Properties prefs, Vector items, Properties info,Vector threads){
		super(prefs,items,info,threads);
	}

	public void run() {
		Properties fake_item = null;
		try{
			// The copy is taken before the placeholder is added, so the placeholder reaches
			// newItems only through the failure path at the end.
			newItems = (Vector)items.clone();
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", prefs.getProperty("destPath"));
				items.addElement(fake_item);
			}
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker,this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;

				String url = item.getProperty("url");
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info),url, false,0)){
					Start.checkStatus(tracker,this);
					String url2 = replace_vars_line(prefs.getProperty("destPath"),item,info);
					url2 = Common.dots(url2);
					if(url2.indexOf(":////")<0){
						url2 = Common.replace_str(url2, "\\", "/");
						url2 = Common.replace_str(url2, "://", ":\\\\");
						url2 = Common.replace_str(url2, "//", "/");
						url2 = Common.replace_str(url2, ":\\\\", "://");
					}
					VRL vrl = new VRL(url2);
					msg("MakeDirectory:" + vrl.safe());
					Properties tempPrefs = GenericClient.copyConnectionItems(item);
					GenericClient c = Common.getClientReplication(vrl.toString(),"QualaLor7",null);
					setClientConfig(prefs,c,vrl);
					c.setupConfig(tempPrefs, item);
					// For an S3 client, the parent of the target path is passed as the third login
					// argument instead of "MakeDirectory".
					if(c instanceof S3CrushClient)
						c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					else
						c.login(vrl.getUsername(), vrl.getPassword(),"MakeDirectory");
					Start.checkStatus(tracker,this);
					try{
						c.makedirs(vrl.getPath());
					}catch(Exception e){
						// An error whose text mentions "exists" is ignored, so a directory that is
						// already there counts as success. Any other error logs out and is
						// rethrown.
						if((e + "").toLowerCase().indexOf("exists")>=0){
						}else{
							c.logout();
							throw e;
						}
					}
					c.logout();
					log(true,"true",item);
					if(prefs.getProperty("process_first", "false").equals("true")){
						break;
					}
				}
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false,e.toString(),null);
			// The item that failed is kept in the output so it is not lost.
			if(newItems.indexOf(lastItem)<0)newItems.addElement(lastItem);
		}
		if(fake_item!=null){
			newItems.remove(fake_item);
		}
	}
}
