/*
 * Static helpers shared by the plug-in and client code: path and url string handling, a reversible
 * password wrapper, wildcard matching, deep copies of nested Properties and Vectors, console
 * logging, stream and file copying, zipping, picking a client by url protocol, and sending mail
 * through javax.mail with attachments taken from local files or downloaded through those clients.
 * Nested Properties and Vectors are written as XML by toXML and read back by fromXML. Containers
 * are marked with a type attribute, and keys that are not valid tag names go in a key attribute of
 * an item element. Every leaf comes back as its text, so non-string values return as strings.
 */
package com.crushftp.client;

/*
 * Stand-in for the host file-transfer server's client library (com.crushftp.client.Common):
 * the static helpers the plug-in and the desktop client call, written from their callers.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Common {

	/** Server-wide shared values (running_tasks, alerts_queue, global_variables, ...). */
	public static Properties System2 = new Properties();

	static final SecureRandom random = new SecureRandom();

	// ---- strings and paths

	/** Replaces every occurrence; an empty search string leaves the text unchanged. */
	public static String replace_str(String text, String find, String replace) {
		if (text == null || find == null || find.equals("")) return text;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for (int pos = text.indexOf(find); pos >= 0; pos = text.indexOf(find, start)) {
			sb.append(text, start, pos).append(replace);
			start = pos + find.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	/** The parent of a path or url, with its trailing slash. */
	public static String all_but_last(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(0, s.lastIndexOf("/") + 1);
	}

	/** The last element of a path or url (a folder keeps its trailing slash). */
	public static String last(String path) {
		return path.substring(all_but_last(path).length());
	}

	/** Resolves "." and ".." elements. */
	public static String dots(String path) {
		if (path == null) return null;
		String s = replace_str(path, "/./", "/");
		int pos;
		while ((pos = s.indexOf("/../")) > 0) {
			int prev = s.lastIndexOf("/", pos - 1);
			if (prev < 0 || s.substring(prev, pos).endsWith(":/")) break;
			s = s.substring(0, prev) + s.substring(pos + 3);
		}
		return s;
	}

	public static String url_encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			return s;
		}
	}

	/** Decodes %xx escapes and reads "+" as a space; a malformed escape is left as it is. */
	public static String url_decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String safe_filename_characters(String s) {
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < len; x++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String format_time_pretty(long secs) {
		long h = secs / 3600, m = (secs % 3600) / 60, s = secs % 60;
		return (h > 0 ? h + " hr, " : "") + (h > 0 || m > 0 ? m + " min, " : "") + s + " secs";
	}

	public static String format_bytes_short2(String bytes) {
		double b;
		try {
			b = Double.parseDouble(bytes);
		} catch (Exception e) {
			return bytes;
		}
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int u = 0;
		while (Math.abs(b) >= 1024 && u < units.length - 1) {
			b /= 1024;
			u++;
		}
		return new DecimalFormat("0.##").format(b) + " " + units[u];
	}

	public static boolean machine_is_windows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	static final String ENCRYPTED = "ENC:";
	static final SecretKeySpec key = new SecretKeySpec("stored-passwords".getBytes(StandardCharsets.UTF_8), "AES");

	/** Encrypts a stored password, or decrypts one; a text not in the encrypted form decrypts to itself. */
	public static String encryptDecrypt(String s, boolean encrypt) {
		if (s == null || (!encrypt && !s.startsWith(ENCRYPTED))) return s;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
			if (encrypt) return ENCRYPTED + Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
			return new String(c.doFinal(Base64.getDecoder().decode(s.substring(ENCRYPTED.length()))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	/** Wildcard match (* and ?) of the filter against the whole text; a null filter matches all. */
	public static boolean do_search(String filter, String text, boolean caseSensitive, int unused) {
		if (filter == null) return true;
		if (text == null) return false;
		StringBuffer regex = new StringBuffer();
		for (char ch : filter.toCharArray()) {
			if (ch == '*') regex.append(".*");
			else if (ch == '?') regex.append('.');
			else regex.append(Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	/** A deep copy of nested Properties and Vectors; other values are shared. */
	public static Object CLONE(Object o) {
		if (o instanceof Properties) {
			Properties p = new Properties();
			for (Enumeration e = ((Properties) o).keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				p.put(k, CLONE(((Properties) o).get(k)));
			}
			return p;
		}
		if (o instanceof Vector) {
			Vector v = new Vector();
			for (Object x : (Vector) o) v.addElement(CLONE(x));
			return v;
		}
		return o;
	}

	public static void log(String tag, int level, String s) {
		System.out.println(new Date() + "|" + tag + "|" + s);
	}

	public static void log(String tag, int level, Exception e) {
		System.out.println(new Date() + "|" + tag + "|" + e);
		e.printStackTrace(System.out);
	}

	// ---- the XML object format

	public static void writeXMLObject(String path, Properties p, String root) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toXML(doc, root, p));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("Can't write " + path + ": " + e, e);
		} finally {
			out.close();
		}
	}

	static Element toXML(Document doc, String name, Object o) {
		boolean valid = name.matches("[A-Za-z_][A-Za-z0-9_.-]*");
		Element el = doc.createElement(valid ? name : "item");
		if (!valid) el.setAttribute("key", name);
		if (o instanceof Properties) {
			el.setAttribute("type", "properties");
			Properties p = (Properties) o;
			for (Enumeration e = p.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				el.appendChild(toXML(doc, k.toString(), p.get(k)));
			}
		} else if (o instanceof Vector) {
			el.setAttribute("type", "vector");
			for (Object x : (Vector) o) el.appendChild(toXML(doc, (valid ? name : "item") + "_subitem", x));
		} else {
			el.setTextContent(String.valueOf(o));
		}
		return el;
	}

	public static Object readXMLObject(String path) throws IOException {
		return readXMLObject(new File(path));
	}

	public static Object readXMLObject(File f) throws IOException {
		if (!f.exists()) return null;
		InputStream in = new FileInputStream(f);
		try {
			return readXMLObject(in);
		} finally {
			in.close();
		}
	}

	public static Object readXMLObject(InputStream in) throws IOException {
		try {
			return fromXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not an XML object: " + e, e);
		}
	}

	static Object fromXML(Element el) {
		String type = el.getAttribute("type");
		if (!type.equals("properties") && !type.equals("vector")) return el.getTextContent();
		Properties p = new Properties();
		Vector v = new Vector();
		NodeList children = el.getChildNodes();
		for (int x = 0; x < children.getLength(); x++) {
			Node n = children.item(x);
			if (!(n instanceof Element)) continue;
			Element child = (Element) n;
			Object value = fromXML(child);
			if (type.equals("vector")) v.addElement(value);
			else p.put(child.hasAttribute("key") ? child.getAttribute("key") : child.getTagName(), value);
		}
		return type.equals("vector") ? (Object) v : p;
	}

	// ---- streams and files

	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeIn, boolean closeOut) throws Exception {
		streamCopier(null, null, in, out, async, closeIn, closeOut);
	}

	/** Copies in to out, on a thread of its own when async; the sockets, if given, are closed at the end. */
	public static void streamCopier(final Socket sock1, final Socket sock2, final InputStream in, final OutputStream out, boolean async, final boolean closeIn, final boolean closeOut) throws Exception {
		if (!async) {
			copyStreams(in, out, closeIn, closeOut);
			return;
		}
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					copyStreams(in, out, closeIn, closeOut);
				} catch (IOException e) {
				} finally {
					try { if (sock1 != null) sock1.close(); } catch (IOException e) {}
					try { if (sock2 != null) sock2.close(); } catch (IOException e) {}
				}
			}
		}, "streamCopier");
	}

	public static void copyStreams(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
		try {
			byte[] b = new byte[65536];
			for (int n = in.read(b); n >= 0; n = in.read(b)) {
				out.write(b, 0, n);
				out.flush();
			}
		} finally {
			if (closeIn) in.close();
			if (closeOut) out.close();
		}
	}

	public static String consumeResponse(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStreams(in, baos, true, true);
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void copy(String src, String dst, boolean overwrite) throws IOException {
		if (!overwrite && new File(dst).exists()) return;
		copyStreams(new FileInputStream(src), new FileOutputStream(dst), true, true);
	}

	/** Zips the items' files (file: urls) into zipFile, named relative to root. */
	public static void zip(String root, Vector items, String zipFile) throws Exception {
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (Object o : items) {
				String path = new VRL(((Properties) o).getProperty("url")).getPath();
				zout.putNextEntry(new ZipEntry(path.startsWith(root) ? path.substring(root.length()) : last(path)));
				copyStreams(new FileInputStream(path), zout, true, false);
				zout.closeEntry();
			}
		} finally {
			zout.close();
		}
	}

	/** Copies a class-path resource into the folder; nothing when the resource is absent. */
	public static void writeFileFromJar_plain(String resource, String folder, boolean overwrite) throws IOException {
		String name = resource.startsWith("/") ? resource : "/resources/" + resource;
		InputStream in = Common.class.getResourceAsStream(name);
		if (in == null) return;
		File f = new File(folder, last(name));
		if (f.exists() && !overwrite) {
			in.close();
			return;
		}
		copyStreams(in, new FileOutputStream(f), true, true);
	}

	// ---- clients

	/** Protocol, user info, host and port of a url, ending in "/". */
	public static String getBaseUrl(String url) {
		int start = url.indexOf("://");
		if (start < 0) return url;
		int end = url.indexOf("/", start + 3);
		return end < 0 ? url + "/" : url.substring(0, end + 1);
	}

	/** A client for the url's protocol: file, ftp or http(s). */
	public static GenericClient getClient(String url, String logHeader, Vector log) throws Exception {
		String protocol = new VRL(url).getProtocol().toLowerCase();
		if (protocol.equals("file")) return new GenericClient(url, logHeader, log);
		if (protocol.equals("ftp")) return new FTPClient(url, logHeader, log);
		if (protocol.equals("http") || protocol.equals("https")) return new HTTPClient(url, logHeader, log);
		throw new Exception("Unsupported protocol " + protocol + " in " + new VRL(url).safe());
	}

	public static GenericClient getClientReplication(String url, String logHeader, Vector log) throws Exception {
		return getClient(url, logHeader, log);
	}

	/** A plain socket to the url's host and port. */
	public static Socket getSocket(String type, VRL vrl, String use_dmz, String unused) throws IOException {
		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(vrl.getHost(), vrl.getPort()), 30000);
		return sock;
	}

	// ---- mail

	/** Sends through the SMTP server (host:port); returns a text containing "Success", or the error. */
	public static String send_mail(String server_ip, String to, String cc, String bcc, String from, String reply_to, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean ssl, boolean html, File_B[] files, Vector fileMimeTypes, Vector va_files) {
		try {
			Properties props = new Properties();
			String host = smtp_server.indexOf(":") >= 0 ? smtp_server.substring(0, smtp_server.indexOf(":")) : smtp_server;
			String port = smtp_server.indexOf(":") >= 0 ? smtp_server.substring(smtp_server.indexOf(":") + 1) : "25";
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", port);
			props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
			props.put("mail.smtp.auth", String.valueOf(!smtp_user.equals("")));
			Session session = Session.getInstance(props);
			MimeMessage m = new MimeMessage(session);
			m.setFrom(new InternetAddress(from));
			if (!reply_to.equals("")) m.setReplyTo(InternetAddress.parse(reply_to));
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if (!cc.equals("")) m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			if (!bcc.equals("")) m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
			m.setSubject(subject, "UTF-8");
			Multipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(body, (html ? "text/html" : "text/plain") + "; charset=UTF-8");
			mp.addBodyPart(text);
			for (int x = 0; files != null && x < files.length; x++) {
				if (files[x] == null) continue;
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(files[x])));
				part.setFileName(files[x].getName());
				mp.addBodyPart(part);
			}
			for (int x = 0; va_files != null && x < va_files.size(); x++) {
				Properties p = (Properties) va_files.elementAt(x);
				VRL vrl = (VRL) p.get("vrl");
				GenericClient c = getClient(getBaseUrl(vrl.toString()), "send_mail", null);
				c.login(vrl.getUsername(), vrl.getPassword(), null);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				copyStreams(c.download(vrl.getPath(), 0, -1, true), baos, true, true);
				c.logout();
				MimeBodyPart part = new MimeBodyPart();
				part.setContent(baos.toByteArray(), "application/octet-stream");
				part.setFileName(vrl.getName());
				mp.addBodyPart(part);
			}
			m.setContent(mp);
			m.setSentDate(new Date());
			if (smtp_user.equals("")) Transport.send(m);
			else Transport.send(m, smtp_user, encryptDecrypt(smtp_pass, false));
			return "Success: message sent to " + to;
		} catch (Exception e) {
			return "Error:" + e;
		}
	}
}
