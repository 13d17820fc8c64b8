/*
 * Reads the file behind each item whose url matches the sourceFilter pref and, depending on prefs,
 * stores it whole in "file_contents", merges it into the item as a properties file, or turns each
 * line into a new row item. In row mode run() downloads the file and feeds lines to add_line,
 * which numbers each row and calls parseLine to split it into named fields before appending it to
 * newItems. A single columns map is shared by successive add_line calls, so a header line parsed
 * first supplies the field names for every later row. newItems starts as a copy of items, so rows
 * are added after the original items.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

/**
*
*	Reads the file of each matching item and either stores it as a text blob,<BR>
*	loads it as a properties file, or parses it line by line into delimited or fixed width rows.<BR>
*	Column overrides are given as "column:name:length" entries separated by ",".<BR>
*
*/
public class FileParserTask extends Task{
	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}


    public void run(){
    	try{
    		// 0 reads every line, a positive N reads the first N lines, and a negative N reads the
    		// last |N| lines from the final 64 KB, newest first.
    		int max_count = Integer.parseInt(prefs.getProperty("max_count", "0"));
			newItems = (Vector)items.clone();
	    	int count = 0;

        	// The check is inside the try, so a license level of 0 or less ends in the catch block
        	// and is logged as a failed run.
        	if(Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0){
    			throw new Exception("This feature is only for Enterprise licenses.");
        	}
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this); // check for kill
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0)){
					Start.checkStatus(tracker, this); // check for kill
					// Reset for each file, so result_count counts only this file's rows.
					count = 0;
					// Normalize the url.
					String urlStr2 = replace_vars_line(item.getProperty("url"), item, info);
					urlStr2 = Common.dots(urlStr2);
					if(urlStr2.indexOf(":////") < 0){
						urlStr2 = Common.replace_str(urlStr2, "\\", "/");
						urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
						urlStr2 = Common.replace_str(urlStr2, "//", "/");
						urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
					}
					if(urlStr2.startsWith("/"))
						urlStr2 = "file:/" + urlStr2;
					if(urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://")){
						urlStr2 = "file://" + urlStr2.substring("file:/".length());
					}

					VRL vrl = new VRL(urlStr2);
					GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", this.clientLogIn);
					c.setConfig("simple", prefs.getProperty("simple", "false"));
					this.setClientConfig(prefs, c, vrl);
					c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));

					// An S3 client logs in with the file's parent folder; every other client logs
					// in with an empty path.
					if(c instanceof S3CrushClient)
						c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					else
						c.login(vrl.getUsername(), vrl.getPassword(), "");

					if(prefs.getProperty("read_as_text_blob", "false").equals("true")){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Common.streamCopier(null, null, 
	    						c.download(vrl.getPath(), 0, -1, prefs.getProperty("ascii", "false").equals("false")), 
	    						baos, false, true, true);
						// Blob mode holds the whole file in memory, and count stays 0, so
						// result_count is "0".
						item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
					}else if(!prefs.getProperty("read_as_properties", "false").equals("true")){
						// normal csv parse
				    	String[] column_override = prefs.getProperty("column_override", "").split(",");
				    	Properties columns = new Properties();
				    	for(int xx=0; xx<column_override.length; xx++){
				    		// Appending ": " guarantees at least three parts, so "2:name" gives
				    		// key "1" (zero-based) and value "name: ", and "2:name:10" gives
				    		// "name:10"; an empty entry has an empty first part and is skipped.
				    		String[] col_parts = (column_override[xx] + ": ").split(":");
				    		if(!col_parts[0].equals(""))
				    			columns.put((Integer.parseInt(col_parts[0]) - 1) + "", col_parts[1] + ":" + col_parts[2]);
				    	}
	
				    	long pos = 0;
				    	if(max_count<0)
				    		pos = c.getLength(vrl.getPath()) - 65536; // last 64k
						BufferedReader br = new BufferedReader(new InputStreamReader(c.download(vrl.getPath(), (pos<0?0:pos), -1, prefs.getProperty("ascii", "false").equals("false")), prefs.getProperty("text_encoding", "UTF8")));
						String line = "";
						if(max_count>=0){
							while((line=br.readLine())!=null && (max_count==0 || count<max_count)){
								add_line(line, count, columns);
								count++;
							}
						}else if(max_count<0){
							Vector lines = new Vector();
							while((line=br.readLine())!=null){
								lines.add(line);
							}
							// Walks the lines backwards, so with max_count -2 and a file ending
							// "x","y", "y" is added as count 0 and then "x" as count 1.
							for(int xxx = lines.size() - 1; xxx>=0 && count<Math.abs(max_count); xxx--, count++){
								line = lines.elementAt(xxx) + "";
								add_line(line, count, columns);
							}
						}
						br.close();
					}else{
						// parse properties file
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Common.streamCopier(null, null, 
	    						c.download(vrl.getPath(), 0, -1, prefs.getProperty("ascii", "false").equals("false")), 
	    						baos, false, true, true);
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						Properties item2 = new Properties();
						item2.load(bais);
						bais.close();
						// Copying item over the file's values first means keys the item already
						// has keep their values; only keys new from the file are added.
						item2.putAll(item);
						item.putAll(item2);
						item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
					}

					c.logout();
	
					msg("Result count:"+count);
					item.put("result_count", count + "");
	
					log(true, "true", item);
					// With process_first set, only the first matching item is read.
					if(prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
    	}catch(Exception e){
    		error = e;
			msg(e);
			log(false, e.toString(), null);
			// The item that failed is put in newItems if absent.
			if(newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
    	}
    }

    public void add_line(String line, int count, Properties columns){
    			Properties p = new Properties();

    			// With headers, the header line is row 0 and the first data row is 1; without
    			// headers numbering starts at 1.
    			p.put("row", (prefs.getProperty("column_headers", "false").equals("true")?""+count: ""+(count+1)));
    			p.put("line", line.trim());

    			// check if first line is column headers
				boolean readColumns = (count ==0 && prefs.getProperty("column_headers", "false").equals("true") && !prefs.getProperty("delimiter", "").equals("fixed"));
    			// A header line is parsed into a fresh map, so its values land under the numeric
    			// keys "0", "1" and so on.
    			parseLine(line, p, (readColumns?new Properties():columns));
    			if(readColumns){
					// Overrides replace header names at the same index, then the unbroken run of
					// keys from "0" (capped at 1000) becomes the names that parseLine uses for
					// later rows.
					p.putAll(columns);
    				for(int x=0; x<1000 && p.containsKey(x+""); x++){
     					columns.put(x+"", p.getProperty(x+""));
    				}
    				columns.put("row", "0");
    			}else{
	    			if(!p.containsKey("url"))
	    				p.put("url", "text://"+p.getProperty("row")+"/"+p);
					newItems.addElement(p);
    			}
    }

    public void parseLine(String line, Properties p, Properties columns){
    	String delim = ",";
		if(prefs.getProperty("delimiter", "").equals("tab")){
			delim = "\t";
		}else if(prefs.getProperty("delimiter", "").equals("semicolon")){
			delim = ";";
		}else if(prefs.getProperty("delimiter", "").equals("comma")){
			delim = ",";
		}else if(prefs.getProperty("delimiter", "").equals("fixed")){
			delim = "fixed";
		}else{
			// Any other delimiter value is used as given, and split on literally, so "|" or "."
			// splits as written.
			delim = prefs.getProperty("delimiter", ",");
		}
		// Fixed mode needs length entries from column_override; e.g. "0"="id:3" and "1"="name:5"
		// on line "12Bob" give id "12B" and then name "ob", because the second column runs past
		// the end.
		if(delim.equals("fixed")){
			int pos = 0;
			int col = 0;
			while(columns.containsKey(col+"")){
				String[] col_info = columns.getProperty(col+"").split(":");
				int len = Integer.parseInt(col_info[1]);
				String val = "";
				// Fixed-width columns past the end of a short line take whatever remains, and
				// nothing once pos is past the end.
				if(pos + len > line.length()){
					val = pos < line.length() ? line.substring(pos) : "";
				}else{
					val = line.substring(pos, pos + len);
				}
				p.put(col_info[0], val);
				pos = pos + len;
				col++;
			}
			return;
		}
		if(line.indexOf("\"")<0){
			// Pattern.quote makes the split literal; String.split drops trailing empty fields, and
			// each value is stored under the name before ":" in columns, or under its index.
			String[] parts = line.split(java.util.regex.Pattern.quote(delim));
			for(int x=0; x<parts.length; x++){
				String part = parts[x].trim();
				if(part.startsWith("\"") && part.endsWith("\""))
					part = part.substring(1, part.length()-1);
				p.put(columns.getProperty(x+"", x+"").split(":")[0], part);
			}
		}else{
			int loc = 0;
			int x = 0;
			// The loop stops once no delimiter remains after loc; the text after the last
			// delimiter is stored below.
			while(loc<line.length() && line.indexOf(delim, loc)>=0){
				String part = "";
				// With line a,"b,c",d: "a" comes before the first quote and is taken plainly; the
				// quoted field runs to the comma after its closing quote and becomes b,c; "d" has
				// no delimiter after it and is stored below.
				if(line.indexOf(delim, loc)<line.indexOf("\"", loc) || line.indexOf("\"", loc)<0){
					part = line.substring(loc, line.indexOf(delim, loc)).trim();
					loc = line.indexOf(delim, loc) + 1;
				}else{
					int start_loc = loc;
					// Finds the closing quote after the opening one, then the next delimiter after
					// that quote, or the end of the line if none follows.
					loc = line.indexOf("\"",loc+1);
					loc = line.indexOf(delim, loc);
					if(loc<0) loc = line.length();
					part = line.substring(start_loc, loc).trim();
					if(part.startsWith("\"") && part.endsWith("\""))
						part = part.substring(1, part.length()-1);
					loc++;
				}
				p.put(columns.getProperty(x+"", x+"").split(":")[0], part);
				x++;
			}
			if(loc<line.length()){
				String part = line.substring(loc).trim();
				if(part.startsWith("\"") && part.endsWith("\""))
					part = part.substring(1, part.length()-1);
				p.put(columns.getProperty(x+"", x+"").split(":")[0], part);
			}
		}
    }
}
