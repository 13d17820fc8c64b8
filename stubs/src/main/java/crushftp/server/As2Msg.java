package crushftp.server;

/*
 * Stand-in for the host's AS2 engine, plain: createMessage packs the file as the message body
 * and records its MIC (base64 SHA-1 of the body, then ", sha1"); signing, encryption and
 * compression settings are not applied. doPost sends the body as an HTTP POST with the AS2
 * partner headers over the given socket and reads the synchronous receipt (MDN).
 */

import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

public class As2Msg {

	/** Algorithm names as the task's settings give them -> numbers. */
	public static Properties algorithmLookup = new Properties();
	/** Receipts by message id, shared with the task's receipt worker. */
	public static Properties mdnResponses = new Properties();

	static {
		String[] names = {"none", "md5", "sha1", "sha-1", "sha256", "sha-256", "3des", "des", "rc2", "aes128", "aes192", "aes256"};
		for (int x = 0; x < names.length; x++) algorithmLookup.put(names[x], String.valueOf(x));
	}

	public static String mic(byte[] body) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body)) + ", sha1";
	}

	public Object createMessage(Properties msgInfo, Object data, boolean compress, int signType, String signKeystoreFormat, String signKeystorePath, String signKeystorePassword, String signKeyPassword, String signKeyAlias, int encryptType, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String fileName, Properties otherParams) throws Exception {
		byte[] body = data instanceof File ? Files.readAllBytes(((File) data).toPath()) : (byte[]) data;
		msgInfo.put("mic", mic(body));
		msgInfo.put("fileName", fileName);
		return body;
	}

	/** Posts the message and returns oid, async, original-message-id and received-content-mic. */
	public Properties doPost(Socket sock, Object unused, String user, String pass, boolean expect100, Object data, String fromPartner, String toPartner, String subject, String from, String recipientUrl, String responseUrl, boolean async, String signKeystorePath, String signKeystorePassword, String signKeyPassword, boolean unused2, String keystorePath, String keystorePass, String keyPass, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String encryptKeyAlias2, Properties otherParams, String useDmz) throws Exception {
		byte[] body = (byte[]) data;
		String oid = "<" + Common.makeBoundary(16) + "@" + fromPartner + ">";
		VRL vrl = new VRL(recipientUrl);
		StringBuffer head = new StringBuffer();
		head.append("POST ").append(vrl.getPath()).append(" HTTP/1.1\r\n");
		head.append("Host: ").append(vrl.getHost()).append(":").append(vrl.getPort()).append("\r\n");
		head.append("AS2-Version: 1.1\r\nAS2-From: ").append(fromPartner).append("\r\nAS2-To: ").append(toPartner).append("\r\n");
		head.append("Subject: ").append(subject).append("\r\nFrom: ").append(from).append("\r\nMessage-ID: ").append(oid).append("\r\n");
		head.append("Disposition-Notification-To: ").append(responseUrl).append("\r\n");
		if (async) head.append("Receipt-Delivery-Option: ").append(responseUrl).append("\r\n");
		head.append("Content-Type: application/octet-stream\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		try {
			OutputStream out = sock.getOutputStream();
			out.write(head.toString().getBytes("UTF8"));
			out.write(body);
			out.flush();
			Properties mdn = new Properties();
			mdn.put("oid", oid);
			mdn.put("async", String.valueOf(async));
			InputStream in = sock.getInputStream();
			String status = readLine(in);
			if (status == null || status.indexOf(" 200") < 0) throw new Exception("AS2 post refused: " + status);
			int length = -1;
			for (String line = readLine(in); line != null && !line.equals(""); line = readLine(in)) {
				if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
			}
			ByteArrayOutputStream receipt = new ByteArrayOutputStream();
			for (int x = 0, b; (length < 0 || x < length) && (b = in.read()) >= 0; x++) receipt.write(b);
			for (String line : new String(receipt.toByteArray(), "UTF8").split("\r?\n")) {
				if (line.indexOf(":") > 0) mdn.put(line.substring(0, line.indexOf(":")).trim().toLowerCase(), line.substring(line.indexOf(":") + 1).trim());
			}
			return mdn;
		} finally {
			sock.close();
		}
	}

	static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) return null;
		for (; b >= 0 && b != '\n'; b = in.read()) if (b != '\r') line.write(b);
		return new String(line.toByteArray(), "UTF8");
	}
}
