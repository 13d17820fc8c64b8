/*
 * Runs a desktop tray client for a file-sharing server. main turns launch arguments into
 * zalranix.* system properties. The constructor then loads prefs.XML from the per-user prefs
 * folder, or asks for server credentials, builds MainFrame, and starts two threads: one builds the
 * tray icon and menu, the other answers the right-click shell extension over a loopback socket.
 * The static prefs Properties is shared by all of these and is written back only through
 * savePrefs. Tray double-clicks, the upload menu item and shell-extension commands all open the
 * frame through showNow.
 */
package com.zalranix;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.SnapshotFile;
import com.crushftp.tunnel2.Tunnel2;
import com.crushtunnel.gui.GUIFrame;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * One instance is made per run, in main; thisObj keeps it reachable from static code, while
 * settings live in static prefs.
 */
public class Daemon {
	/**
	 * Shown in the startup banner and in the About dialog.
	 */
	public static final String version = "1.6.9"; 
	static Daemon thisObj = null;
	/**
	 * Loaded by loadPrefs and persisted by savePrefs; loadPrefs merges into it, so keys missing
	 * from the file keep any values already set here.
	 */
	public static Properties prefs = new Properties();
	/**
	 * Kept empty until checkAuth logs in successfully; checkAuth tests its length to decide
	 * whether a login is needed, and callers holding this buffer see its contents change in place.
	 */
	public StringBuffer crushAuth = new StringBuffer();
	public static MenuItem itemStatus = new MenuItem();
	MainFrame newUploadFrame = null;
	/**
	 * Stays null until setupSysTray succeeds on its own thread; handleShellExtension calls
	 * displayMessage on it.
	 */
	public TrayIcon trayIcon = null;
	
	// Entry point of a program
	public static void main(String args[]) {
		
		// Setting network proxy
		System.setProperty("java.net.useSystemProxies", "true");

		// getting homefolder
		String home_folder = System.getProperty("user.home") + "/"+System.getProperty("zalranix.appname", "ZalraNix")+"/";
		// Every later path lookup reads this property, with "./" as the fallback, so it must be
		// set before the constructor runs.
		System.getProperties().put("zalranix.prefs", home_folder);

		// creating the prefs folder if missing
		if( new SnapshotFile(System.getProperty("zalranix.prefs")).exists() == false){
			new SnapshotFile(System.getProperty("zalranix.prefs")).mkdirs();
		}
		
		// copying jnlp.crush* properties without the "jnlp." prefix
		Enumeration keys = System.getProperties().keys();
		// Copying into the same Properties while enumerating its keys is tolerated by Hashtable's
		// enumeration; for example, jnlp.crushX=1 also becomes crushX=1.
		while(keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if(key.startsWith("jnlp.crush")) {
				System.getProperties().put(key.substring("jnlp.".length()), System.getProperty(key));
			}
		}
		
		// parsing args
		if(args != null && args.length > 0 && args[0].startsWith("appname")){
			// This launch mode hands the arguments to the tunnel GUI's own main and skips the tray
			// client entirely.
			if(args[0].startsWith("appname=CrushTunnel")) {
				GUIFrame.main(args);
				return;
			}
			// For example, after URL-decoding, "appname=Foo:::base_url=X" sets
			// zalranix.appname=Foo and zalranix.base_url=X; the whole argument, including its
			// first entry, is parsed this way.
			String []args2 = Common.url_decode(args[0]).split(":::");
			for(int x = 0; x < args2.length; x++){
				// Each entry splits at its first '='; an entry with no '=' makes substring(0, -1)
				// throw, which ends main.
				String key = args2[x].substring(0, args2[x].indexOf("="));
				String val = args2[x].substring(args2[x].indexOf("=") + 1);
				System.getProperties().put("zalranix." + key, val);
			}
			// The arguments have now been consumed as properties.
			args = new String[]{};
		}
		
		try{
			Thread.sleep(1000);
		}
		catch(Exception e){}
		
		// The constructor blocks here on the first-run login prompt, if one is shown.
		new Daemon();
		
		System.out.println("********************************************************************");
		System.out.println(System.getProperty("zalranix.appname", "ZalraNix") + " " + version + " started.");
		System.out.println("********************************************************************");
		msg("********************************************************************");
		msg(System.getProperty("zalranix.appname", "ZalraNix") + " " + version + " started.");
		msg("********************************************************************");
		try{
			// main then returns, but the JVM keeps running because the shell-extension thread
			// loops forever and Swing threads are alive.
			Thread.sleep(5000);
		}
		catch(Exception e){}
	}
	
