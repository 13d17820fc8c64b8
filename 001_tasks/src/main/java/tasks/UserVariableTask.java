/*
 * Sets variables from numbered varName/varValue pref pairs on each item that matches sourceFilter,
 * and routes each by key prefix: GLOBAL_ into the shared global_variables map, USER_INFO_ into
 * info's user_info, ITEM_ into the item, any other key into both tracker and info. A value holding
 * properties or JSON markers is also parsed into item fields, and a JSON array yields one extra
 * item per element. The count of matching items is stored first as filtered_count. With no input
 * items a placeholder item lets the pairs run once; it is removed at the end.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserVariableTask extends Task{
	public UserVariableTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	public void run(){
		Properties fake_item = null;
		try{
			// Works on a copy of items, so adding or removing items leaves the input vector alone.
			newItems = (Vector)items.clone();
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				newItems.addElement(fake_item);
			}
			Properties lastItem = null;
	    	boolean found_item = false;
	    	Properties connectProfile = new Properties();
	    	// A name holding {connect_start} is resolved against a placeholder item and loaded as
	    	// a connect profile, whose keys are later copied onto matched items.
	    	if(prefs.getProperty("name").indexOf("{connect_start}")>=0){
				String current_name = prefs.getProperty("name");
				Properties fake_item2 = new Properties();
				fake_item2.put("url", "virtual://nothing");
		    	current_name = replace_vars_line(current_name, fake_item2, info);
	    		connectProfile = loadConnectProfile(new VRL(current_name));
	    	}
	    	int filtered_count = 0;
	    	// First pass only counts matches; the count is written to user_info, which is created
	    	// in info if missing.
	    	for(int x=0; x<newItems.size(); x++){
				Start.checkStatus(tracker, this);
	            Properties item = (Properties)newItems.elementAt(x);
            	lastItem = item;
            	String url = item.getProperty("url");
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item,info), url, false, 0)){
					filtered_count++;
            	}
	    	}
	    	Properties user_info = (Properties)info.get("user_info");
	    	if(user_info == null){
	    		user_info = new Properties();
	    	}
	    	info.put("user_info", user_info);
	    	user_info.put("filtered_count", filtered_count+"");
			Vector extra_items = new Vector();
	    	// Reads varName/varValue, then varName1/varValue1 and up; the first missing name ends
	    	// the loop, so a gap stops it, with at most 1000 pairs.
	    	for(int xx=0; xx<1000; xx++){
	    		String addon = xx + "";
	    		if(xx==0)
	    			addon = "";
			    
	    		if(!prefs.containsKey("varName"+addon)){
	    			break;
	    		}
		    	for(int x=0; x<newItems.size(); x++){
					Start.checkStatus(tracker, this);
		            Properties item = (Properties)newItems.elementAt(x);
	            	lastItem = item;
	            	String url = item.getProperty("url");
					if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item,info), url, false, 0)){
						found_item = true;
						lastItem = item;
						Start.checkStatus(tracker, this);
						// Each profile key k is stored on the item as connect_k before the pair is
						// substituted, so the pair can refer to it.
						Enumeration keys = connectProfile.keys();
						while(keys.hasMoreElements()){
							String key = keys.nextElement().toString();
							item.put("connect_"+key, connectProfile.getProperty(key));
						}
						String key = replace_vars_line(prefs.getProperty("varName"+addon, ""),item,info);
						String val = replace_vars_line(prefs.getProperty("varValue"+addon, ""), item, info);
						// Prefixes are matched in any letter case, but the key is stored exactly
						// as substituted.
						if(key.toUpperCase().startsWith("GLOBAL_")){
					    	if(Common.System2.get("global_variables")==null){
								Common.System2.put("global_variables", new Properties());
					    	}
		    				Properties global_variables = (Properties)Common.System2.get("global_variables");
				    		global_variables.put(key, val);
						}else if(key.toUpperCase().startsWith("USER_INFO_")){
				    		user_info.put(key, val);
						}else if(key.toUpperCase().startsWith("ITEM_")){
			        		item.put(key, val);
						}else{
		        			tracker.put(key, val);
		        			info.put(key, val);
						}
						
			    		// Text between the properties markers is loaded as properties in UTF-8 and
			    		// merged into the item: a=1 and b=2 on separate lines set a and b.
			    		if(val.indexOf("{properties_parse_start}")>=0){
			    			val = val.substring(val.indexOf("{properties_parse_start}")+"{properties_parse_start}".length(), val.indexOf("{properties_parse_end}"));
			    			Properties tmp = new Properties();
			    			tmp.load(new ByteArrayInputStream(val.getBytes("UTF8")));
			    			item.putAll(tmp);
			    		}
			    		
			    		if(val.indexOf("{json_parse_start}")>=0){
			    			val = val.substring(val.indexOf("{json_parse_start}")+"{json_parse_start}".length(), val.indexOf("{json_parse_end}"));
			    			
					        Object obj = JSONValue.parse(val);
					        if(obj instanceof JSONArray){
						        JSONArray ja = (JSONArray)obj;
						        for(int xxx=0; xxx<ja.size(); xxx++){
						        	Properties item2 = (Properties)item.clone();
				            		item2.put("url", "json://"+xxx+"/");
						        	Object obj2 = ja.get(xxx);
						        	if(obj2 instanceof JSONObject){
						        		JSONObject jo = (JSONObject)obj2;
						        		Object[] jsonEntries = jo.entrySet().toArray();
			    			    		for(int i=0; i<jsonEntries.length; i++){
			    			    			// The key is the entry text before its first =, so an
			    			    			// entry a=1 gives key a.
			    			    			String key2 = jsonEntries[i].toString().split("=")[0];
			    			    			item2.put(key2, ""+jo.get(key2));
			    			    		}
						        	}
						        	extra_items.addElement(item2);
						        }
					        }else if(obj instanceof JSONObject){
				        		JSONObject jo = (JSONObject)obj;
				        		Object[] jsonEntries = jo.entrySet().toArray();
	    			    		for(int i=0; i<jsonEntries.length; i++){
	    			    			String key2 = jsonEntries[i].toString().split("=")[0];
	    			    			item.put(key2, ""+jo.get(key2));
	    			    		}
					        }
			    		}
			    		
						log(true, "true", item);
						// The message shows val after any marker extraction above, not the full
						// value.
						msg(key+"="+val);
						
			    		// use_first or process_first stops the item loop only for this pair; the
			    		// next pair starts again from the first item.
			    		if(prefs.getProperty("use_first","false").equals("true") || prefs.getProperty("process_first","false").equals("true"))
			    			break;
					}
		    	}
	    	}
	    	newItems.addAll(extra_items);
			// remove_item drops lastItem, the last item the loop examined, and only when some item
			// matched.
			if(found_item && prefs.getProperty("remove_item", "false").equals("true"))
				newItems.remove(lastItem);
		}catch(Exception e){
        	this.error = e;
        	msg(e);
			log(false, e.toString(), null);
			if(newItems.indexOf(this.lastItem)<0)
				newItems.addElement(this.lastItem);
		}
		// The placeholder is removed even after an error, so it never reaches the next task.
		if(fake_item!=null)
			newItems.remove(fake_item);
	}
}
