/*
 * Builds the upload tab's Swing panel: a scrolling column of FilePanel rows, filled by drag and
 * drop, Ctrl+V paste or addFile, above a bottom bar whose button switches between Upload All and
 * Stop Uploads. doUpload hands the work to Worker, which logs a client in for each file, publishes
 * a shared folder the first time, and transfers each row's file into it, while the calling thread
 * waits briefly for that setup. The publish response fills share_info, which createEmailForUser
 * merges with the subject and body from getEmailParts to open a mail message through Desktop. The
 * config Properties is handed to every client and HTTP request and supplies the crushAuth value
 * used for the cookie and the c2f field. cancel flags the panel and every row, and the upload loop
 * checks those flags between and after transfers.
 */
package com.zalranix;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public class UploadPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Handed to each client through setConfigObj and read for crushAuth, so requests can reuse the
	 * login session; on a failed upload it is replaced with an empty Properties so the next run
	 * logs in again.
	 */
	private Properties config = null;
	/**
	 * Suffix of the "/publish" folder; null until the first publish, and reset to null only when a
	 * publish did not complete.
	 */
	String random_id = null;
	public MainFrame parentFrame = null;
	private UploadPanel uploadPanel;
	public JPanel filePanel = new JPanel();
	public JProgressBar progressBarAll = new JProgressBar(0, 100);
	JPanel bottom_panel = new JPanel();
	private JButton uploadButton = new JButton("Upload All");
	private JButton stopUploadButton = new JButton("Stop Uploads");
	private JButton emailButton1 = new JButton();
	private JButton emailButton2 = new JButton();
	/**
	 * Filled once from the publish response and read by createEmailForUser to fill the
	 * placeholders.
	 */
	private Properties share_info = new Properties();
	private boolean cancelled = false;
	/**
	 * Totals are summed over the rows selected at the start of each doUpload run.
	 */
	public long total_bytes_transferred = 0;
	public long total_bytes = 0;
	
	//constructor
	public UploadPanel(MainFrame parentFrame) {
		// Holds this panel so each new FilePanel row is built with a reference back to it.
		this.uploadPanel = this;
		this.parentFrame = parentFrame;
		config = new Properties();
		initialize();
	}
	
	/* Initializes the UploadPanel and sets up the UI of everything inside of it*/
	@SuppressWarnings("serial")
	public void initialize() {
		 /**
		  * Initializes the objects inside of the panel 
		  */
		filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.PAGE_AXIS));
		progressBarAll.setStringPainted(true);
		uploadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				uploadAll();
			}
		});
		stopUploadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		
		// Rows stack vertically and the horizontal scrollbar is never shown, so long rows cannot
		// widen the view.
		JScrollPane scrollPane = new JScrollPane(filePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		/*DropTarget defines the drag and drop target for files*/
		new DropTarget(filePanel, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent e) {
			// The drop is accepted before its data is read, so a failure while reading is reported
			// in a dialog, not by rejecting the drop.
			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			try {
				List v = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				for( int x = 0; x < v.size(); x++ ) {
					// Entries of the dropped list that are not File objects are skipped.
					if( v.get(x) instanceof File ) {
						addFile(((File)v.get(x)));
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(null, "Error:" +  e1);
			}
		}});
		filePanel.setFocusable(true);
		Action pasteFiles = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Toolkit toolkit = Toolkit.getDefaultToolkit();
			     Clipboard clipboard = toolkit.getSystemClipboard();
			     Transferable contents = clipboard.getContents(null);

			     // Only clipboard content that offers a file list is handled; text or images are
			     // ignored.
			     boolean hasTransferableFiles = (contents != null) &&
			                                      contents
			                                    .isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			        if ( hasTransferableFiles ) {
			        	try {
							List v = (List)contents.getTransferData(DataFlavor.javaFileListFlavor);
							for( int x = 0; x < v.size(); x++ ) {
									addFile(((File)v.get(x)));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
			        }
			}
		};
		
		bottom_panel.setLayout(new BorderLayout());
		bottom_panel.setPreferredSize(new Dimension(500, 20));
		 // WHEN_IN_FOCUSED_WINDOW makes Ctrl+V work anywhere in the window, but because the
		 // binding lives on uploadButton it is only active while that button is in the bottom bar,
		 // not while Stop Uploads replaces it.
		 uploadButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK), "pasteFiles");
		 uploadButton.getActionMap().put("pasteFiles", pasteFiles);
		FilePanel.preparePicturedButton(emailButton1, new ImageIcon(this.getClass().getResource("/resources/world_link.png")));
		 emailButton1.addActionListener(new ActionListener() {
		 public void actionPerformed(ActionEvent ae) {
				createEmailForUser();
				parentFrame.setVisible(false);
			}
		});
		/*-email button shown on the first file row-*/
		FilePanel.preparePicturedButton(emailButton2, new ImageIcon(this.getClass().getResource("/resources/world_link.png")));
		emailButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				createEmailForUser();
				parentFrame.setVisible(false);
			}
		});

		/*-adding components and sub-components to upload panel-*/
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(bottom_panel, BorderLayout.SOUTH);
		bottom_panel.add(uploadButton, BorderLayout.CENTER);
		//add a blank FilePanel to the filePanel
		filePanel.add(new FilePanel(uploadPanel));
	}

	/*-function to add files to file panel-*/
	public void addFile(File f) {
		// Each added file gets its own FilePanel row appended below the existing ones.
		filePanel.add(new FilePanel(uploadPanel).addFile(f));
	}
	
	/*-function to handle uploading all selected files to the server-*/
	public void uploadAll() {
		// The progress bar goes after the last row and is removed again in doUpload's finally
		// block.
		filePanel.add(progressBarAll);
		filePanel.revalidate();
		filePanel.repaint();
		doUpload(null);
	}

	/*-function to create the email after uploading the file/s to the server-*/
	public void createEmailForUser() {
		try {
			/*--collect the names of all added files, one per line--*/
			String files = "";

			for(int x = 0; x < filePanel.getComponentCount(); x++){
				if(filePanel.getComponent(x) instanceof FilePanel){
					if(((FilePanel)filePanel.getComponent(x)).initFile != null){
						// Each name ends with CRLF, so two files give "a.txt\r\nb.pdf\r\n"; the
						// blank row and the progress bar are skipped.
						files += ((FilePanel)filePanel.getComponent(x)).initFile.getName() + "\r\n";
					}
				}
			}

			Properties email_parts = getEmailParts();
			/*-replacing the placeholder tags in the subject and body of the email-*/
			Enumeration keys = email_parts.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement().toString();
				String decodedEmailPart = email_parts.getProperty(key);
				// The closing brace keeps each tag from matching inside a longer one, so
				// {web_link} does not hit {web_link_end} and {user} does not hit {username}.
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{web_link}", share_info.getProperty("web_link"));
				// Keeps the query part of the link from the first "?" onward; the link must
				// contain "?", since without one the substring call throws and the catch below
				// shows the failure dialog.
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{web_link_end}", share_info.getProperty("web_link").substring(share_info.getProperty("web_link").indexOf("?")));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{from_username}", Daemon.prefs.getProperty("a18rUsername"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{user_name}", share_info.getProperty("username"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{username}", share_info.getProperty("username"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{user}", share_info.getProperty("username"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{pass}", share_info.getProperty("password"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{date}", share_info.getProperty("date"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{datetime}", share_info.getProperty("datetime"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{time}", share_info.getProperty("time"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{expire}", share_info.getProperty("expire"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{expire_date}", share_info.getProperty("expire_date"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{logins}", share_info.getProperty("logins"));
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{files}", files);
				// With "a.txt\r\nb.pdf\r\n" this gives "a.txt, b.pdf, ", keeping a trailing
				// separator.
				decodedEmailPart = Common.replace_str(decodedEmailPart, "{files_list}", Common.replace_str(files, "\r\n", ", "));
				email_parts.put(key, decodedEmailPart);
			}
			
			/*-creating the mail trigger-*/
			String mail_link = "mailto:?ignore=false&subject=" + Common.url_encode(email_parts.getProperty("subject")) + "&body=" + Common.url_encode(email_parts.getProperty("body"));
			System.out.println("files:" + files);
			/*-open the default mail client through the platform-independent Desktop API-*/
			Desktop.getDesktop().mail(new URI(mail_link));
			/*-hide the window-*/
			parentFrame.setVisible(false);
			/*-update GUI by selecting the next tab-*/
			(parentFrame.tabbedPane).setSelectedIndex((parentFrame.tabbedPane).getSelectedIndex()+1);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure from the server call, placeholder replacement or Desktop.mail ends up
			// here, and the window stays visible because setVisible(false) is skipped.
			JOptionPane.showMessageDialog(null, "Failed to launch email client:" + e);
		}
	}

	/*-function to create and handle the prefabricated body/subject for the email-*/
	public Properties getEmailParts() throws Exception{
		/*-waiting for the auth key from the server login-*/
		for(int x = 0; x < 300; x++){
			// Polls at most 300 times at 100 ms, about 30 seconds, and then goes on even if
			// crushAuth is still empty.
			if(config.getProperty("crushAuth", "").equals("")){
				Thread.sleep(100);
			}else{
				break;
			}
		}
		/*-setting the last part of the crushAuth string as c2f-*/
		String c2f = config.getProperty("crushAuth", "").substring(config.getProperty("crushAuth", "").length() - 4);
		/*-create the connection to send info to the server-*/
		URLConnection urlc2 = URLConnection.openConnection(new VRL(Daemon.prefs.getProperty("a18rUrl")), config);
		// The session is passed as a cookie, and the POST body repeats its last four characters as
		// c2f; a crushAuth of 44 characters gives substring(40).
		urlc2.setRequestProperty("Cookie", "CrushAuth=" + config.getProperty("crushAuth", "") + ";");
		urlc2.setUseCaches(false);
		urlc2.setDoOutput(true);
		/*-make the connection change to a POST-*/
		urlc2.setRequestMethod("POST");
		urlc2.getOutputStream().write(("c2f=" + c2f + "&command=getUserInfo").getBytes("UTF8"));
		// The status code is read only to complete the request; the body is consumed whatever the
		// code is.
		urlc2.getResponseCode();
		String userInfo = Common.consumeResponse(urlc2.getInputStream());
		urlc2.disconnect();
		
		Properties email_parts = new Properties();
		/*-parse the user info XML and read the email customizations from it-*/
		Properties userInfoProperties = ((Properties)Common.readXMLObject(new ByteArrayInputStream(userInfo.getBytes("UTF8"))));
		Vector customizations = (Vector)userInfoProperties.get("customizations");
		
		// A missing customizations entry leaves the loop with no matches, so both defaults below
		// apply.
		for (int x = 0; customizations != null && x < customizations.size(); x++){
			Properties cust = (Properties)customizations.elementAt(x);
			// Keys are compared ignoring case, values are URL-decoded, and a later match for the
			// same key replaces an earlier one.
			if (cust.getProperty("key").equalsIgnoreCase("shareBodyEmailZalraNix")){
				email_parts.put("body", Common.url_decode(cust.getProperty("value", "")));
			}
			if (cust.getProperty("key").equalsIgnoreCase("shareSubjectEmailZalraNix")){
				email_parts.put("subject", Common.url_decode(cust.getProperty("value", "")));
			}
		}
		//default email info to add
		if(!email_parts.containsKey("body")){
			// The default body keeps the {web_link} and {files} tags so createEmailForUser still
			// fills them.
			email_parts.put("body", "A user would like to share a file with you.\r\n\r\n"+
		"{web_link}"+	"\r\n\r\n{files}");
		}
		if(!email_parts.containsKey("subject")){
			email_parts.put("subject", "file attachments");
		}
		
		return email_parts;
	}

	/**
	 * Uploads every FilePanel row when singleFile is null, otherwise only the row that is that
	 * exact instance; it returns once the first file's login and publish are done or after about
	 * ten seconds.
	 */
	public void doUpload(FilePanel singleFile) {
		/*-setup_status will be set to 'ready' after login and publishing, before the file transfer-*/
		final StringBuffer setup_status = new StringBuffer();
		// The panel-wide flag is reset here and each selected row's flag in the worker, so a
		// previous Stop does not block a new run.
		cancelled = false;
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					/*-remove upload button and replace it with stop button-*/
					bottom_panel.remove(uploadButton);
					bottom_panel.add(stopUploadButton, BorderLayout.CENTER);
					total_bytes = 0;
					total_bytes_transferred =0;
					try {
						Vector<FilePanel> v = new Vector<FilePanel>();
						for(int x = 0; x < filePanel.getComponentCount(); x++){
							// Rows are collected first so the totals cover all selected rows
							// before any transfer changes them.
							if(filePanel.getComponent(x) instanceof FilePanel && (singleFile == null || singleFile==((FilePanel)filePanel.getComponent(x)))){//runs for each file
								((FilePanel)filePanel.getComponent(x)).cancelled = false;
								total_bytes += ((FilePanel)filePanel.getComponent(x)).total_bytes;
								total_bytes_transferred += ((FilePanel)filePanel.getComponent(x)).total_bytes_transferred;
								v.addElement((FilePanel)filePanel.getComponent(x));
								}
						}
						// Cancel is checked before each file, so Stop skips the files not yet
						// started.
						for(int x = 0; x < v.size() && !isCancelled(); x++){
							FilePanel fs = v.elementAt(x);
							// Rows without a file, such as the initial blank row, are skipped.
							if(fs.initFile != null){
								fs.uploadPrepare();
								GenericClient c = null;
								try{
									String url = Daemon.prefs.getProperty("a18rUrl");
									c = Common.getClient(url, "ZalraNix:", null);
									c.setConfigObj(config);
									// Each file opens its own client and login, and the finally
									// block below closes it after that file.
									c.login(Daemon.prefs.getProperty("a18rUsername"), Common.encryptDecrypt(Daemon.prefs.getProperty("a18rPassword"), false), "");
									// Publishing happens once per panel. Later uploads reuse the
									// same "/publish" + random_id folder, and share_info stays
									// filled from the first run that published.
									if(random_id == null){
										random_id = Common.makeBoundary(4);
										URLConnection urlc = URLConnection.openConnection(new VRL(url), config);
										urlc.setRequestProperty("Cookie", "CrushAuth=" + config.getProperty("crushAuth", "") + ";");
										urlc.setUseCaches(false);
										urlc.setDoOutput(true);
										urlc.setRequestMethod("POST");
										String c2f = config.getProperty("crushAuth", "").substring(config.getProperty("crushAuth", "").length() - 4);
										SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
										// 1000L*60*60*24*15 is 1,296,000,000 ms, so the share
										// expires 15 days from now, formatted like "MM/dd/yyyy
										// HH:mm".
										String expir_str = sdf.format(new Date().getTime() + 1000L*60*60*24*15);
										urlc.getOutputStream().write(("c2f=" + c2f + "&command=publish_attach&paths=/publish" + random_id + "/&publishType=reference&baseUrl=" + Daemon.prefs.getProperty("a18rUrl") + "&expire=" + expir_str).getBytes("UTF8"));
										String result = "";
										// If the request throws, result stays empty and the tag
										// parsing below throws, so the file fails through the
										// outer catch.
										int code = 302;
										try{
											code = urlc.getResponseCode();
											result = Common.consumeResponse(urlc.getInputStream());
										}catch(Exception e){
											e.printStackTrace();
											JOptionPane.showMessageDialog(parentFrame, "" + e);
										}
										urlc.disconnect();
										// Each field is the text between the first opening and
										// closing tag of that name, URL-decoded.
										share_info.put("web_link", Common.url_decode(result.substring(result.indexOf("<url>") + "<url>".length(), result.indexOf("</url>"))));
										share_info.put("expire", Common.url_decode(result.substring(result.indexOf("<expire>") + "<expire>".length(), result.indexOf("</expire>"))));
										share_info.put("expire_date", Common.url_decode(result.substring(result.indexOf("<expire_date>") + "<expire_date>".length(), result.indexOf("</expire_date>"))));
										share_info.put("username", Common.url_decode(result.substring(result.indexOf("<username>") + "<username>".length(), result.indexOf("</username>"))));
										share_info.put("password", Common.url_decode(result.substring(result.indexOf("<password>") + "<password>".length(), result.indexOf("</password>"))));
										share_info.put("date", Common.url_decode(result.substring(result.indexOf("<date>") + "<date>".length(), result.indexOf("</date>"))));
										share_info.put("datetime", Common.url_decode(result.substring(result.indexOf("<datetime>") + "<datetime>".length(), result.indexOf("</datetime>"))));
										share_info.put("time", Common.url_decode(result.substring(result.indexOf("<time>") + "<time>".length(), result.indexOf("</time>"))));
										// logins is stored last, so its presence in share_info
										// shows that every field above was parsed.
										share_info.put("logins", Common.url_decode(result.substring(result.indexOf("<logins>") + "<logins>".length(), result.indexOf("</logins>"))));
										// The email buttons appear only after share_info is
										// filled; emailButton2 goes on row 0, the blank row added
										// in initialize.
										parentFrame.addNewTab();
										bottom_panel.add(emailButton1, BorderLayout.EAST);
										((FilePanel)filePanel.getComponent(0)).add(emailButton2, BorderLayout.EAST);
									}
									// Tells the waiting loop at the end of doUpload that login and
									// publish are done.
									setup_status.append("ready");
									fs.transfer(null, c, "/publish" + random_id + "/", "");
									// Both the panel flag and the row flag are checked, so a Stop
									// during the transfer deletes the partial file from the
									// publish folder.
									if(!isCancelled() && !fs.cancelled){
										// completed file
										fs.uploaded = true;
										fs.uploadFinished();
									}else{
										// canceled file
										fs.delete(c, "/publish" + random_id + "/");
									}
								}catch(Exception e){
									// The return that follows skips the other files, so one
									// failure ends the whole run.
									fs.uploadFailed();
									e.printStackTrace();
									JOptionPane.showMessageDialog(parentFrame, "" + e);
									// Clearing config drops crushAuth, so the next run logs in
									// fresh. The return skips the remaining files, but the outer
									// finally still restores the upload button. A publish that
									// didn't finish is done again on the next run.
									config = new Properties();
									// Because logins is the last key stored, a publish that failed
									// part way resets random_id and is done again with a new
									// folder.
									if(!share_info.containsKey("logins"))
										random_id = null;
									return;
								}finally{
									// The empty catch also absorbs a null client when getClient
									// itself failed.
									try{c.close();}catch(Exception e){}
								}
							}
							/*-file loop-*/
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// Runs on every exit, including the early return, so the Upload All button
						// always comes back.
						bottom_panel.remove(stopUploadButton);
						bottom_panel.add(uploadButton, BorderLayout.CENTER);
						repaint();
						revalidate();
						
						filePanel.remove(progressBarAll);
					}
				}
			});
			int loops = 0;
			// Waits at most 100 times 100 ms for setup_status, so a slow login does not hold the
			// caller for more than about ten seconds.
			while(setup_status.length() == 0 && loops++ < 100){
				Thread.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		// Sets the flag on every row, not only the ones in the current run; the next doUpload
		// clears it again for the rows it selects.
		cancelled = true;
		for(int x = 0; x < filePanel.getComponentCount(); x++){
			if(filePanel.getComponent(x) instanceof FilePanel){
				((FilePanel)filePanel.getComponent(x)).cancelled = true;
			}
		}
	}
	
}
