package com.crushtunnel.gui;

/*
 * Stand-in for the tunnel program's window (a separate program of the host's): a plain window
 * listing the tunnels given in its arguments (appname=...:::name=value:::...).
 */

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class GUIFrame {

	public static void main(String[] args) {
		String[] lines = args.length > 0 ? args[0].split(":::") : new String[0];
		JFrame frame = new JFrame("Tunnels");
		frame.getContentPane().add(new JScrollPane(new JList(lines)));
		frame.setSize(400, 300);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
