/*
 * Shows one row of an upload list, which starts as an "Add file" row; choosing files in the
 * chooser appends a new row per file to the parent's filePanel container, each filled in by
 * addFile. A filled row offers upload and remove buttons, and upload hands the row to the parent's
 * doUpload. uploadPrepare, uploadFinished and uploadFailed swap which widgets the row shows.
 * transfer streams the file, or a directory tree recursively, through a GenericClient while
 * updating this row's and the parent's byte counters, and it stops between chunks when this row's
 * cancelled flag or the parent's cancelled state is set.
 */
package com.zalranix;

import com.crushftp.client.GenericClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class FilePanel extends JPanel {
	
	/**
	 * Anonymous listeners below need the row itself, where a plain this would mean the listener.
	 */
	private FilePanel thisPanel = this;
	private JButton removeButton = new JButton();
	private JButton uploadButton = new JButton();
	private JButton stopUploadButton = new JButton();
	private JLabel fileDescriptionLabel = new JLabel();
	private JProgressBar currentProgressBar = new JProgressBar(0,100);
	public File initFile = null; 
	/**
	 * Recursive size set by addFile through calcSize, and used as the divisor for this row's
	 * percentage.
	 */
	public long total_bytes = 0;
	public long total_bytes_transferred = 0;
	/**
	 * transfer does nothing while this is true, and the remove button deletes the remote copy only
	 * when it is true.
	 */
	public boolean uploaded = false;
	public UploadPanel parent = null;
	public boolean cancelled = false;
	private JButton addButton = new JButton();
	private JLabel descriptionLabelAdd = new JLabel();
	/**
	 * Recorded by transfer so that a later remove click can call delete with the same client and
	 * root.
	 */
	GenericClient last_c = null;
	String last_root_dir = null;
	/**
	 * Builds the empty state: the add button on the west and an italic "Add file" label in the
	 * centre.
	 */
	public FilePanel(final UploadPanel parent){
		
		this.parent = parent;
		
		this.setLayout(new BorderLayout());
		
		currentProgressBar.setStringPainted(true);
		this.setMaximumSize(new Dimension(5000, 20));
		
		ImageIcon img_icon = null;
		img_icon = new ImageIcon(this.getClass().getResource("/resources/cancel.png"));
		preparePicturedButton(removeButton, img_icon);
		img_icon = new ImageIcon(this.getClass().getResource("/resources/play.png"));
		preparePicturedButton(uploadButton, img_icon);
		img_icon = new ImageIcon(this.getClass().getResource("/resources/stop.png"));
		preparePicturedButton(stopUploadButton, img_icon);
		img_icon = new ImageIcon(this.getClass().getResource("/resources/add.png"));
		preparePicturedButton(addButton, img_icon);
		fileDescriptionLabel.setText("Add file");
		// descriptionLabelAdd is never placed in the row; it only supplies the default font name
		// and size.
		fileDescriptionLabel.setFont(new Font( descriptionLabelAdd.getFont().getName(),Font.ITALIC, descriptionLabelAdd.getFont().getSize()));
		add(addButton,BorderLayout.WEST);
		add(fileDescriptionLabel,BorderLayout.CENTER);
		
		addButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {        
            	
            	JFileChooser fileChooser = new JFileChooser();
            	fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            	fileChooser.setMultiSelectionEnabled(true);
            	int option =fileChooser.showOpenDialog(((JComponent)e.getSource()).getParent());
            	File[] selectedFiles;
                if(option == JFileChooser.APPROVE_OPTION){
                	selectedFiles=fileChooser.getSelectedFiles();                                       
              
                	for(int x=0;selectedFiles!=null && x<selectedFiles.length;x++){
                		// Every selected file gets a fresh row, and this row stays in place as the
                		// add row; addFile returns its row so the add call can be chained.
                		parent.filePanel.add(new FilePanel(parent).addFile(selectedFiles[x]));
                	} 
                }
            }
        });
		
		removeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent aEv)
            {
            	// Setting cancelled before parent.cancel stops this row's copy loop at its next
            	// check, and the delete errors are shown but do not keep the row from being
            	// removed.
            	cancelled = true;
                parent.cancel();
            	try{
		            	if(uploaded)
		            		delete(last_c, last_root_dir);
            	}catch(Exception e){
            		e.printStackTrace();
            		JOptionPane.showMessageDialog(null, "Error:" + e);
            	}
                // Revalidate and repaint are needed so the container lays out again without the
                // row.
                parent.filePanel.remove(thisPanel);
                parent.repaint();
                parent.revalidate();
            }
        });
		
		uploadButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent aEv)
            {
            	// Clears a cancel left from an earlier stop so the row can be sent again.
            	cancelled = false;
        		parent.doUpload(thisPanel);
            }
        });
		
		stopUploadButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent aEv)
            {
            	// Only the flags and the button change here; the row keeps showing its progress
            	// bar.
            	stopUploadButton.setEnabled(false);
            	cancelled = true;
            	parent.cancel();
            	parent.repaint();
            	parent.revalidate();
            }
        });
		parent.repaint();
		parent.revalidate();
	}
	
	/**
	 * Replaces the label with a progress bar at 0 and shows an enabled stop button on the east.
	 */
	public void uploadPrepare(){
		remove(fileDescriptionLabel);
    	uploadButton.setEnabled(false);
    	currentProgressBar.setValue(0);
    	add(currentProgressBar,BorderLayout.CENTER);
		add(stopUploadButton,BorderLayout.EAST);
		stopUploadButton.setEnabled(true);
    	parent.revalidate();
    	parent.repaint();
    	
	}
	
	/**
	 * The upload button stays disabled so that a finished row cannot be sent twice, and only
	 * remove is left usable.
	 */
	public void uploadFinished(){
		remove(currentProgressBar);
		remove(stopUploadButton);
		add(fileDescriptionLabel,BorderLayout.CENTER);
		add(removeButton,BorderLayout.EAST);		
    	uploadButton.setEnabled(false);
    	removeButton.setEnabled(true);
    	fileDescriptionLabel.setText("DONE:"+initFile.getPath());
    	parent.revalidate();
    	parent.repaint();
    	
	}
	
	/**
	 * Clears uploaded and puts back both the upload and remove buttons so the user can retry.
	 */
	public void uploadFailed(){
		uploaded = false;
		remove(currentProgressBar);
		remove(stopUploadButton);
		add(fileDescriptionLabel,BorderLayout.CENTER);
		add(uploadButton,BorderLayout.WEST);
		add(removeButton,BorderLayout.EAST);		
    	fileDescriptionLabel.setText(initFile.getPath());
    	removeButton.setEnabled(true);
    	uploadButton.setEnabled(true);
    	parent.revalidate();
    	parent.repaint();
    	
	}
	public FilePanel addFile(File f){
		initFile=f;
		// Size is taken once, when the file is attached; a folder holding files of 10 and 20 bytes
		// gives 30.
		total_bytes = calcSize(initFile);
    	remove(addButton);
    	add(removeButton,BorderLayout.EAST);
    	add(uploadButton,BorderLayout.WEST);
    		
    	fileDescriptionLabel.setFont(new Font( descriptionLabelAdd.getFont().getName(),Font.PLAIN, descriptionLabelAdd.getFont().getSize()));
    	fileDescriptionLabel.setText(initFile.getPath());
    	
		return this;
	}
	
	/**
	 * A null client falls back to last_c; the remote name is plain concatenation, so "/up/" with a
	 * file named "a.txt" gives "/up/a.txt" and the prefix must end with its separator.
	 */
	public void delete(GenericClient c, String topDirectoryName) throws Exception{
		if(c==null)
			c = last_c;
		c.delete(topDirectoryName+initFile.getName());
	}

	public void transfer(File file, GenericClient c, String root_dir, String path) throws Exception{
		
		// A null file means start at initFile; recursive calls pass each child with path extended
		// by the directory name and "/".
		if((!uploaded) && !parent.isCancelled() && initFile!=null){
			last_c = c;
			last_root_dir=root_dir;
			if(file==null)
				file = initFile;
			// Both bars drop to 0 on every call, recursive ones included, and the next chunk
			// written restores them from the accumulated counters.
			currentProgressBar.setValue(0);
			parent.progressBarAll.setValue(0);
			if(file.isFile()){
				OutputStream out = c.upload(root_dir+path+file.getName(), 0, true, true);
				FileInputStream fin = new FileInputStream(file);
				int bytes_read = 0;
				byte b[] = new byte[32768];
				// Ends when read returns -1 at end of file or a cancel is seen, and is checked
				// before each 32768-byte read.
				while(bytes_read>=0 && !parent.isCancelled() && !cancelled){
					bytes_read = fin.read(b);
					if(bytes_read>0){
						out.write(b, 0, bytes_read);
						parent.total_bytes_transferred += bytes_read;
						total_bytes_transferred += bytes_read;
						// Multiplying by 100 as a long before dividing keeps the precision and
						// avoids int overflow, so 16384 of 65536 bytes gives 25.
						int p=(int)(total_bytes_transferred*100l/total_bytes);
						currentProgressBar.setValue(p);
						p=(int)(parent.total_bytes_transferred*100l/parent.total_bytes);
						parent.progressBarAll.setValue(p);
					}
				}
				fin.close();
				out.flush();
				out.close();
			}else if (file.isDirectory()){
				// For root "/up/", an empty path and folder "docs" this makes "/up/docs/"; a child
				// "a.txt" then goes to "/up/docs/a.txt", and when makedir returns false the
				// folder's contents are skipped.
				boolean created = c.makedir(root_dir + path + file.getName() + "/");
				if(created){
					File list[] = file.listFiles();
					for(int x=0;(list!=null) && (x<list.length);x++){
						  transfer(list[x],c,root_dir, path+file.getName()+"/");
						  // Cancelling stops before the next sibling is started.
						  if(parent.isCancelled() || cancelled)
							  break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Sums file lengths through the subfolders; a cancel stops the loops early, so the total can
	 * be partial.
	 */
	public long calcSize(File file){
		long total = 0;
		
		if(file.isDirectory()){
			File d[] = file.listFiles();
			
			// listFiles() returns null for unreadable directories
			for(int x=0;d!=null && x<d.length && !cancelled;x++){
				if(d[x].isDirectory())
					total += calcSize(d[x]);
				else total += d[x].length();
			}
		}else{
			total += file.length();
		}
		
		return total;
	}
	
	/**
	 * Strips the margin, border, focus ring and fill so only the icon shows, capped at 16 by 16.
	 */
	public static void preparePicturedButton(JButton someButton, ImageIcon someImageIcon) {
        someButton.setMargin(new Insets(0, 0, 0, 0));
        someButton.setMaximumSize(new Dimension(16, 16));
        someButton.setBorder(null); someButton.setFocusPainted(false); someButton.setContentAreaFilled(false); someButton.setIcon(someImageIcon);
    }
}
