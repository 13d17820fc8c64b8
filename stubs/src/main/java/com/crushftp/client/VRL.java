package com.crushftp.client;

/*
 * Stand-in for the host's client library url class (com.crushftp.client.VRL): a url split into
 * protocol, user, password, host, port and decoded path.
 */

import java.util.Properties;

public class VRL {

	String url;
	String protocol = "";
	String userInfo = null;
	String host = "";
	int port = -1;
	String path = "/";

	public VRL(String url) {
		this.url = url;
		int start = url.indexOf("://");
		if (start < 0) {
			// a plain local path, or file:/path
			path = url.startsWith("file:") ? "/" + url.substring(5).replaceAll("^/+", "") : url;
			protocol = url.startsWith("file:") || url.startsWith("/") ? "file" : "";
			return;
		}
		protocol = url.substring(0, start);
		String rest = url.substring(start + 3);
		if (protocol.equalsIgnoreCase("file")) {
			// file:///tmp/x and file://tmp/x both name /tmp/x on this machine
			path = Common.url_decode("/" + rest.replaceAll("^/+", ""));
			return;
		}
		int slash = rest.indexOf("/");
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		path = slash < 0 ? "/" : Common.url_decode(rest.substring(slash));
		int at = authority.lastIndexOf("@");
		if (at >= 0) {
			userInfo = authority.substring(0, at);
			authority = authority.substring(at + 1);
		}
		int colon = authority.lastIndexOf(":");
		if (colon >= 0 && authority.indexOf("]") < colon) {
			port = Integer.parseInt(authority.substring(colon + 1));
			authority = authority.substring(0, colon);
		} else {
			port = defaultPort(protocol);
		}
		host = authority;
	}

	static int defaultPort(String protocol) {
		String p = protocol.toLowerCase();
		return p.equals("ftp") ? 21 : p.equals("http") ? 80 : p.equals("https") ? 443 : p.equals("sftp") ? 22 : p.equals("smtp") ? 25 : p.equals("imap") ? 143 : p.equals("pop3") ? 110 : -1;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	/** The last element of the path, without a folder's trailing slash. */
	public String getName() {
		String name = Common.last(path);
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public String getUsername() {
		if (userInfo == null) return "";
		return Common.url_decode(userInfo.indexOf(":") >= 0 ? userInfo.substring(0, userInfo.indexOf(":")) : userInfo);
	}

	public String getPassword() {
		if (userInfo == null || userInfo.indexOf(":") < 0) return "";
		return Common.url_decode(userInfo.substring(userInfo.indexOf(":") + 1));
	}

	public String toString() {
		return url;
	}

	/** The url with its password masked. */
	public String safe() {
		if (userInfo == null || userInfo.indexOf(":") < 0) return url;
		return Common.replace_str(url, userInfo + "@", userInfo.substring(0, userInfo.indexOf(":")) + ":********@");
	}

	/** The item's url with its password masked. */
	public static String safe(Properties item) {
		return new VRL(item.getProperty("url", "")).safe();
	}
}
