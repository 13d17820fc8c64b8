package com.crushftp.tunnel2;

/*
 * Stand-in for the host's tunnel client. A tunnel is a named entry on the server (local port,
 * destination host and port, version); started, it relays connections to its local port to the
 * destination over plain TCP and counts the bytes each way.
 */

import com.crushftp.client.Common;
import com.crushftp.client.HTTPClient;
import com.crushftp.client.Worker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class Tunnel2 {

	protected String url;
	protected String auth = "";
	protected Properties tunnel = new Properties();
	protected boolean active = true;
	protected ServerSocket server;
	protected Vector sockets = new Vector();
	protected long sends = 0;
	protected long gets = 0;

	public Tunnel2(String url, String username, String password, boolean unused) {
		this.url = url;
	}

	/** The memory (MB) tunnels may use for buffering; this relay streams directly. */
	public static void setMaxRam(int mb) {
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	/** Asks the server for the named tunnel; an empty Properties when it has none. */
	public Properties getTunnelItem(String name) throws Exception {
		HTTPClient c = new HTTPClient(url, "Tunnel", null);
		c.setConfig("crushAuth", auth);
		Properties p = (Properties) Common.readXMLObject(new ByteArrayInputStream(c.command("command=getTunnel&name=" + Common.url_encode(name)).getBytes("UTF8")));
		return p == null ? new Properties() : p;
	}

	public void setTunnel(Properties tunnel) {
		this.tunnel = tunnel;
	}

	/** Listens on the tunnel's local port and relays each connection to the destination. */
	public void startThreads() throws IOException {
		server = new ServerSocket(Integer.parseInt(tunnel.getProperty("localPort")), 50, InetAddress.getByName("127.0.0.1"));
		active = true;
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					while (active) {
						Socket in = server.accept();
						Socket out = new Socket(tunnel.getProperty("destIp"), Integer.parseInt(tunnel.getProperty("destPort")));
						sockets.addElement(in);
						sockets.addElement(out);
						relay(in, out, true);
						relay(out, in, false);
					}
				} catch (IOException e) {
					// the server socket was closed: the tunnel is stopped
				}
			}
		}, "Tunnel " + tunnel.getProperty("name", ""));
	}

	void relay(final Socket from, final Socket to, final boolean sending) {
		Worker.startWorker(new Runnable() {
			public void run() {
				byte[] b = new byte[32768];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					for (int n = in.read(b); n >= 0; n = in.read(b)) {
						out.write(b, 0, n);
						out.flush();
						synchronized (Tunnel2.this) {
							if (sending) sends += n;
							else gets += n;
						}
					}
				} catch (IOException e) {
				} finally {
					try { to.shutdownOutput(); } catch (IOException e) {}
				}
			}
		}, "Tunnel relay");
	}

	public boolean isActive() {
		return active && server != null && !server.isClosed();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void stopThisTunnel() {
		active = false;
		try {
			if (server != null) server.close();
		} catch (IOException e) {
		}
		while (sockets.size() > 0) {
			try { ((Socket) sockets.remove(0)).close(); } catch (IOException e) {}
		}
	}

	public synchronized long getSends() {
		return sends;
	}

	public synchronized long getGets() {
		return gets;
	}
}