	// daemon constructor
	public Daemon(){
		// Settings must be loaded before the frame is built, and the frame must exist before
		// either thread starts, since both threads read prefs and the shell-extension thread reads
		// newUploadFrame.tabbedPane.
		thisObj = this;
		doLoad();
		
		newUploadFrame = new MainFrame();
		newUploadFrame.initialize();
		
		// The tray runs on its own thread so that an icon download from the server does not hold
		// up startup.
		new Thread(new Runnable(){
			public void run(){
				setupSysTray();
			}
		}).start();
		
		// Blocks forever in handleShellExtension's accept loop, so it must stay off the
		// constructor thread.
		new Thread(new Runnable(){
			public void run(){
				handleShellExtension();
			}
		}).start();
	}

	// allows us to ask username and password from user
	private static void askConnectionParametersFromUser() {
		
		// initializing login form
		LoginForm.initilizeLoginForm();
		
		// waiting until LoginForm is hidden
		try
		{
			// The form is shown later through invokeLater; this pause lets it become visible
			// first, or the loop below could see it hidden and return before the user types
			// anything.
			Thread.sleep(1000);
			
		    // The Connect handler hides the frame only after the credentials pass its check;
		    // closing the window exits the program (EXIT_ON_CLOSE), so this loop ends only on
		    // accepted input.
		    while (true == LoginForm.frame.isVisible())
		    {
		    	Thread.sleep(1000);
		    }
		} 
		catch (InterruptedException e) {}

		// if we have a catched parameters - seting them to system props
		System.setProperty("zalranix.user_name", LoginForm.user_name);
		try{
			// Stored in encrypted form (flag true); checkAuth reverses this with flag false before
			// logging in.
			System.setProperty("zalranix.user_pass", Common.encryptDecrypt(LoginForm.user_pass, true));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// method to load config
	public void doLoad(){
		try{
			// Two paths follow: an existing file is loaded and repaired, while a missing file
			// leads to a prompt and a fresh file.
			boolean isXMLConfigFileExists = new SnapshotFile(System.getProperty("zalranix.prefs", "./")+"prefs.XML").exists();
			
			// prefs.XML file exists
			if(isXMLConfigFileExists == true) {
				// loading xml config file
				loadPrefs();
			
				// checking connection parameters
				boolean propertiesCorrect = true;
				// loadPrefs already exits when a18rUrl is empty, so in practice this prompt
				// appears when the username or password is blank.
				if (prefs.getProperty("a18rUrl", "").equals("") || 
						prefs.getProperty("a18rUsername", "").equals("") || 
						prefs.getProperty("a18rPassword", "").equals("")) {
					
					propertiesCorrect = false;
					
					// ask username and password from user
					askConnectionParametersFromUser();
					
					String a18rUrlString = null;
					
					// A URL passed in at launch takes priority over the one saved in the file.
					if (System.getProperty("zalranix.base_url") != null){
						a18rUrlString = System.getProperty("zalranix.base_url");
					}
					else{
						a18rUrlString = prefs.getProperty("a18rUrl");
					}
					
					prefs.put("a18rUrl", a18rUrlString);
					prefs.put("a18rUsername", System.getProperty("zalranix.user_name"));
					prefs.put("a18rPassword", System.getProperty("zalranix.user_pass"));
				}
				
				// checking prefs version parameters
				if (prefs.getProperty("prefs_version", "").equals("") || 
						prefs.getProperty("allowTunnel", "").equals("") || 
						prefs.getProperty("send_compressed", "").equals("") || 
						prefs.getProperty("clientid", "").equals("")) {
					
					// If any one of the four keys is blank, all three flags are reset to their
					// defaults; clientid alone keeps an existing value.
					propertiesCorrect = false;
					
					// filling in default values
					prefs.put("prefs_version", "2");
					prefs.put("allowTunnel", "false");
					prefs.put("send_compressed", "false");
					// A client id is generated only when the key is absent, so it stays stable
					// across saves.
					prefs.put("clientid", prefs.getProperty("clientid", Common.makeBoundary(4)));
				}
				
				// saving properties if anything was missing
				if (propertiesCorrect == false) {
					// The file is rewritten only when something was filled in, so a complete file
					// is not touched on each start.
					savePrefs(prefs);
				}
			}
			// if xml config file does not exists
			else {
				// ask username and password from user
				askConnectionParametersFromUser();
				
				// On first run, zalranix.base_url must come from the launch arguments; loadPrefs
				// is never called on this path, so nothing checks it for emptiness here.
				prefs.put("a18rUrl", System.getProperty("zalranix.base_url"));
				prefs.put("a18rUsername", System.getProperty("zalranix.user_name"));
				prefs.put("a18rPassword", System.getProperty("zalranix.user_pass"));
				prefs.put("prefs_version", "2");
				prefs.put("allowTunnel", "false");
				prefs.put("send_compressed", "false");
				prefs.put("clientid", prefs.getProperty("clientid", Common.makeBoundary(4)));
				
				// save user's input
				savePrefs(prefs);
			}
			
			
			// Defaults to 64 when unset; a non-numeric value throws, and the catch then skips the
			// DLL and batch-file steps below.
			Tunnel2.setMaxRam(Integer.parseInt(prefs.getProperty("tunnel_ram_cache", "64")));
			
			// exporting and modifying dll right-click extension script
			int bit = 32;
			// This environment variable exists only on 64-bit Windows, which picks the ShellExt.64
			// resource instead of ShellExt.32.
			if (System.getenv("ProgramFiles(X86)")!=null){
				bit = 64;
			}
			
			// The DLL is extracted only once; an existing ShellExt.dll is kept even if it was
			// built for the other bitness.
			if (new File(System.getProperty("zalranix.prefs", "./")+"ShellExt.dll").exists() == false) {
				Common.writeFileFromJar_plain("/resources/ShellExt."+bit, System.getProperty("zalranix.prefs", "./"), false);
				new File(System.getProperty("zalranix.prefs", "./")+"ShellExt."+bit).renameTo(new File(System.getProperty("zalranix.prefs", "./")+"ShellExt.dll"));
			}
			
			// The batch files are rewritten on every start so that they hold the current canonical
			// path of the DLL.
			String s = "regsvr32.exe \""+new File(System.getProperty("zalranix.prefs", "./")+"ShellExt.dll").getCanonicalPath()+"\"\r\n";
			RandomAccessFile raf = new RandomAccessFile(System.getProperty("zalranix.prefs", "./")+"RightClickShellInstaller.bat", "rw");
			// Truncating first keeps no leftover bytes when the new command is shorter than the
			// old file contents.
			raf.setLength(0);
			raf.write(s.getBytes());
			raf.close();
			
			s = "regsvr32.exe /u \""+new File(System.getProperty("zalranix.prefs", "./")+"ShellExt.dll").getCanonicalPath()+"\"\r\n";
			raf = new RandomAccessFile(System.getProperty("zalranix.prefs", "./")+"RightClickShellUnInstaller.bat", "rw");
			raf.setLength(0);
			raf.write(s.getBytes());
			raf.close();
		}
		catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error:" + e.getMessage());
		}
	}
	
	
	// checking authentication credentials
	public void checkAuth() throws Exception {
		// This does nothing once a token is held; clear crushAuth to force a fresh login.
		if(crushAuth.length() == 0){
			GenericClient c = null;
			try{
				// The stored password is decrypted with flag false, pairing with the encryption
				// done when it was saved.
				c = Common.getClient(prefs.getProperty("a18rUrl"), "", null);
				c.login(prefs.getProperty("a18rUsername"), Common.encryptDecrypt(prefs.getProperty("a18rPassword"), false), prefs.getProperty("clientid") );
				c.close();
				crushAuth.setLength(0);
				// The token is read from the client's config after close and replaces any previous
				// contents.
				crushAuth.append(c.getConfig("crushAuth"));
			}
			catch(Exception e){
				// On failure, close the client connection.
				if(c != null){
					c.close();
				}
				e.printStackTrace();
				// Errors are printed and not rethrown; the buffer is cleared only when the
				// exception text contains "failure".
				if((e + "").indexOf("failure") >= 0){
					crushAuth.setLength(0);
				}
			}
		}
	}

	// prints message to the console
	public static void msg(String s){
		// Each line is prefixed with the current date and time, for example "<date>:started."
		System.out.println((new Date()) + ":" + s);
	}

	/**
	 * Writes the thread name and exception first, then one "class.method:line" entry for each
	 * stack frame.
	 */
	public static void msg(Exception e){
		StackTraceElement[] ste = e.getStackTrace();
		msg(Thread.currentThread().getName() + ":" + e.toString());
		for(int x = 0; x < ste.length; x++){
			msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber());
		}
	}
	
