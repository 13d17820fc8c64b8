package com.crushftp.client;

/*
 * Stand-in for the host's DMZ connector. A DMZ host runs commands for other machines; none is
 * configured in this stand-in, so asking for one fails with a clear message.
 */

import java.io.IOException;
import java.net.Socket;

public class DMZSocket {

	public static Socket getDmzHostPortSock(String dmzHost) throws IOException {
		throw new IOException("No DMZ host is configured here: " + dmzHost);
	}
}
