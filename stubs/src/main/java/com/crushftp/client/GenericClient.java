/*
 * Works on local files by path and is the base the FTP and HTTP clients extend. Listing and stat
 * describe each file as a Properties item (url, name, path, type, size, modified), and transfer
 * streams are wrapped by digest, so closing one stores the MD5 of the bytes passed for getLastMd5.
 * Downloads honour a start offset and an end limit through LimitedInputStream. Uploads append at
 * -2, overwrite at 0 or below, and otherwise write from the given position, cutting the file there
 * when truncate is set. copyConnectionItems keeps only the connectionKeys and keys ending in
 * _script.
 */
package com.crushftp.client;

/*
 * Stand-in for the host's client base class (com.crushftp.client.GenericClient). As created by
 * Common.getClient for file: urls it is the local file client: paths are this machine's paths.
 * The ftp: and http: clients extend it.
 */

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class GenericClient {

	/** The item keys that carry a connection's settings from task to task. */
	static final String[] connectionKeys = {"ssh_private_key", "ssh_private_key_pass", "ssh_two_factor", "keystore_path", "trustore_path", "keystore_pass", "key_pass", "acceptAnyCert", "use_dmz", "pasv", "simple", "cwd_list", "no_os400", "no_stat", "secure_data", "ascii"};

	protected String url;
	protected String logHeader;
	protected Vector log;
	protected Properties config = new Properties();
	protected String lastMd5 = "";

	public GenericClient(String url, String logHeader, Vector log) {
		this.url = url;
		this.logHeader = logHeader;
		this.log = log;
	}

	/** The connection settings an item carries. */
	public static Properties copyConnectionItems(Properties item) {
		Properties p = new Properties();
		for (Enumeration e = item.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			boolean connection = key.endsWith("_script");
			for (int x = 0; !connection && x < connectionKeys.length; x++) connection = connectionKeys[x].equals(key);
			if (connection) p.put(key, item.get(key));
		}
		return p;
	}

	protected void log(String s) {
		if (log != null) log.addElement(logHeader + ":" + s);
	}

	public String login(String username, String password, String clientid) throws Exception {
		log("login " + url);
		return "Success";
	}

	public void logout() throws Exception {
		log("logout " + url);
	}

	public void close() throws Exception {
	}

	public void setConfig(String key, Object value) {
		if (value != null) config.put(key, value);
	}

	public String getConfig(String key) {
		return getConfig(key, null);
	}

	public String getConfig(String key, String defaultValue) {
		Object o = config.get(key);
		return o == null ? defaultValue : o.toString();
	}

	public void setConfigObj(Properties config) {
		this.config = config;
	}

	public void setupConfig(Properties prefs, Properties item) {
		for (Enumeration e = prefs.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			setConfig(key, prefs.get(key));
		}
	}

	/** An item describing the file or folder: url, name, path (its folder), type, size, modified. */
	public static Properties entry(File f) {
		Properties p = new Properties();
		String path = f.getAbsolutePath() + (f.isDirectory() ? "/" : "");
		p.put("url", "file://" + path);
		p.put("name", f.getName());
		p.put("path", Common.all_but_last(path));
		p.put("type", f.isDirectory() ? "DIR" : "FILE");
		p.put("size", String.valueOf(f.isDirectory() ? 0 : f.length()));
		p.put("modified", String.valueOf(f.lastModified()));
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		File[] files = new File(path).listFiles();
		for (int x = 0; files != null && x < files.length; x++) list.addElement(entry(files[x]));
		return list;
	}

	public Properties stat(String path) throws Exception {
		File f = new File(path);
		return f.exists() ? entry(f) : null;
	}

	/** Reads from start (0 or -1: the beginning) to end (-1: the end of the file). */
	public InputStream download(String path, long start, long end, boolean binary) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		if (start > 0) raf.seek(start);
		InputStream in = Channels.newInputStream(raf.getChannel());
		if (end >= 0) in = new LimitedInputStream(in, end - Math.max(start, 0));
		return new BufferedInputStream(digest(in));
	}

	/** Writes at position (0: from the start, > 0: resuming there, -2: appending), making missing folders. */
	public OutputStream upload(String path, long position, boolean truncate, boolean binary) throws Exception {
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		if (position == -2) return digest(new FileOutputStream(f, true));
		if (position <= 0) return digest(new FileOutputStream(f, false));
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.seek(position);
		if (truncate) raf.setLength(position);
		return digest(Channels.newOutputStream(raf.getChannel()));
	}

	public boolean delete(String path) throws Exception {
		File f = new File(path);
		File[] files = f.listFiles();
		for (int x = 0; files != null && x < files.length; x++) delete(files[x].getPath());
		return f.delete();
	}

	/** Renames; an existing target is not replaced. */
	public boolean rename(String from, String to) throws Exception {
		if (new File(to).exists() && !new File(to).getCanonicalPath().equals(new File(from).getCanonicalPath())) return false;
		return new File(from).renameTo(new File(to));
	}

	public boolean makedir(String path) throws Exception {
		return new File(path).mkdir();
	}

	public boolean makedirs(String path) throws Exception {
		File f = new File(path);
		if (!f.mkdirs() && !f.isDirectory()) throw new IOException("Could not make the folder " + path);
		return true;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return new File(path).setLastModified(modified);
	}

	public long getLength(String path) throws Exception {
		Properties p = stat(path);
		return p == null ? 0 : Long.parseLong(p.getProperty("size"));
	}

	public long getLastModified(String path) throws Exception {
		Properties p = stat(path);
		return p == null ? 0 : Long.parseLong(p.getProperty("modified"));
	}

	/** The MD5 (hex) of the bytes of the last download or upload. */
	public String getLastMd5() {
		return lastMd5;
	}

	protected InputStream digest(InputStream in) throws Exception {
		final MessageDigest md5 = MessageDigest.getInstance("MD5");
		return new FilterInputStream(in) {
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0) md5.update((byte) b);
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) md5.update(b, off, n);
				return n;
			}

			public void close() throws IOException {
				super.close();
				lastMd5 = new BigInteger(1, md5.digest()).toString(16);
			}
		};
	}

	protected OutputStream digest(OutputStream out) throws Exception {
		final MessageDigest md5 = MessageDigest.getInstance("MD5");
		return new FilterOutputStream(out) {
			public void write(int b) throws IOException {
				out.write(b);
				md5.update((byte) b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				md5.update(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				lastMd5 = new BigInteger(1, md5.digest()).toString(16);
			}
		};
	}

	/** An upload's stream, which finishes the transfer once it is closed. */
	abstract static class Upload extends FilterOutputStream {
		Upload(OutputStream out) {
			super(out);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		public void close() throws IOException {
			super.close();
			done();
		}

		abstract void done() throws IOException;
	}

	/** Ends after len bytes. */
	static class LimitedInputStream extends FilterInputStream {
		long left;

		LimitedInputStream(InputStream in, long len) {
			super(in);
			left = len;
		}

		public int read() throws IOException {
			if (left <= 0) return -1;
			int b = super.read();
			if (b >= 0) left--;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) return -1;
			int n = super.read(b, off, (int) Math.min(len, left));
			if (n > 0) left -= n;
			return n;
		}
	}
}