	// adds some info to log
	public synchronized void append_log(String s){
		RandomAccessFile logFile = null;
		try{
			// Opened in rw mode and positioned at the end, so each call appends one
			// CRLF-terminated UTF-8 line; the method is synchronized so concurrent appends and
			// rotation do not interleave.
			logFile = new RandomAccessFile(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + ".log", "rw");
			logFile.seek(logFile.length());
			logFile.write((s + "\r\n").getBytes("UTF8"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(logFile != null){
				try{
					logFile.close();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		File f = new File(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + ".log");
		// Rotation is triggered after the write once the file exceeds max_log_size megabytes; the
		// default 10 means more than 10 * 1048576 = 10485760 bytes.
		if(f.length() > (1024 * 1024) * Long.parseLong(prefs.getProperty("max_log_size", "10")) ){
			int maxCount = Integer.parseInt(prefs.getProperty("max_log_count", "10"));
			// Drops any numbered logs at or above the kept count, up to _99; with the default
			// count of 10, files _10 to _99 are deleted.
			for(int x = maxCount; x < 100; x++){
				new File(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + "_" + x + ".log").delete();
			}
			// Shifts from the highest index down so nothing is overwritten; with a count of 10, _8
			// becomes _9, then _7 becomes _8, and so on until _0 becomes _1.
			for(int x = maxCount - 1; x > 0; x--){
				new File(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + "_" + (x - 1) + ".log").renameTo(new File(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + "_" + x + ".log"));
			}
			// The live log becomes _0, and the next append creates a new empty file.
			f.renameTo(new File(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + "_0.log"));
		}
	}
	
	// handles tray menu actions
	public void menuItemSelected(String action)
	{
		// Actions arrive from addMenuItem's listeners, on the AWT event thread.
		if (action.equals("exit")){
			System.exit(0);
		}
		else if(action.equals("about")) {
			JOptionPane.showMessageDialog(null, System.getProperty("zalranix.appname", "ZalraNix") + " Version : " + version + "\r\n" + "URL:" + prefs.getProperty("a18rUrl") + "\r\n" + "Username:" + prefs.getProperty("a18rUsername"));
		} else if (action.equals("upload")) {
			// Queued on the event thread because showNow changes Swing components.
			EventQueue.invokeLater(new Runnable(){
				public void run(){
					showNow();
				}
			});
		}
		else if(action.equals("status")) {
			// nothing
		}
		else if(action.equals("installautostart")) {
			int returnVal = -1;
			File src = null;
			
			// Java Web Start supplies the launch file's path in this property; without it, the
			// user is asked to locate the .jnlp file by hand.
			if (System.getProperty("jnlpx.origFilenameArg")!=null){
				src = new File(System.getProperty("jnlpx.origFilenameArg"));
			}
			else{
				// The prefs folder sits under user.home, so "../Downloads/" starts the chooser in
				// the user's Downloads folder.
				final JFileChooser fc = new JFileChooser(new File(System.getProperty("zalranix.prefs", "./") + "../Downloads/"));
				fc.setDialogTitle("Please choose your original "+System.getProperty("zalranix.appname", "ZalraNix")+".jnlp file.");
				returnVal = fc.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					src = fc.getSelectedFile();
				}
			}
			if (src!=null){
				File dst = new File(System.getenv("APPDATA"));
				
				System.out.println(dst);
				
				try{
					System.out.println(dst.getCanonicalPath() + "/Microsoft/Windows/Start Menu/Programs/Startup/" + System.getProperty("zalranix.appname", "ZalraNix") + ".jnlp");
				
					// Copying the launch file into the per-user Startup folder makes Windows run
					// it at login.
					dst = new File(dst.getCanonicalPath() + "/Microsoft/Windows/Start Menu/Programs/Startup/" + System.getProperty("zalranix.appname", "ZalraNix") + ".jnlp");
					Common.copy(src.getPath(), dst.getPath(), true);
					JOptionPane.showMessageDialog(null, System.getProperty("zalranix.appname", "ZalraNix") + " is configured to start at login now.");
				}
				catch(Exception ee){
					ee.printStackTrace();
					JOptionPane.showMessageDialog(null, "Install failed:" + ee.toString());
				}
			}
		} else if(action.equals("removeautostart")) {
			File dst = null;
			// prefs/.. is the user's home folder; the newer Roaming Startup path is used when it
			// exists, otherwise the older Start Menu layout.
			if(new File(System.getProperty("zalranix.prefs", "./") + "../AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup/").exists()) {
				dst = new File(System.getProperty("zalranix.prefs", "./") + "../AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup/" + System.getProperty("zalranix.appname", "ZalraNix") + ".jnlp");
			}
			else {
				dst = new File(System.getProperty("zalranix.prefs", "./") + "../Start Menu/Programs/Startup/" + System.getProperty("zalranix.appname", "ZalraNix") + ".jnlp");
			}
			// A failed delete, including when no shortcut exists, is reported as not having been
			// configured.
			if(dst.delete()) {
				JOptionPane.showMessageDialog(null, System.getProperty("zalranix.appname", "ZalraNix") + " is not configured to start at login now.");
			}
			else {
				JOptionPane.showMessageDialog(null, System.getProperty("zalranix.appname", "ZalraNix") + " was not configured to start at login.");
			}
		}
		else{
			JOptionPane.showMessageDialog(null, action);
		}
		
	}
	
	// dynamically creating menu items in popup context menu of tray-icon
	public MenuItem addMenuItem(PopupMenu popup, String label, final String action) {
		MenuItem mi = new MenuItem(label);
		// Each item is inserted at index 0, so the last one added ends up at the top. setupSysTray
		// adds Exit, About, New Email, Install and Remove in that order, so the menu reads Remove,
		// Install, New Email, About, Exit from the top.
		popup.insert(mi, 0);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				menuItemSelected(action);
			}
		});
		return mi;
	}
	
	/**
	 * The icon is taken from the prefs folder if present, otherwise downloaded from the server's
	 * /WebInterface/<appname>/icon.png, otherwise copied from the bundled resource. The menu is
	 * filled even when the icon setup fails, but the icon is then never added to the tray.
	 */
	public void setupSysTray() {
		String ext = "png";
		final File iconFile = new File(System.getProperty("zalranix.prefs", "./") + "icon." + ext);
		
		PopupMenu popup = new PopupMenu();
		
		// setting tray-icon
		try {
			File f = new File(iconFile.getCanonicalPath());
			
			boolean gotOne = false;
			if(f.exists() == false){
				// downloading icon.png from the server
				GenericClient c = null;
				try{
					c = Common.getClient(prefs.getProperty("a18rUrl", ""), "", null);
					InputStream in = c.download("/WebInterface/" + System.getProperty("zalranix.appname", "ZalraNix") + "/icon." + ext, 0, -1, true);
					Common.streamCopier(in, new FileOutputStream(f), false, true, true);
					c.close();
					gotOne = true;
				}
				catch(Exception e){
					if(c != null){
						c.close();
					}
					e.printStackTrace();
				}
			}
			if(f.exists() == false && gotOne == false){
				Common.streamCopier(getClass().getResourceAsStream("/resources/icon.png"), new FileOutputStream(f), false, true, true);
			}
			Common.writeFileFromJar_plain("icon.png", System.getProperty("zalranix.prefs", "./"), false);
			BufferedImage image = ImageIO.read(f);
			if(image != null){
				// The BufferedImage constructor rejects type 0 (TYPE_CUSTOM), so such images are
				// redrawn into ARGB at 20x20.
				BufferedImage resizedImage = new BufferedImage(20, 20, image.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : image.getType());
				Graphics2D g = resizedImage.createGraphics();
				g.drawImage(image, 0, 0, 20, 20, null);
				g.dispose();
				
				trayIcon = new TrayIcon(resizedImage, System.getProperty("zalranix.appname", "ZalraNix"));
			}
			else{
				// ImageIO returns null when no reader accepts the file; the Toolkit image is the
				// fallback in that case.
				trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(f.toURI().toURL()), System.getProperty("zalranix.appname", "ZalraNix"));
			}
			trayIcon.setImageAutoSize(true);
			SystemTray tray = SystemTray.getSystemTray();
			trayIcon.setPopupMenu(popup);
			
			trayIcon.addMouseListener(new MouseListener(){
				public void mouseClicked(MouseEvent e){
					// left button with ctrl, or left button with alt
					if(e.getClickCount() == 2 && (e.getModifiers() == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK) || e.getModifiers() == (InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK))){
						try{
							Desktop.getDesktop().open(new File(System.getProperty("zalranix.prefs", "./")));
						}
						catch(Exception ee){
							ee.printStackTrace();
							JOptionPane.showMessageDialog(null, ee + "");
						}
					}
					else if(e.getClickCount() == 2){
						EventQueue.invokeLater(new Runnable(){
							public void run(){
								showNow();
							}
						});
					}
				}
				public void mouseEntered(MouseEvent e){}
				public void mouseExited(MouseEvent e){}
				public void mousePressed(MouseEvent e){}
				public void mouseReleased(MouseEvent e){}
				
			});
			
			tray.add(trayIcon);
		}
		catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e + "");
		}
		
		// setting popup menu for tray-icon
		try {
			// Only the label differs between platforms; both items trigger the same exit action.
			if (Common.machine_is_windows()){
				addMenuItem(popup, l("Exit"), "exit");
			}
			else {
				addMenuItem(popup, l("Quit"), "exit");
			}
			
			addMenuItem(popup, l("About..."), "about");
			
			addMenuItem(popup, l("New Email..."), "upload");
			// The shortcut items appear only on Windows and only if zalranix.show_install_shortcut
			// is unset or "true".
			if(System.getProperty("zalranix.show_install_shortcut", "true").equals("true") && Common.machine_is_windows()){
				addMenuItem(popup, l("Install Startup Shortcut"), "installautostart");
				addMenuItem(popup, l("Remove Startup Shortcut"), "removeautostart");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e + "");
		}
	}
	
	/**
	 * Looks up zalranix.localization.<key> and falls back to the key itself; for example,
	 * l("Exit") returns "Exit" unless overridden, and %appname% in the result is replaced with the
	 * app name.
	 */
	public static String l(String key){
		String s = System.getProperties().getProperty("zalranix.localization." + key, key);
		s = Common.replace_str(s, "%appname%", System.getProperty("zalranix.appname", "ZalraNix"));
		return s;
	}
	
	/**
	 * Zips the current log into a18r_log.zip, opens a blank mail draft asking for that file, then
	 * opens the prefs folder so the user can attach it. Every failure ends in a dialog, and
	 * nothing is thrown to the caller.
	 */
	public static void doSupportEmail() throws Exception {
		try{
			Vector zipFiles = new Vector();
			Properties item = new Properties();
			
			item.put("url", new File(new File(System.getProperty("zalranix.prefs", "./") + System.getProperty("zalranix.appname", "ZalraNix") + ".log").getCanonicalPath()).toURI().toURL().toExternalForm());
			zipFiles.addElement(item);
			Common.zip(new File(System.getProperty("zalranix.prefs", "./")).getCanonicalPath() + "/", zipFiles, new File(System.getProperty("zalranix.prefs", "./") + "a18r_log.zip").getCanonicalPath());
			Desktop.getDesktop().mail(new URI("mailto:?ignore=false&subject=Sync%20Logs&body=Please%20attach%20a18r_log.zip%20file."));
			Desktop.getDesktop().open(new File(System.getProperty("zalranix.prefs", "./")));
		}
		catch(Exception ee){
			JOptionPane.showMessageDialog(null, "Email request failed:" + ee.toString());
		}
	}
	
	/**
	 * Writes prefs.XML.new first, then rotates the live file to .old and renames .new into place.
	 * If that rename fails, .old is kept as prefs.XML.save. A clientid is added if missing. Being
	 * static synchronized, it cannot overlap loadPrefs.
	 */
	public static synchronized void savePrefs(Properties p) throws IOException{
		if( !p.containsKey("clientid") )
		{
			p.put("clientid", Common.makeBoundary(4));
		}
		Common.writeXMLObject(System.getProperty("zalranix.prefs", "./") + "prefs.XML.new", p, "ZalraNix");
		new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML.old").delete();
		new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML").renameTo(new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML.old"));
		if(new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML.new").renameTo(new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML"))){
			new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML.old").delete();
		}
		else{
			new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML.old").renameTo(new File(System.getProperty("zalranix.prefs", "./") + "prefs.XML.save"));
		}
	}
	
	/**
	 * Merges the file into the shared prefs instead of replacing it. Because the program exits
	 * with status 1 when a18rUrl is empty afterwards, every caller that returns from here has a
	 * server URL.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void loadPrefs() throws IOException{
		if(new SnapshotFile(System.getProperty("zalranix.prefs", "./") + "prefs.XML").exists()){
			prefs.putAll( (Properties)Common.readXMLObject(System.getProperty("zalranix.prefs", "./") + "prefs.XML") );
		}
		
		if( prefs.getProperty("a18rUrl", "").equals("") )
		{
			JOptionPane.showMessageDialog(null, "Error: prefs.xml is invalid since it does not contain a configuration pointing to the server.\r\n" + "Please re-install.");
			System.exit(1);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------//
	
	/**
	 * LoginForm is Swing form, that allows to enter
	 * username and password from user
	 * 
	 * */
	@SuppressWarnings("serial")
	private static class LoginForm {
		
		// main frame
		public static JFrame frame;
		
		// main text-area for user to enter login details
		private static JTextField userText;
		/**
		 * These fields are static and shared between the form and askConnectionParametersFromUser,
		 * which reads user_name and user_pass once the frame is hidden.
		 */
		private static JPasswordField passwordText;
		
		// storing user input username and password
		public static String user_name;
		/**
		 * Holds the plain text as typed; askConnectionParametersFromUser encrypts it before
		 * storing it.
		 */
		public static String user_pass;
		/**
		 * Holds the text of the last login exception so the rejection dialog can show it; it is
		 * reset at each Connect click.
		 */
		public static String lastError = "";
		
		// initializing login form
		public static void initilizeLoginForm(){
			
			// Built on the calling thread and shown later on the event thread; the caller polls
			// isVisible to know when input has been accepted.
			frame = new JFrame("Server Configuration");
	        frame.setSize(300, 180);
			frame.setLocationRelativeTo(null);  // centers the window
	        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	        placeComponents(frame);
	        
	        EventQueue.invokeLater(new Runnable(){
				public void run(){
					frame.setVisible(true);
		        	frame.toFront();
		        	frame.setAlwaysOnTop(true);
				}
			});
		}
		
		/**
		 * Uses a null layout, so each component is placed by its absolute bounds inside the
		 * 300x180 frame.
		 */
		private static void placeComponents(JFrame frame) {

	         frame.setLayout(null);
	         
	         JLabel userLabel = new JLabel("User:");
	         userLabel.setBounds(10, 20, 80, 25);
	         frame.add(userLabel);
	         
	         userText = new JTextField(20);
	         userText.setBounds(100, 20, 160, 25);
	         frame.add(userText);		
	         
	         
	         
	         JLabel passwordLabel = new JLabel("Password:");
	         passwordLabel.setBounds(10, 50, 80, 25);
	         frame.add(passwordLabel);
	       
	         passwordText = new JPasswordField(20);
	         passwordText.setBounds(100, 50, 160, 25);
	         frame.add(passwordText);
	         
	         JButton loginButton = new JButton("Connect");
	         loginButton.setBounds(100, 90, 80, 25);
	         frame.add(loginButton);

	         frame.setResizable(false);
	         
	         // adding listener on "Connect" button
	         loginButton.addActionListener(new ActionListener()
				{
				@Override
				public void actionPerformed(ActionEvent e)
					{
						lastError = "";
						
						// obtaining user's input Username and Password
					    try
					    {
					    	user_name = userText.getText();
					    	user_pass = new String(passwordText.getPassword());
					    }
						catch (NullPointerException npe)
						{
							System.out.println("NPE were happened during read the parameter from user");
						}
							
						// checking username not to be empty
						if ("".equals(user_name))
						{
							JOptionPane.showMessageDialog(null, "You have to enter a username.");
						    return;
						}
						
						// checking password not to be empty
						if ("".equals(user_pass))
						{
							JOptionPane.showMessageDialog(null, "You have to enter a password.");
						    return;
						}
						
						// initializing client id
						String client_id = Common.makeBoundary(4);
						
						// checking getting response from sevrer
						if (checkUserInput(user_name, user_pass, client_id) == false)
						{
							// if response contains password fail string - alerting user about that
							JOptionPane.showMessageDialog(null, "One or more of your entries are incorrect, please check and try again:\r\n" + lastError);
						    return;
						}
						
						// everything is ok, hide current window
						frame.setVisible(false);
					}});
		}

		/**
		 * Tries a login against zalranix.base_url with a fresh client id. It returns false only
		 * when the exception text contains "failure"; a successful login, or any other exception,
		 * returns true, though lastError still records that exception.
		 */
		public static boolean checkUserInput(String userName, String password, String clientId)
		{
			GenericClient c = null;
			try{
				c = Common.getClient(System.getProperty("zalranix.base_url"), "", null);
				c.login(userName, password, clientId);
			}
			catch(Exception e){
				lastError = e + "";
				if((e + "").indexOf("failure") >= 0) {
					return false;
				}
			}
			finally{
				try{c.close();}catch(Exception e){}
			}
			return true;
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------//
	
	public void showNow(){
		

		// setAlwaysOnTop keeps the frame above other windows after it is brought forward.
		newUploadFrame.setVisible(true);
		newUploadFrame.toFront();
		newUploadFrame.setAlwaysOnTop(true);
	}
	
	// serves the Explorer right-click extension over a local socket
	public void handleShellExtension() {
		ServerSocket ss = null;
		while(true) {
			Socket sock = null;
			try {
				String menu_str = "menu;0;ZalraNix{r}{n}";
				
				menu_str += "menu;1;share;Add to Share Basket{r}{n}";
				menu_str += "menu;1;share_show;Add and Show Basket...{r}{n}";
				menu_str += "menu;1;share_upload;Add and Upload{r}{n}";
				menu_str += "menu;1;share_upload_send;Add, Upload and Email{r}{n}";

				menu_str = Common.replace_str(menu_str, "{r}", "\r");
				menu_str = Common.replace_str(menu_str, "{n}", "\n");
				menu_str = Common.replace_str(menu_str, "{appname}", System.getProperty("zalranix.appname", "ZalraNix"));
				if(ss == null) {
					ss = new ServerSocket(59009, 100, InetAddress.getByName("127.0.0.1"));
				}
				sock = ss.accept();
				System.out.println("Socket created.");
				BufferedInputStream bis = new BufferedInputStream(sock.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF8"));
				String data = "";
				String last_command = "";
				// Files are added to whichever tab is selected when the connection is accepted.
				UploadPanel up = (UploadPanel)newUploadFrame.tabbedPane.getSelectedComponent();

				// The protocol is read line by line. A blank line or end of stream ends the
				// request; a menu_request line gets the menu text back and ends it. Any other
				// line's first ';' field is its command; for example,
				// "share_upload;C:\a.txt;C:\b.txt" adds two files and then uploads.
				while((data=br.readLine())!=null) {
					System.out.println(data);
					if(data.trim().length() == 0) {
						break;
					}
					if(data.startsWith("menu_request")) {
						System.out.println("Menu request.");
						sock.getOutputStream().write(menu_str.getBytes());
						sock.getOutputStream().flush();
						break;
					}
					// Only the command from the final line read decides the follow-up action
					// below.
					last_command = data.split(";")[0].trim();
					if(last_command.startsWith("share")) {
						System.out.println(data);
						for(int x = 1; x < data.split(";").length; x++) {
							File f = new File(data.split(";")[x].trim());
							up.addFile(f);
							trayIcon.displayMessage("Added", f.getName() + " added", TrayIcon.MessageType.INFO);
						}
					}
				}
				if(last_command.equals("share_show")) {
					System.out.println(last_command);
					showNow();
				}
				else if(last_command.equals("share_upload")) {
					System.out.println(last_command);
					showNow();
					up.uploadAll();
				}
				else if(last_command.equals("share_upload_send")) {
					System.out.println(last_command);
					showNow();
					up.uploadAll();
					up.createEmailForUser();
					// Switches to the last tab, which is expected to be where createEmailForUser
					// put its result.
					newUploadFrame.tabbedPane.setSelectedIndex(newUploadFrame.tabbedPane.getTabCount() - 1);
					trayIcon.displayMessage("Shared", "Share basket link opened in email.", TrayIcon.MessageType.INFO);
				}
				System.out.println("Socket closed.");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if(sock != null) {
						sock.close();
					}
				}
				catch (IOException e) {}
			}
			try {
				// The pause between connections also limits how fast bind retries repeat.
				Thread.sleep(500);
			}
			catch(InterruptedException e) {}
		}
	}
}
