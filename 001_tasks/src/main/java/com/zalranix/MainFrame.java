/*
 * Provides a window holding a tabbed pane of upload panels; initialize must be called to size the
 * frame, add the first tab and set its icon.
 */
package com.zalranix;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class MainFrame extends JFrame{
  
  private static final long serialVersionUID = 1L;
  public JTabbedPane tabbedPane = new JTabbedPane(); 
  
  public void initialize(){
    // Closing hides the frame but does not dispose of it or exit.
    this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    this.setTitle("ZalraNix");
    this.setSize(500, 300);

    this.setLayout(new BorderLayout());
    this.add(tabbedPane, BorderLayout.CENTER);
    this.addNewTab();
    
    ImageIcon img = new ImageIcon(this.getClass().getResource("/resources/icon.png"));
    this.setIconImage(img.getImage());
  }
  
  public void addNewTab(){
    // Titles count from one, so the first tab is "1" and the second "2".
    tabbedPane.add(""+(tabbedPane.getComponentCount()+1),new UploadPanel(this) );
  }
}
