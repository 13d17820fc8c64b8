package com.crushftp.client;

/*
 * Stand-in for the host's HTTP client: the web interface of the stand-in server (standin.Server).
 * login posts command=login and keeps the CrushAuth token in the config (crushAuth); the other
 * operations post commands with that cookie and c2f, or GET/PUT the file's path.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class HTTPClient extends GenericClient {

	public HTTPClient(String url, String logHeader, Vector log) {
		super(url, logHeader, log);
	}

	String base() {
		VRL vrl = new VRL(url);
		return vrl.getProtocol() + "://" + vrl.getHost() + ":" + vrl.getPort();
	}

	String auth() {
		return getConfig("crushAuth", "");
	}

	HttpURLConnection open(String method, String path) throws IOException {
		HttpURLConnection urlc = (HttpURLConnection) new URL(base() + encodePath(path)).openConnection();
		urlc.setRequestMethod(method);
		urlc.setRequestProperty("Cookie", "CrushAuth=" + auth() + ";");
		return urlc;
	}

	static String encodePath(String path) {
		StringBuffer sb = new StringBuffer();
		for (String part : path.split("/", -1)) sb.append(sb.length() > 0 || path.startsWith("/") ? "/" : "").append(Common.url_encode(part));
		return sb.toString().replaceFirst("^//", "/");
	}

	/** Posts a command (form fields, without c2f) with the session's cookie; returns the answer's body. */
	public String command(String form) throws IOException {
		HttpURLConnection urlc = open("POST", "/WebInterface/function/");
		urlc.setDoOutput(true);
		String c2f = auth().length() >= 4 ? auth().substring(auth().length() - 4) : "";
		urlc.getOutputStream().write(("c2f=" + c2f + "&" + form).getBytes("UTF8"));
		if (urlc.getResponseCode() != 200) throw new IOException("HTTP " + urlc.getResponseCode() + " for " + form.split("&")[0]);
		return Common.consumeResponse(urlc.getInputStream());
	}

	static String arg(String key, String value) {
		return "&" + key + "=" + Common.url_encode(value);
	}

	boolean ok(String answer) {
		return answer.indexOf("<response>success</response>") >= 0;
	}

	public String login(String username, String password, String clientid) throws Exception {
		String answer = command("command=login" + arg("username", username) + arg("password", password));
		if (!ok(answer)) throw new Exception("Login failure for " + username + " at " + base());
		setConfig("crushAuth", answer.substring(answer.indexOf("<auth>") + 6, answer.indexOf("</auth>")));
		log("login " + base());
		return "Success";
	}

	public void logout() throws Exception {
		if (!auth().equals("")) command("command=logout");
	}

	Properties item(String folder, Properties p) {
		String path = folder + p.getProperty("name") + (p.getProperty("type").equals("DIR") ? "/" : "");
		p.put("url", base() + encodePath(path));
		p.put("path", folder);
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		String folder = path.endsWith("/") ? path : path + "/";
		Properties p = (Properties) Common.readXMLObject(new ByteArrayInputStream(command("command=getXMLListing" + arg("path", folder)).getBytes("UTF8")));
		Vector listing = (Vector) p.get("listing");
		for (int x = 0; x < listing.size(); x++) list.addElement(item(folder, (Properties) listing.elementAt(x)));
		return list;
	}

	public Properties stat(String path) throws Exception {
		Properties p = (Properties) Common.readXMLObject(new ByteArrayInputStream(command("command=stat" + arg("path", path)).getBytes("UTF8")));
		return p.containsKey("name") ? item(Common.all_but_last(path.endsWith("/") ? path.substring(0, path.length() - 1) : path), p) : null;
	}

	public InputStream download(String path, long start, long end, boolean binary) throws Exception {
		HttpURLConnection urlc = open("GET", path);
		if (start > 0 || end >= 0) urlc.setRequestProperty("Range", "bytes=" + Math.max(start, 0) + "-" + (end >= 0 ? String.valueOf(end - 1) : ""));
		if (urlc.getResponseCode() != 200) throw new IOException("HTTP " + urlc.getResponseCode() + " downloading " + path);
		return new java.io.BufferedInputStream(digest(urlc.getInputStream()));
	}

	public OutputStream upload(String path, long position, boolean truncate, boolean binary) throws Exception {
		final HttpURLConnection urlc = open("PUT", path);
		urlc.setDoOutput(true);
		urlc.setChunkedStreamingMode(65536);
		if (position == -2) urlc.setRequestProperty("X-Append", "true");
		else if (position > 0) urlc.setRequestProperty("X-Position", String.valueOf(position));
		return new Upload(digest(urlc.getOutputStream())) {
			void done() throws IOException {
				if (urlc.getResponseCode() != 200) throw new IOException("HTTP " + urlc.getResponseCode() + " uploading");
				Common.consumeResponse(urlc.getInputStream());
			}
		};
	}

	public boolean delete(String path) throws Exception {
		return ok(command("command=delete" + arg("path", path)));
	}

	public boolean rename(String from, String to) throws Exception {
		return ok(command("command=rename" + arg("path", from) + arg("path2", to)));
	}

	public boolean makedir(String path) throws Exception {
		return ok(command("command=makedir" + arg("path", path)));
	}

	public boolean makedirs(String path) throws Exception {
		return ok(command("command=makedirs" + arg("path", path)));
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return ok(command("command=mdtm" + arg("path", path) + arg("modified", String.valueOf(modified))));
	}
}
