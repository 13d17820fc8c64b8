import com.elralin.pgp.SignatureCheckResult;
import com.elralin.pgp.mail.PGPMailLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * The mail library in use: signs a message and verifies it, then encrypts it and decrypts it.
 *
 * Usage: MailExample message.txt public.asc secret.asc password
 */
public class MailExample {

	public static void main(String[] args) throws Exception {
		Session session = Session.getInstance(new Properties());
		MimeMessage message = new MimeMessage(session);
		message.setSubject("Example");
		// "UTF8" is a Java alias for UTF-8.
		message.setText(new String(Files.readAllBytes(Paths.get(args[0])), "UTF8"));
		message.saveChanges();
		PGPMailLib lib = new PGPMailLib();

		// Signs with the secret ring args[2] and its password args[3], then verifies with the
		// public ring args[1].
		MimeMessage signed = sent(session, lib.signMessage(message, args[2], args[3]));
		SignatureCheckResult result = lib.verifyMessage(signed, args[1]);
		System.out.println("signature: " + result);

		// The original message again, so this shows plain encryption, not sign-then-encrypt.
		MimeMessage encrypted = sent(session, lib.encryptMessage(message, args[1]));
		MimeMessage decrypted = sent(session, lib.decryptMessage(encrypted, args[2], args[3]));
		System.out.println("decrypted text: " + decrypted.getContent());
	}

	/** The message as a receiver gets it: written out and read back. */
	static MimeMessage sent(Session session, MimeMessage m) throws Exception {
		// The headers are updated before writing, and reading the bytes back gives exactly what a
		// receiver would parse.
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
	}
}
