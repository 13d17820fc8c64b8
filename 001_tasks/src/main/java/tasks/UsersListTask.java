/*
 * Builds a list of usernames for a user connection group and runs a chosen task once for each of
 * them. Names come from all users or from the listed find groups. They are then narrowed by
 * exclude groups, by find and exclude wildcard filters, and optionally by the URL of each user's
 * home VFS folders. For each remaining user that loads, info's user and user_info are set to that
 * user, and the matching task is started through parentObj.doTasks with that user's matched folder
 * items. The caller's user entries are put back afterwards, and errors are stored in error and
 * logged rather than thrown.
 */
package tasks;

import com.crushftp.client.Common;

import crushftp.handlers.UserTools;
import crushftp.server.VFS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UsersListTask extends Task{

	public UsersListTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}
	public void run(){
		try{
			// Incoming items pass through unchanged; per-user items go only to the called task.
			newItems = items;
			
			Vector users = new Vector();
			Vector allowedGroupUsernames = new Vector();
			Vector excludeGroupUsernames = new Vector();
			
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
			if(items.size()>0){
				fake_item = (Properties)items.elementAt(0);
			}
			String findGroups = replace_vars_line(prefs.getProperty("findGroups", "").trim(), fake_item, info);
			String findUserFilters = replace_vars_line(prefs.getProperty("findUserFilters", "").trim(), fake_item, info);
			String excludeGroups = replace_vars_line(prefs.getProperty("excludeGroups", "").trim(), fake_item, info);
			String excludeUserFilters = replace_vars_line(prefs.getProperty("excludeUserFilters", "").trim(), fake_item, info);
			
			String includeVFSURL = replace_vars_line(prefs.getProperty("includeVFSURL", "").trim(), fake_item, info);
			
			String userConnectionGroup = replace_vars_line(prefs.getProperty("userConnectionGroup", "").trim(), fake_item, info);
			
			// An empty or * find group loads every user of the connection group; otherwise only
			// members of the named comma-separated groups are loaded, with duplicates dropped as
			// they are copied.
			if(findGroups.equals("") || findGroups.equals("*")){
				UserTools.refreshUserList(userConnectionGroup, users);
			}else{
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String[] groups2 = findGroups.split(",");
				for(int xx=0; xx<groups2.length; xx++){
					Vector v = (Vector)groups.get(groups2[xx].trim());
					if(v!=null){
						allowedGroupUsernames.addAll(v);
						msg("Adding find group users:"+groups2[xx].trim());
					}
				}
				for(int x=0; x<allowedGroupUsernames.size(); x++){
					String s = allowedGroupUsernames.elementAt(x).toString();
					if(users.indexOf(s)<0){
						users.addElement(s);
						msg("Adding user:"+s);
					}
				}
			}
			msg("Loaded user list:"+users.size());
			
			
			// Each exclude group's member vector is kept whole, so the loop below tests each user
			// against every group in turn.
			if(!excludeGroups.equals("") && !excludeGroups.equals("*")){
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String[] groups2 = excludeGroups.split(",");
				for(int xx=0; xx<groups2.length; xx++){
					Vector v = (Vector)groups.get(groups2[xx].trim());
					if(v!=null){
						excludeGroupUsernames.addElement(v);
						msg("Adding exclude group users:"+groups2[xx].trim());
					}
				}
				for(int x=0; x<users.size(); x++){
					String s = users.elementAt(x).toString();
					for(int xx=0; xx<excludeGroupUsernames.size(); xx++){
						Vector exclude_users = (Vector)excludeGroupUsernames.get(xx);
						if(exclude_users.indexOf(s)>=0){
							// Loops until no copy remains, then steps back so the user that
							// slides into slot x is checked too.
							while(users.removeElement(s)){
								msg("Removing user:"+s);
							}
							x--;
							break;
						}
					}
				}
			}
			
			
			msg("Loaded user list:"+users.size());
			
			Vector filteredUsers = new Vector();
			
			// A user is kept if any comma-separated find filter matches it under Common.do_search;
			// the indexOf check stops a user matched by two filters from being added twice.
			for(int x=0; x<users.size(); x++){
				String s = users.elementAt(x).toString();
				String[] filters = findUserFilters.split(",");
				for(int xx=0; xx<filters.length; xx++){
					if(filteredUsers.indexOf(s)<0 && Common.do_search(filters[xx].trim(), s, false, 0)){
						filteredUsers.addElement(s);
						msg("Adding user:"+s);
					}
				}
			}
			// Walks backwards so removeElementAt(x) only shifts entries already checked; the first
			// exclude filter that matches removes the user.
			for(int x=filteredUsers.size()-1; x>=0; x--){
				String s = filteredUsers.elementAt(x).toString();
				String[] filters = excludeUserFilters.split(",");
				for(int xx=0; xx<filters.length; xx++){
					if(Common.do_search(filters[xx].trim(), s, false, 0)){
						filteredUsers.removeElementAt(x);
						msg("Removing user:"+s);
						break;
					}
				}
			}
			
			// Maps each username to a Vector of the vItems entries whose URL matched, later handed
			// to the called task as its items.
			Properties filter_lookup = new Properties();
			Vector filteredUsers2 = new Vector();
			// URL filters are split on ";" rather than ",". Only the first vItems entry of each
			// home folder is tested; a user is added once, with every folder that matches.
			if(!includeVFSURL.equals("") && !includeVFSURL.equals("*")){
				String[] filters = includeVFSURL.split(";");
				// Because users are visited from last to first, filteredUsers2 holds them
				// reversed: [a, b, c] all matching gives [c, b, a]. A URL matched by two filters
				// adds its item to the lookup twice.
				for(int x=filteredUsers.size()-1; x>=0; x--){
					String s = filteredUsers.elementAt(x).toString();
					VFS uVFS = UserTools.ut.getVFS(userConnectionGroup, s);
					for(int y=0; y<uVFS.homes.size(); y++){
						Properties virtual = (Properties)uVFS.homes.elementAt(y);
						Enumeration keys = virtual.keys();
						while(keys.hasMoreElements()){
							String key = keys.nextElement().toString();
							if( virtual.get(key) instanceof Properties){
								Properties dir_item = (Properties)virtual.get(key);
								if(dir_item.containsKey("vItems")){
									Vector vItems = (Vector)dir_item.get("vItems");
									if(vItems.size()>0){
										dir_item = (Properties)vItems.elementAt(0);
										String vfs_url = dir_item.getProperty("url", "");
										for(int xx=0; xx<filters.length; xx++){
											if(Common.do_search(filters[xx].trim(), vfs_url, false, 0)){
												if(filteredUsers2.indexOf(s)<0)
													filteredUsers2.addElement(s);
												Vector v = (Vector)filter_lookup.get(s);
												if(v==null){
													v = new Vector();
												}
												v.addElement(dir_item);
												filter_lookup.put(s, v);
												msg("Adding user:"+s);
											}
										}
									}
								}
							}
						}
					}
				}
				// Without a URL filter, filteredUsers stays as it was and filter_lookup stays
				// empty, so each called task gets an empty item list.
				filteredUsers = filteredUsers2;
			}
			
			msg("Loaded user list:"+filteredUsers.size());
			
			// The caller's user and user_info are saved so the finally block can restore them
			// after each user has been swapped in.
			Properties originalUser = (Properties)info.get("user");
			Properties originalUserInfo = (Properties)info.remove("user_info");
			try{
				Vector tasks2 = tasks_2;
				for(int x=0; x<filteredUsers.size(); x++){
					String s = filteredUsers.elementAt(x).toString();
					// Users that fail to load (null) are skipped.
					Properties user = UserTools.ut.getUser(userConnectionGroup, s, true, false);
					if(user!=null){
						msg("Running task for user:"+s);
						info.put("user", user);
						info.put("user_info", user);
						for(int xx=0; xx<tasks2.size(); xx++){
							Properties pp = (Properties)tasks2.elementAt(xx);
							// Only the first task whose name matches taskToCall, or whose
							// connectionID matches jump_task_id or taskToCall, case-insensitively,
							// is run for this user.
							if(pp.getProperty("name","").equalsIgnoreCase(prefs.getProperty("taskToCall", "")) ||
									pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", "")) ||
									pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("taskToCall", ""))){
								// A single success connection pointing at that task's connectionID
								// starts the run.
								Vector connections = new Vector();
								Properties p = new Properties();
								p.put("type", "success");
								p.put("hasBreakPoint", "false");
								p.put("connectionID", pp.getProperty("connectionID"));
								connections.addElement(p);
								
								Vector threads2 = new Vector();
								Vector tempItems = (Vector)filter_lookup.get(s);
								if(tempItems==null){
									tempItems = new Vector();
								}
								Vector pending_connections = new Vector();
								// doTasks is called twice, first with the flag false and then with
								// true, sharing the same threads2 and pending_connections vectors.
								parentObj.doTasks(connections, tasks2, tracker, tempItems, info, threads2, d, false, pending_connections, 1, pools);
								parentObj.doTasks(connections, tasks2, tracker, tempItems, info, threads2, d, true, pending_connections, 1, pools);
								
								// jumpCount in info is lowered by one after each call, counting
								// from 0 when absent.
								info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
								break;
							}
						}
					}
				}
			}finally{
				// Only entries that existed before are restored; when none did, the last user
				// processed remains in info.
				if(originalUser!=null){
					info.put("user", originalUser);
				}
				if(originalUserInfo!=null){
					info.put("user_info", originalUserInfo);
				}
			}
		
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
	
	
	
}
