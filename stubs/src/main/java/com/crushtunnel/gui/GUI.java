package com.crushtunnel.gui;

/*
 * Stand-in for the tunnel program's status view: a tunnel's state as HTML lines.
 */

import com.crushftp.tunnel3.StreamController;

public class GUI {

	public static String getInfoLines(StreamController sc) {
		return "(Tunnel is " + (sc.isActive() ? "Active" : "Stopped") + ")<br>Out=" + sc.getSends() + "<br>In=" + sc.getGets();
	}
}
