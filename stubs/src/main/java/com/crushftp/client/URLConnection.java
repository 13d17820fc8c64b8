package com.crushftp.client;

/*
 * Stand-in for the host's HTTP client connection (com.crushftp.client.URLConnection): hands on to
 * java.net.HttpURLConnection.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class URLConnection {

	HttpURLConnection urlc;
	String contentType = "";

	URLConnection(HttpURLConnection urlc) {
		this.urlc = urlc;
	}

	/** A connection to the url; the config is the caller's connection settings. */
	public static URLConnection openConnection(VRL vrl, Properties config) throws IOException {
		HttpURLConnection urlc = (HttpURLConnection) new URL(vrl.toString()).openConnection();
		if (!vrl.getUsername().equals("")) {
			urlc.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((vrl.getUsername() + ":" + vrl.getPassword()).getBytes("UTF8")));
		}
		return new URLConnection(urlc);
	}

	public void setAllowPool(boolean allowPool) {
		// each connection stands alone here; HttpURLConnection keeps its own keep-alive pool
	}

	public void setReadTimeout(int ms) {
		urlc.setReadTimeout(ms);
	}

	public void setDoOutput(boolean b) {
		urlc.setDoOutput(b);
	}

	public void setDoInput(boolean b) {
		urlc.setDoInput(b);
	}

	public void setUseCaches(boolean b) {
		urlc.setUseCaches(b);
	}

	public void setRequestProperty(String key, String value) {
		if (key.equalsIgnoreCase("Content-Type")) contentType = value;
		urlc.setRequestProperty(key, value);
	}

	public void setRequestMethod(String method) throws IOException {
		urlc.setRequestMethod(method);
	}

	/** The Content-Type set on the request so far, "" when none. */
	public String getContentType() {
		return contentType;
	}

	public void setLength(long len) {
		urlc.setFixedLengthStreamingMode(len);
	}

	public OutputStream getOutputStream() throws IOException {
		return urlc.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return urlc.getResponseCode() >= 400 ? urlc.getErrorStream() : urlc.getInputStream();
	}

	public int getResponseCode() throws IOException {
		return urlc.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return urlc.getResponseMessage();
	}

	public String getHeaderField(String key) {
		return urlc.getHeaderField(key);
	}

	public void disconnect() {
		urlc.disconnect();
	}
}
