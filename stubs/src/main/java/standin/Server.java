package standin;

/*
 * Stand-in for the host file-transfer server, for the desktop client, TestHTTPSpeed and the
 * network tasks. Started as
 *   Server --http 8080,8081 --ftp 21210,2121 --root DIR
 * DIR/users.txt holds name=password lines; each user's files are under DIR/<name>/.
 * DIR/<name>.info (key=value lines) gives the user's customizations; DIR/tunnels.txt holds
 * name=localPort,destHost,destPort[,version] lines; DIR/icon.png is served as the desktop
 * client's icon. AS2 posts are stored under DIR/as2/<AS2-To>/.
 *
 * HTTP side (HTTP/1.1 keep-alive, Content-Length on every answer): commands are posted as form
 * bodies (command=...): login (answers <response>success</response> with the CrushAuth cookie, or
 * <response>failure</response>), then, with that cookie and c2f = its last 4 characters,
 * getXMLListing, stat, delete, makedir, makedirs, rename, mdtm, logout, getUserInfo,
 * publish_attach and getTunnel. GET /path downloads (Range: bytes=a-b), PUT /path uploads
 * (X-Position: n resumes there, X-Append: true appends). FTP side: Apache FtpServer over the same
 * users and folders.
 */

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import crushftp.server.As2Msg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Server {

	final File root;
	/** token -> {user, home} */
	final Properties sessions = new Properties();
	/** share user -> {password, home, expire (ms)} */
	final Properties shares = new Properties();
	final List<HttpServer> http = new ArrayList<HttpServer>();
	FtpServer ftp;

	public Server(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws Exception {
		String http = "", ftp = "", root = ".";
		for (int x = 0; x + 1 < args.length; x += 2) {
			if (args[x].equals("--http")) http = args[x + 1];
			else if (args[x].equals("--ftp")) ftp = args[x + 1];
			else if (args[x].equals("--root")) root = args[x + 1];
		}
		new Server(new File(root).getCanonicalFile()).start(http, ftp);
		System.out.println("Stand-in server running: http " + http + ", ftp " + ftp + ", root " + root);
	}

	/** Starts the HTTP ports and FTP ports (comma-separated lists; either may be empty). */
	public void start(String httpPorts, String ftpPorts) throws Exception {
		for (String port : httpPorts.split(",")) {
			if (port.trim().equals("")) continue;
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), 50);
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			http.add(server);
		}
		if (!ftpPorts.trim().equals("")) startFtp(ftpPorts);
	}

	public void stop() {
		for (HttpServer server : http) server.stop(0);
		if (ftp != null) ftp.stop();
	}

	Properties users() throws IOException {
		return load(new File(root, "users.txt"));
	}

	/** The key=value lines of a file; empty when there is no such file. */
	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	void startFtp(String ports) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = umf.createUserManager();
		Properties users = users();
		for (String name : users.stringPropertyNames()) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(users.getProperty(name));
			File home = new File(root, name);
			home.mkdirs();
			user.setHomeDirectory(home.getPath());
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			um.save(user);
		}
		factory.setUserManager(um);
		int n = 0;
		for (String port : ports.split(",")) {
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(Integer.parseInt(port.trim()));
			factory.addListener(n++ == 0 ? "default" : "ftp" + n, listener.createListener());
		}
		ftp = factory.createServer();
		ftp.start();
	}

	// ---- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = Common.url_decode(ex.getRequestURI().getRawPath());
			if (ex.getRequestHeaders().getFirst("AS2-To") != null) {
				receiveAs2(ex);
			} else if (path.equals("/WebInterface/ZalraNix/icon.png")) {
				File icon = new File(root, "icon.png");
				if (icon.exists()) sendFile(ex, icon, 0, -1);
				else send(ex, 404, "text/plain", "not found");
			} else if (ex.getRequestMethod().equals("POST")) {
				command(ex, form(Common.consumeResponse(ex.getRequestBody())));
			} else {
				Properties session = session(ex, null);
				if (session == null) send(ex, 403, "text/plain", "not logged in");
				else if (ex.getRequestMethod().equals("PUT")) upload(ex, file(session, path));
				else download(ex, file(session, path));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	static Properties form(String body) {
		Properties p = new Properties();
		for (String pair : body.split("&")) {
			if (pair.indexOf("=") > 0) p.put(Common.url_decode(pair.substring(0, pair.indexOf("="))), Common.url_decode(pair.substring(pair.indexOf("=") + 1)));
		}
		return p;
	}

	/** The session of the request's CrushAuth cookie, checked against c2f when c2f is not null. */
	Properties session(HttpExchange ex, String c2f) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || cookie.indexOf("CrushAuth=") < 0) return null;
		String token = cookie.substring(cookie.indexOf("CrushAuth=") + 10).split(";")[0].trim();
		Properties session = (Properties) sessions.get(token);
		if (session == null || (c2f != null && (token.length() < 4 || !token.substring(token.length() - 4).equals(c2f)))) return null;
		return session;
	}

	/** The file at the path under the session's home; ".." can't leave it. */
	static File file(Properties session, String path) {
		return new File(session.getProperty("home") + Common.dots("/" + path.replaceAll("^/+", "")).replace("/..", ""));
	}

	void command(HttpExchange ex, Properties form) throws Exception {
		String command = form.getProperty("command", "");
		if (command.equals("login")) {
			login(ex, form.getProperty("username", ""), form.getProperty("password", ""));
			return;
		}
		Properties session = session(ex, form.getProperty("c2f", ""));
		if (session == null) {
			send(ex, 403, "text/plain", "failure: not logged in");
			return;
		}
		File f = file(session, form.getProperty("path", "/"));
		if (command.equals("getXMLListing")) {
			Vector listing = new Vector();
			File[] files = f.listFiles();
			for (int x = 0; files != null && x < files.length; x++) listing.addElement(GenericClient.entry(files[x]));
			Properties p = new Properties();
			p.put("listing", listing);
			sendXML(ex, p, "listing");
		} else if (command.equals("stat")) {
			sendXML(ex, f.exists() ? GenericClient.entry(f) : new Properties(), "stat");
		} else if (command.equals("delete")) {
			reply(ex, new com.crushftp.client.GenericClient("file:///", "server", null).delete(f.getPath()));
		} else if (command.equals("makedir")) {
			reply(ex, f.mkdir());
		} else if (command.equals("makedirs")) {
			reply(ex, f.mkdirs() || f.isDirectory());
		} else if (command.equals("rename")) {
			reply(ex, f.renameTo(file(session, form.getProperty("path2", ""))));
		} else if (command.equals("mdtm")) {
			reply(ex, f.setLastModified(Long.parseLong(form.getProperty("modified"))));
		} else if (command.equals("logout")) {
			sessions.values().remove(session);
			reply(ex, true);
		} else if (command.equals("getUserInfo")) {
			sendXML(ex, userInfo(session.getProperty("user")), "userInfo");
		} else if (command.equals("publish_attach")) {
			publish(ex, session, form);
		} else if (command.equals("getTunnel")) {
			sendXML(ex, tunnel(form.getProperty("name", "")), "tunnel");
		} else {
			send(ex, 400, "text/plain", "unknown command " + command);
		}
	}

	void login(HttpExchange ex, String user, String password) throws Exception {
		String home = null;
		Properties share = (Properties) shares.get(user);
		if (share != null && share.getProperty("password").equals(password) && Long.parseLong(share.getProperty("expire")) > System.currentTimeMillis()) {
			home = share.getProperty("home");
		} else if (!user.equals("") && password.equals(users().getProperty(user))) {
			File f = new File(root, user);
			f.mkdirs();
			home = f.getPath();
		}
		if (home == null) {
			send(ex, 200, "text/xml", "<loginResult><response>failure</response></loginResult>");
			return;
		}
		String token = System.currentTimeMillis() + "_" + Common.makeBoundary(30);
		Properties session = new Properties();
		session.put("user", user);
		session.put("home", home);
		sessions.put(token, session);
		ex.getResponseHeaders().add("Set-Cookie", "CrushAuth=" + token + "; path=/");
		send(ex, 200, "text/xml", "<loginResult><response>success</response><auth>" + token + "</auth></loginResult>");
	}

	Properties userInfo(String user) throws IOException {
		Properties info = new Properties();
		info.put("username", user);
		Vector customizations = new Vector();
		Properties p = load(new File(root, user + ".info"));
		for (String key : p.stringPropertyNames()) {
			Properties c = new Properties();
			c.put("key", key);
			c.put("value", p.getProperty(key));
			customizations.addElement(c);
		}
		info.put("customizations", customizations);
		return info;
	}

	/** A share of the user's folder: a new login that opens only that folder until the expiry. */
	void publish(HttpExchange ex, Properties session, Properties form) throws Exception {
		File folder = file(session, form.getProperty("paths", "/"));
		folder.mkdirs();
		Date expire = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(form.getProperty("expire"));
		String user = Common.makeBoundary(8), password = Common.makeBoundary(8);
		Properties share = new Properties();
		share.put("password", password);
		share.put("home", folder.getPath());
		share.put("expire", String.valueOf(expire.getTime()));
		shares.put(user, share);
		String base = form.getProperty("baseUrl", "/");
		Date now = new Date();
		StringBuffer sb = new StringBuffer("<commandResult><response>success</response>");
		tag(sb, "url", base + (base.endsWith("/") ? "" : "/") + "?u=" + user + "&p=" + password);
		tag(sb, "expire", form.getProperty("expire"));
		tag(sb, "expire_date", new SimpleDateFormat("MM/dd/yyyy").format(expire));
		tag(sb, "username", user);
		tag(sb, "password", password);
		tag(sb, "date", new SimpleDateFormat("MM/dd/yyyy").format(now));
		tag(sb, "datetime", new SimpleDateFormat("MM/dd/yyyy HH:mm").format(now));
		tag(sb, "time", new SimpleDateFormat("HH:mm").format(now));
		tag(sb, "logins", "unlimited");
		send(ex, 200, "text/xml", sb.append("</commandResult>").toString());
	}

	static void tag(StringBuffer sb, String tag, String value) {
		sb.append("<").append(tag).append(">").append(Common.url_encode(value)).append("</").append(tag).append(">");
	}

	/** The named tunnel of DIR/tunnels.txt: name, localPort, destIp, destPort, tunnel_version. */
	Properties tunnel(String name) throws IOException {
		Properties tunnels = load(new File(root, "tunnels.txt"));
		Properties p = new Properties();
		if (tunnels.getProperty(name) == null) return p;
		String[] v = tunnels.getProperty(name).split(",");
		p.put("name", name);
		p.put("localPort", v[0].trim());
		p.put("destIp", v[1].trim());
		p.put("destPort", v[2].trim());
		p.put("tunnel_version", v.length > 3 ? v[3].trim() : "tunnel2");
		return p;
	}

	/** Stores the message for its partner and answers with a receipt for what was received. */
	void receiveAs2(HttpExchange ex) throws Exception {
		String to = ex.getRequestHeaders().getFirst("AS2-To");
		String id = ex.getRequestHeaders().getFirst("Message-ID");
		File folder = new File(root, "as2/" + Common.safe_filename_characters(to));
		folder.mkdirs();
		File msg = new File(folder, Common.safe_filename_characters(id == null ? Common.makeBoundary(8) : id));
		Common.copyStreams(ex.getRequestBody(), new FileOutputStream(msg), true, true);
		StringBuffer receipt = new StringBuffer();
		receipt.append("Reporting-UA: stand-in server\r\n");
		receipt.append("Original-Recipient: rfc822; ").append(to).append("\r\n");
		receipt.append("Final-Recipient: rfc822; ").append(to).append("\r\n");
		receipt.append("Original-Message-ID: ").append(id).append("\r\n");
		receipt.append("Received-Content-MIC: ").append(As2Msg.mic(java.nio.file.Files.readAllBytes(msg.toPath()))).append("\r\n");
		receipt.append("Disposition: automatic-action/MDN-sent-automatically; processed\r\n");
		send(ex, 200, "message/disposition-notification", receipt.toString());
	}

	void download(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		long start = 0, end = -1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			start = Long.parseLong(r[0]);
			if (!r[1].equals("")) end = Long.parseLong(r[1]) + 1;
		}
		sendFile(ex, f, start, end);
	}

	void sendFile(HttpExchange ex, File f, long start, long end) throws IOException {
		long len = (end < 0 ? f.length() : Math.min(end, f.length())) - start;
		ex.sendResponseHeaders(200, len == 0 ? -1 : len);
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		OutputStream out = ex.getResponseBody();
		try {
			raf.seek(start);
			byte[] b = new byte[65536];
			for (long left = len; left > 0;) {
				int n = raf.read(b, 0, (int) Math.min(b.length, left));
				if (n < 0) break;
				out.write(b, 0, n);
				left -= n;
			}
		} finally {
			raf.close();
			out.close();
		}
	}

	void upload(HttpExchange ex, File f) throws IOException {
		f.getParentFile().mkdirs();
		String position = ex.getRequestHeaders().getFirst("X-Position");
		boolean append = "true".equals(ex.getRequestHeaders().getFirst("X-Append"));
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		try {
			long pos = append ? raf.length() : position == null ? 0 : Long.parseLong(position);
			raf.setLength(pos);
			raf.seek(pos);
			InputStream in = ex.getRequestBody();
			byte[] b = new byte[65536];
			for (int n = in.read(b); n >= 0; n = in.read(b)) raf.write(b, 0, n);
		} finally {
			raf.close();
		}
		reply(ex, true);
	}

	void reply(HttpExchange ex, boolean ok) throws IOException {
		send(ex, 200, "text/xml", "<commandResult><response>" + (ok ? "success" : "failure") + "</response></commandResult>");
	}

	void sendXML(HttpExchange ex, Properties p, String rootName) throws Exception {
		File tmp = File.createTempFile("reply", ".XML");
		try {
			Common.writeXMLObject(tmp.getPath(), p, rootName);
			send(ex, 200, "text/xml", Common.consumeResponse(new FileInputStream(tmp)));
		} finally {
			tmp.delete();
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes("UTF8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
