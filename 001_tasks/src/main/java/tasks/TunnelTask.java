/*
 * Starts or stops a named tunnel from a remote server, keeping the live tunnel object in the
 * shared info map under its name so a later run can find and stop it. Input items pass through
 * unchanged; the first one only supplies values for expanding the name and login settings.
 * Starting logs in with a client, fetches the tunnel settings, and runs them as a Tunnel2 or a
 * StreamController by tunnel_version. A background thread running doTunnelWait then stops the
 * tunnel, logs out and removes the entry once the task or tunnel ends, while run itself returns at
 * once.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.tunnel2.Tunnel2;
import com.crushftp.tunnel3.StreamController;
import com.crushtunnel.gui.GUI;

import java.util.Properties;
import java.util.Vector;

public class TunnelTask extends Task
{



	public TunnelTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs,items,info,threads);
	}
	public void run()
	{
		Properties fake_item = null;
		try
		{
			// With no items, a placeholder carrying destUrl makes elementAt(0) work; it is removed
			// at the end.
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", prefs.getProperty("destUrl"));
				items.addElement(fake_item);
			}
			newItems.addAll(items);
			Start.checkStatus(tracker,this);
			Properties item = (Properties)items.elementAt(0);
			lastItem = item;
			Start.checkStatus(tracker,this);
			Start.checkStatus(tracker,this);
			log(true,"Connecting to destUrl:"+prefs.getProperty("destUrl"),null);
			final String tunnel_name = replace_vars_line(prefs.getProperty("tunnel_name",""), (Properties)items.elementAt(0),info);
			// STOP removes the named entry from info and stops it if active; a name that is absent
			// or holds another type is left alone.
			if(prefs.getProperty("tunnel_action","").equalsIgnoreCase("STOP"))
			{
				msg("Finding prior tunnel:"+tunnel_name);
				if( info.get(tunnel_name) instanceof Tunnel2 )
				{
					Tunnel2 t = (Tunnel2)info.remove(tunnel_name);
					if( t!=null )
					{
						msg("Stopping prior tunnel:"+tunnel_name);
						if( t.isActive() )
							t.stopThisTunnel();
					}
				}
				else if( info.get(tunnel_name) instanceof StreamController )
				{
					StreamController sc = (StreamController)info.remove(tunnel_name);
					if( sc!=null )
					{
						msg("Stopping prior tunnel:"+tunnel_name);
						if( sc.isActive() )
							sc.startStopTunnel(false);
					}
				}
			}
			else
			{
				// A name already in info starts nothing new, whether or not that tunnel is still
				// active.
				if( info.containsKey(tunnel_name) )
				{
					// An existing tunnel may be either a Tunnel2 or a tunnel3 StreamController
					Object existing = info.get(tunnel_name);
					boolean active = existing instanceof Tunnel2 ? ((Tunnel2)existing).isActive() : existing instanceof StreamController && ((StreamController)existing).isActive();
					msg("Tunnel '" + tunnel_name + " already exists: active=" + active );
				}
				else
				{
					String password = prefs.getProperty("password","");
					if(!password.trim().equals(""))
						password = Common.encryptDecrypt(password,false);
					password = replace_vars_line(password,(Properties)items.elementAt(0),info);
					String username = replace_vars_line(prefs.getProperty("username",""),(Properties)items.elementAt(0),info);
					String dest_url = replace_vars_line(prefs.getProperty("destUrl"),(Properties)items.elementAt(0),info);
					GenericClient c = Common.getClient(dest_url, "QualaLor7", clientLogIn);
					VRL vrl = new VRL(dest_url);
					setClientConfig(prefs, c, vrl);
					// An S3 client logs in with the parent folder of the url path as its start
					// path; others log in with an empty one.
					if( c instanceof S3CrushClient )
					{
						c.login(username,password,Common.all_but_last(vrl.getPath()));
					}
					else
					{
						c.login(username,password,"");
					}
					msg("Starting tunnel:"+tunnel_name);
					Tunnel2 t = new Tunnel2(dest_url,username,password,false);
					t.setAuth(c.getConfig("crushAuth", ""));
					Properties serverTunnel = t.getTunnelItem(tunnel_name);
					if(serverTunnel!=null && serverTunnel.size()>0 )
					{
						StreamController sc = null;
						if( serverTunnel.getProperty("tunnel_version", "tunnel2").equalsIgnoreCase("tunnel3") )
						{
							// For tunnel3, the Tunnel2 only reads the settings and is marked
							// inactive, so doTunnelWait watches the StreamController instead.
							t.setActive(false);
							sc = new StreamController(dest_url,username,password,null);
							sc.setTunnel( serverTunnel );
							sc.setAuth(c.getConfig("crushAuth", ""));
							sc.startThreads();
							info.put(tunnel_name,sc);
							msg("Tunnel3 started:"+tunnel_name);
						}
						else
						{
							t.setTunnel( serverTunnel );
							t.startThreads();
							info.put(tunnel_name,t);
							msg("Tunnel2 started:"+tunnel_name);
						}
						
						// Wait until task is stopped or tunnel task is complete
						final Tunnel2 t2 = t;
						final StreamController sc2 = sc;
						final GenericClient c2 = c;
						new Thread(new Runnable(){public void run(){
							doTunnelWait(t2, sc2, tunnel_name, c2);
						}}).start();
					}else
					{
						throw new Exception("Tunnel '" + tunnel_name + "' not found!");
					}
				}
			}
		}
		catch(Exception e)
		{
			error = e;
			msg(e);
			log(false,e.toString(),null);
			if(newItems.indexOf(lastItem)<0)
			{
				newItems.addElement(lastItem);
			}
		}
		if(fake_item!=null){
			newItems.remove(fake_item);
		}
	}
	
	public void doTunnelWait(Tunnel2 t, StreamController sc, String tunnel_name, GenericClient c){
		try{Thread.sleep(10000);}catch(InterruptedException e){}
		// Loops while the tracker is still listed in running_tasks, either tunnel is active, and
		// the lower-cased status is found within the text active,running,paused.
		while( ((Vector)Common.System2.get("running_tasks")).indexOf(tracker)>=0 && ( t.isActive() || ( sc!=null && sc.isActive() ) ) && "active,running,paused".indexOf(tracker.getProperty("status").toLowerCase())>=0 )
		{
			try{
				Thread.sleep(1000);
				if( t.isActive() )
				{
					msg("(Tunnel is Active: Out=" + t.getSends() + ", In=" + t.getGets() + ")");
				}
				else if( sc.isActive() )
				{
					msg(Common.replace_str(GUI.getInfoLines(sc), "<br>", "\r\n"));
				}
			}catch(Exception e2){}
		}
		msg("Stopping tunnel:"+tunnel_name + ": active=" + (t.isActive()||(sc!=null&&sc.isActive())) + " Task status:" + tracker.getProperty("status") );
		// Each shutdown step has its own try, so one failure does not skip the rest.
		try{
			if( t.isActive() )
				t.stopThisTunnel();
		}catch(Exception e2){}
		try{
			if( sc!=null )
				sc.startStopTunnel(false);
		}catch(Exception e2){}
		try
		{
			c.logout();
		}
		catch(Exception e2){}
		info.remove( tunnel_name );
	}
	
}
