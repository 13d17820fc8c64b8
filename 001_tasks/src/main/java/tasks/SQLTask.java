/*
 * Runs a configured SQL statement for each input item whose url passes the source filter, and
 * turns every returned row into a new item placed after the input items. run opens one connection
 * through getConnection and has parameters rewrite the query into a prepared statement with bound
 * values. It then reads each result set and update count the statement yields. With rollback set,
 * all items share one transaction, which is committed at the end or rolled back on error.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLTask extends Task
{
	/**
	 * Loaded drivers, keyed by the driver file list, a colon and the driver class name; the map is
	 * static, so every instance reuses a jar set once it has loaded.
	 */
	static Properties driverCache = new Properties();
	public SQLTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs,items,info, threads);
	}
	public void run()
	{
		Connection conn = null;
		Properties fake_item=null;
		try
		{
			newItems = (Vector)items.clone();
			// With no input items a placeholder lets the query run once; it is added after the
			// copy above and is removed again at the end.
			if(items.size()==0)
			{
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				items.addElement(fake_item);
			}
			conn = getConnection();
			if(prefs.getProperty("rollback", "false").equals("true"))
				conn.setAutoCommit(false);
			for(int x = 0; x < items.size(); x++)
			{
				Start.checkStatus(tracker,this);
				Properties item = (Properties)items.elementAt(x);
				this.lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(replace_vars_line(prefs.getProperty("sourceFilter"), item, info), url, false, 0))
				{
					Start.checkStatus(tracker,this);
					Vector params = new Vector();
					// params receives values in the order of the ? markers, which matches the
					// 1-based indexes bound below.
					String sql = parameters(prefs.getProperty("db_query"), item, params);
					PreparedStatement ps = conn.prepareStatement(sql);
					for(int p = 0; p < params.size(); p++)
						ps.setString(p+1, params.elementAt(p).toString());
					msg("Executing SQL:"+sql+" "+params);
					int count = 0;
					ps.execute();
					
					boolean bad_oracle = false;
					msg("Looping through query results...");
					// At most ten results are read from one execution; a null result set with an
					// update count of -1 means there are no more results and ends the loop.
					for(int loops = 0; loops<10; loops++){
						ResultSet rs = ps.getResultSet();
						if(rs == null){
							count = ps.getUpdateCount();
							if(count>=0){
								msg("Result count:"+count);
								item.put("result_count", ""+count);
							}
						}
						if(rs == null && count<0){
							break;
						}
						if(rs!=null){
							Vector cols = new Vector();
							Vector results = new Vector();
							SimpleDateFormat logDateFormat = new SimpleDateFormat(System.getProperty("crushftp.log_date_format", "MM/dd/yyyy hh:mm:ss aa"), Locale.US);
							while(!rs.isClosed() && rs.next())
							{
								count++;
								Properties p = new Properties();
								p.put("row", ""+count);
								for(int xx=0;xx<rs.getMetaData().getColumnCount();xx++)
								{
									if( results.size()!=0 )
										break;
									String key = rs.getMetaData().getColumnLabel(xx+1);
									String val = null;
									if( rs.getMetaData().getColumnTypeName(xx+1).equalsIgnoreCase("TIMESTAMP") )
									{
										try
										{
											java.sql.Timestamp ts = rs.getTimestamp(xx+1);
											Date d = new Date(ts.getTime());
											val = logDateFormat.format(d);
											p.put(key, val);
										}
										catch(Exception e)
										{
											msg(e);
										}
								    }
									else if( rs.getMetaData().getColumnTypeName(xx+1).equalsIgnoreCase("DOUBLE") )
									{
										try
										{
											double dval = rs.getDouble(xx+1);
											// Whole doubles drop the fraction: 5.0 becomes "5",
											// while 5.5 stays "5.5".
											p.put(key, dval == (long)dval ? ""+(long)dval : ""+dval);
										}
										catch(Exception e)
										{
											msg(e);
										}
									}
									else
									{
										try{
											val = rs.getString(xx+1);
										}catch(Exception e){
											// This phrase sets bad_oracle, which ends the column
											// loop, then the row loop, then the loop over items.
											if((""+e).toUpperCase().indexOf("RESULTSET.NEXT WAS NOT CALLED")>=0){
												bad_oracle = true;
											}else{
												msg(e);
											}
										}
										if(bad_oracle){
											break;
										}
										if(val==null)
											val = "null";
										p.put(key, val);
									}
									if(!bad_oracle){
										// Each column is also stored under its lower-case label;
										// cols stops growing at one label per column, so it holds
										// the first row's labels.
										p.put(key.toLowerCase(), p.getProperty(key,""));
										if(cols.size() < rs.getMetaData().getColumnCount())
											cols.addElement(key);
									}
								}
								if(bad_oracle){
									break;
								}
								// The source item takes each row's values in turn, so it ends with
								// the last row's.
								item.putAll(p);
								if(!p.containsKey("url"))
									p.put("url", "sql://"+count+"/"+p);
								newItems.addElement(p);
								msg("Result:"+p);
							}
							rs.close();
							item.put("sql_columns", cols);
						}
						ps.getMoreResults();
					}
					if(bad_oracle)
						break;
					ps.close();
					log(true,"true",item);
					if(prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
			if(prefs.getProperty("rollback", "false").equals("true"))
				conn.commit();
		}
		catch(Exception e)
		{
			// Errors mentioning fetch out of sequence are not recorded or rolled back; the current
			// item is still passed on below.
			if( (""+e).toUpperCase().indexOf("FETCH OUT OF SEQUENCE")<0 )
			{
				error = e;
				msg(e);
				log(false,e.toString(),null);
				try
				{
					if( conn != null && prefs.getProperty("rollback", "false").equals("true"))
						conn.rollback();
				}
				catch(SQLException ee)
				{
					msg(ee);
					log(false, ee.toString(), null);
				}
			}
			if(newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
		try
		{
			if(conn!=null)
				conn.close();
		}
		catch(Exception e){}
		// This also drops the placeholder if the catch path appended it as lastItem.
		if(fake_item!=null){
			newItems.remove(fake_item);
		}
	}

	/**
	 * The query with each quoted text that holds a variable, and each variable outside quotes, as a
	 * parameter; their expanded values go to params in order.
	 */
	String parameters(String sql, Properties item, Vector params)
	{
		StringBuffer sb = new StringBuffer();
		Matcher m = Pattern.compile("'((?:[^']|'')*)'|\\{[^{}]*\\}").matcher(sql);
		while(m.find())
		{
			// A quoted literal is unescaped before expansion. If expansion changes nothing, the
			// match is copied back unchanged; otherwise the whole match, quotes included, becomes
			// ? and the expanded text is bound. Example: name='{n}' and id={i} expanding to a.txt
			// and 7 gives name=? and id=? with params [a.txt, 7].
			String part = m.group(1) == null ? m.group() : m.group(1).replace("''", "'");
			String val = replace_vars_line(part, item, info);
			if(val.equals(part))
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
			else
			{
				params.addElement(val);
				m.appendReplacement(sb, "?");
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public Connection getConnection() throws Exception
	{
		Connection conn = null;
		// There is no current item here, so a placeholder gives replace_vars_line one to expand
		// against.
		Properties fake_item = new Properties();
		fake_item.put("url", "ftp://127.0.0.1/");
		final String db_url = replace_vars_line(prefs.getProperty("db_url"),fake_item,info);
		try
		{ 
			String db_pass = "";
			db_pass = Common.encryptDecrypt(prefs.getProperty("db_pass"),false);
			db_pass = replace_vars_line(db_pass,fake_item,info);
			final String db_user = replace_vars_line(prefs.getProperty("db_user"),fake_item,info);
			final String db_driver_file = replace_vars_line(prefs.getProperty("db_driver_file"),fake_item,info);
			final String db_driver = replace_vars_line(prefs.getProperty("db_driver"),fake_item,info);
			if(db_driver_file.equals("")){
				Class.forName(db_driver);
				conn = DriverManager.getConnection(db_url,db_user,db_pass);
			}else{
				if(!driverCache.containsKey(db_driver_file+":"+db_driver)){
					// Several driver jars, separated by ;, share one class loader.
					String[] db_drv_files = db_driver_file.split(";");
					final URL[] urls = new URL[db_drv_files.length];
					for(int x=0;x<db_drv_files.length;x++){
						urls[x] = new File_U(db_drv_files[x]).toURI().toURL();
					}
					AccessController.doPrivileged(new PrivilegedAction(){
					    public Object run(){
							try{
								Driver driver = null;
								URLClassLoader cl = new URLClassLoader(urls);
                                driver = (Driver)Class.forName(db_driver, true, cl).newInstance();
                        		driverCache.put(db_driver_file+":"+db_driver, driver);
							}catch(Exception e){
								msg(e);
							}
							return null;
					    }
					});
				}
				Properties props = new Properties();
				props.setProperty("user", db_user);
				props.setProperty("password", db_pass);
				conn = ((Driver)driverCache.get(db_driver_file+":"+db_driver)).connect(db_url, props);
			}
			conn.setAutoCommit(true);
		}
		catch(Exception e)
		{
			// On any failure the error is logged and null is returned.
			msg(e);
		}
		return conn;
	}
}
