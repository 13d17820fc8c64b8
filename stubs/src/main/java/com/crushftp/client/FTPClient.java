/*
 * Adapts the commons-net FTP client to GenericClient's file operations on the server named in the
 * url. Login connects, authenticates, uses passive mode unless the pasv setting is "false", and
 * switches to binary. Downloads and uploads return streams that must be closed, since closing them
 * completes the pending FTP command and records the MD5. Stat lists the parent folder and picks
 * the entry by name.
 */
package com.crushftp.client;

/*
 * Stand-in for the host's FTP client: hands on to commons-net's FTPClient.
 */

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

public class FTPClient extends GenericClient {

	org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	VRL vrl;

	public FTPClient(String url, String logHeader, Vector log) {
		super(url, logHeader, log);
		vrl = new VRL(url);
	}

	public String login(String username, String password, String clientid) throws Exception {
		ftp.connect(vrl.getHost(), vrl.getPort());
		if (!ftp.login(username, password)) throw new IOException("FTP login failure: " + ftp.getReplyString().trim());
		if (!getConfig("pasv", "true").equals("false")) ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		log("login " + vrl.safe());
		return ftp.getReplyString();
	}

	public void logout() throws Exception {
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} finally {
				ftp.disconnect();
			}
		}
	}

	Properties entry(String folder, FTPFile f) {
		Properties p = new Properties();
		String path = folder + f.getName() + (f.isDirectory() ? "/" : "");
		p.put("url", Common.getBaseUrl(url) + path.substring(1));
		p.put("name", f.getName());
		p.put("path", folder);
		p.put("type", f.isDirectory() ? "DIR" : "FILE");
		p.put("size", String.valueOf(f.getSize()));
		p.put("modified", String.valueOf(f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis()));
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		String folder = path.endsWith("/") ? path : path + "/";
		FTPFile[] files = ftp.listFiles(folder);
		for (int x = 0; files != null && x < files.length; x++) {
			if (!files[x].getName().equals(".") && !files[x].getName().equals("..")) list.addElement(entry(folder, files[x]));
		}
		return list;
	}

	public Properties stat(String path) throws Exception {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		Vector v = list(Common.all_but_last(p), new Vector());
		for (int x = 0; x < v.size(); x++) {
			Properties item = (Properties) v.elementAt(x);
			if (item.getProperty("name").equals(Common.last(p))) return item;
		}
		return null;
	}

	public InputStream download(String path, long start, long end, boolean binary) throws Exception {
		ftp.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
		if (start > 0) ftp.setRestartOffset(start);
		InputStream in = ftp.retrieveFileStream(path);
		if (in == null) throw new IOException("FTP download failed: " + ftp.getReplyString().trim());
		if (end >= 0) in = new LimitedInputStream(in, end - Math.max(start, 0));
		return new java.io.BufferedInputStream(new FilterInputStream(digest(in)) {
			public void close() throws IOException {
				super.close();
				ftp.completePendingCommand();
			}
		});
	}

	public OutputStream upload(String path, long position, boolean truncate, boolean binary) throws Exception {
		ftp.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
		OutputStream out;
		if (position == -2) out = ftp.appendFileStream(path);
		else {
			if (position > 0) ftp.setRestartOffset(position);
			out = ftp.storeFileStream(path);
		}
		if (out == null) throw new IOException("FTP upload failed: " + ftp.getReplyString().trim());
		return new Upload(digest(out)) {
			void done() throws IOException {
				ftp.completePendingCommand();
			}
		};
	}

	public boolean delete(String path) throws Exception {
		return path.endsWith("/") ? ftp.removeDirectory(path) : ftp.deleteFile(path);
	}

	public boolean rename(String from, String to) throws Exception {
		return ftp.rename(from, to);
	}

	public boolean makedir(String path) throws Exception {
		return ftp.makeDirectory(path);
	}

	public boolean makedirs(String path) throws Exception {
		String sofar = "";
		for (String part : path.split("/")) {
			if (part.equals("")) continue;
			sofar += "/" + part;
			ftp.makeDirectory(sofar);
		}
		return true;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return ftp.setModificationTime(path, sdf.format(new Date(modified)));
	}
}
