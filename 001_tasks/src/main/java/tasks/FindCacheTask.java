/*
 * Loads or saves a named cache, a serialized Vector shared with other tasks through info under
 * "cache_" plus cache_name. In read mode, the default, the file is downloaded and deserialized
 * through a class filter (isCacheClass), and the result is stored in info; a missing file yields
 * an empty Vector that is not stored. In any other mode the Vector already in info is written to a
 * ".tmp" file, the old file is deleted and the temp file is renamed into place. The first item
 * supplies url variables and connection settings, with a placeholder item used when there are
 * none.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Properties;
import java.util.Vector;

public class FindCacheTask extends Task{

	public FindCacheTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}


	public void run(){
		Properties fake_item = null;
		try{
			newItems = (Vector)items.clone();
			// A placeholder is added because the url variables and connection items below are read
			// from items.elementAt(0).
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}
			Properties item = (Properties)items.elementAt(0);
			String url = prefs.getProperty("cache_folder") + prefs.getProperty("cache_name");
			String url2 = replace_vars_line(url, item, info);
			if(url2.startsWith("/"))
				url2 = "file:/" + url2;
			if(url2.indexOf(":////")<0){
				url2 = Common.replace_str(url2, "\\", "/");
				url2 = Common.replace_str(url2, "://", ":\\\\");
				url2 = Common.replace_str(url2, "//", "/");
				url2 = Common.replace_str(url2, ":\\\\", "://");
			}
			VRL vrl = new VRL(url2);
			msg("FindCache:"+vrl.safe());

			// Connection settings are copied from the item and applied after setClientConfig.
			Properties tempPrefs = GenericClient.copyConnectionItems(item);

			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null);
			this.setClientConfig(prefs, c, vrl);
			c.setupConfig(tempPrefs, null);

			if(c instanceof S3CrushClient)
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			else
				c.login(vrl.getUsername(), vrl.getPassword(), "FindCacheTask");

			Start.checkStatus(tracker, this); // check for kill
			Vector listCache = null;
			try{
				if(prefs.getProperty("cache_mode", "read").equals("read")){
					if(c.stat(vrl.getPath())==null){
						listCache = new Vector();
					}else{
						// resolveClass is called for each class descriptor in the stream, so any
						// class outside isCacheClass's list stops deserialization with
						// InvalidClassException.
						ObjectInputStream ois = new ObjectInputStream(c.download(vrl.getPath(), 0, -1, true)){
							protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
								if(!isCacheClass(desc.getName()))
									throw new InvalidClassException(desc.getName(), "Unexpected class in cache file.");
								return super.resolveClass(desc);
							}
						};
						try{
							listCache = (Vector)ois.readObject();
						}finally{
							ois.close();
						}
						if(listCache==null)
							listCache = new Vector();

						info.put("cache_" + prefs.getProperty("cache_name"), listCache);
					}
				}else{
					// If no Vector is in info under this name, nothing is written.
					listCache = (Vector)info.get("cache_" + prefs.getProperty("cache_name"));
					if(listCache!=null){
						// Holding the Vector's lock while serializing makes other code that
						// synchronizes on it wait until the write is done.
						synchronized(listCache){
							VRL vrl_tmp = new VRL(replace_vars_line(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info));
							if(vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								new File_U(vrl_tmp.getPath()).exists();
							}

							// The cache is written to a ".tmp" file first, so the old file is
							// deleted only after serialization has finished.
							ObjectOutputStream oos = new ObjectOutputStream(c.upload(vrl.getPath()+".tmp", 0, true, true));
							try{
								oos.writeObject(listCache);
							}finally{
								oos.close();
							}

							// Remove the old cache file before renaming the temp file into place.
							if(vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								File_U f_tmp = new File_U(vrl_tmp.getPath());
								f_tmp.delete();
							}else{
								c.delete(vrl.getPath());
							}

							if(!c.rename(vrl.getPath()+".tmp", vrl.getPath()))
								throw new Exception("Rename of temp cache file to real name failed! " + vrl.safe() + ".tmp");
						}
					}
				}
			}catch(Exception e){
				// Errors whose text contains "exists" are ignored; any other error logs the client
				// out and is rethrown to the outer catch.
				if((""+e).toLowerCase().indexOf("exists")<0){
					c.logout();
					throw e;
				}
			}

			c.logout();
		}catch(Exception e){
			error = e;
			msg(e);
			this.log(false, e.toString(), null);
		}
		if(fake_item!=null)
			newItems.remove(fake_item);
	}

	/**
	 * Array prefixes are stripped, so a primitive array such as "[I" is accepted, and
	 * "[[Ljava.lang.String;" is reduced to "java.lang.String" and checked; other names must match
	 * an entry in the list exactly.
	 */
	private static boolean isCacheClass(String name){
		boolean array = false;
		while(name.startsWith("[")){
			name = name.substring(1);
			array = true;
		}
		if(array && name.length()==1)
			return true;
		if(array && name.startsWith("L") && name.endsWith(";"))
			name = name.substring(1, name.length()-1);
		String[] allowed = {"java.util.Vector", "java.util.Properties", "java.util.Hashtable", "java.util.ArrayList", "java.util.HashMap", "java.util.Date",
				"java.lang.Object", "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
				"java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character"};
		for(int x=0; x<allowed.length; x++){
			if(allowed[x].equals(name))
				return true;
		}
		return false;
	}
}
