package com.crushftp.tunnel3;

/*
 * Stand-in for the host's version-3 tunnel client: the same plain TCP relay as the Tunnel2
 * stand-in, started and stopped through startStopTunnel.
 */

import com.crushftp.tunnel2.Tunnel2;

import java.io.IOException;
import java.util.Properties;

public class StreamController extends Tunnel2 {

	public StreamController(String url, String username, String password, Properties unused) {
		super(url, username, password, false);
	}

	public void startStopTunnel(boolean start) throws IOException {
		if (start) startThreads();
		else stopThisTunnel();
	}
}
