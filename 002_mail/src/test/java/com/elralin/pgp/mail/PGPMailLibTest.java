/*
 * Tests the mail-level OpenPGP library end to end with a freshly generated key pair: signing and
 * verifying, encrypting and decrypting (including armored blocks inside multipart messages), the
 * key-store forms, and inspecting recipients and signatures. One key pair is made for the class in
 * a temporary folder before any test runs. Its file paths, and a KeyStore loaded from the secret
 * file, are shared by all tests. Messages are mostly passed through sent, which writes them out
 * and parses them again, so the checks see what a receiver would see rather than the in-memory
 * objects.
 */
package com.elralin.pgp.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPLib;
import com.elralin.pgp.SignatureCheckResult;
import com.elralin.pgp.inspect.SignatureItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGPMailLibTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Paths of the armored public and secret key files, set once in keys before any test runs.
     */
    static String pub, sec;
    /**
     * Filled from the secret key file; keyStoreForms and inspect read it.
     */
    static KeyStore keyStore = new KeyStore();
    static Session session = Session.getInstance(new Properties());
    /**
     * An instance field, so JUnit gives each test its own library object.
     */
    final PGPMailLib lib = new PGPMailLib();

    @BeforeClass
    public static void keys() throws Exception {
        // This password must match the one that every decrypt and sign call in the tests passes.
        File[] keys = TestKeys.make(tmp.getRoot(), "Alice <alice@example.com>", "secret");
        pub = keys[0].getPath();
        sec = keys[1].getPath();
        keyStore.importKeyRing(sec);
    }

    static MimeMessage message(String text) throws Exception {
        MimeMessage m = new MimeMessage(session);
        m.setSubject("hello");
        m.setText(text);
        // saveChanges sets the MIME headers from the content before the message is signed or
        // encrypted.
        m.saveChanges();
        return m;
    }

    /** As sent and received: written out and parsed again. */
    static MimeMessage sent(MimeMessage m) throws Exception {
        // Headers are updated first so the written form matches the content; parsing it again
        // gives parts as a receiver would read them.
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
    }

    static String text(MimeMessage m) throws Exception {
        // trim drops the line endings that the round trip can add around a text body.
        return sent(m).getContent().toString().trim();
    }

    @Test
    public void signThenVerifyAndChangedBodyFails() throws Exception {
        MimeMessage signed = sent(lib.signMessage(message("pay 10 euros"), sec, "secret"));
        assertEquals(SignatureCheckResult.SignatureVerified, lib.verifyMessage(signed, pub));

        // After the round trip the signed message is a multipart whose part 0 is the signed body,
        // so changing its text must break the signature.
        MimeMultipart parts = (MimeMultipart) signed.getContent();
        parts.getBodyPart(0).setText("pay 1000 euros");
        assertEquals(SignatureCheckResult.SignatureBroken, lib.verifyMessage(signed, pub));
        // A plain text message and a multipart without a signature part both report no signature,
        // not a broken one.
        assertEquals(SignatureCheckResult.NoSignatureFound, lib.verifyMessage(message("plain"), pub));
        assertEquals(SignatureCheckResult.NoSignatureFound, lib.verifyMessage(multipart("mixed", part("text", "text/plain"), part("a,b", "text/csv")), pub));

        MimeMessage encoded = new MimeMessage(session);
        // Checks that signing and verifying agree on a body whose transfer encoding differs from
        // its decoded text.
        encoded.setText("\u00e4\u00f6\u00fc \u00e4\u00f6\u00fc \u00e4\u00f6\u00fc", "UTF-8"); // sent as base64
        assertEquals(SignatureCheckResult.SignatureVerified, lib.verifyMessage(sent(lib.signMessage(encoded, sec, "secret")), pub));
    }

    static String armored(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is taken as ASCII text, which the tests then embed in parts.
        new PGPLib().encryptStream(new ByteArrayInputStream(text.getBytes("UTF-8")), "text", new FileInputStream(pub), out, true, true);
        return out.toString("US-ASCII");
    }

    static MimeBodyPart part(Object content, String type) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        // A MimeMultipart becomes a nested part; a String is encoded as UTF-8 and a byte array is
        // used as it is, both under the given content type.
        if (content instanceof MimeMultipart) p.setContent((MimeMultipart) content);
        else p.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content, type)));
        return p;
    }

    static MimeMessage multipart(String subtype, MimeBodyPart... parts) throws Exception {
        MimeMultipart mm = new MimeMultipart(subtype);
        for (MimeBodyPart p : parts) mm.addBodyPart(p);
        MimeMessage m = new MimeMessage(session);
        m.setContent(mm);
        // Passed through sent so the message has parsed parts and headers, like a received one.
        return sent(m);
    }

    /**
     * Flattens a part tree depth first, ending each leaf with a bar and each nested multipart with
     * one more; for example, leaf a followed by a nested multipart holding b gives a|b||.
     */
    static String parts(Object content) throws Exception {
        if (!(content instanceof MimeMultipart)) return content.toString();
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < ((MimeMultipart) content).getCount(); x++) sb.append(parts(((MimeMultipart) content).getBodyPart(x).getContent())).append("|");
        return sb.toString();
    }

    @Test
    public void decryptInlinePartsKeepsWhatHoldsNoArmor() throws Exception {
        // A unique name, so the check below cannot see a file left by another run.
        String name = "t" + System.nanoTime() + ".txt";
        // An encrypted armored attachment named with .pgp, given as bytes of a generic type.
        MimeBodyPart attachment = part(armored("attached").getBytes("US-ASCII"), "application/octet-stream");
        attachment.setFileName(name + ".pgp");
        MimeMessage mixed = multipart("mixed", part(armored("the body"), "text/plain"), attachment, part("note", "text/plain"));
        // All three parts remain, with the armored body and attachment decrypted and the plain
        // note kept; line breaks are stripped because the round trip adds them.
        assertEquals("the body|attached|note|", parts(lib.decryptMessage(mixed, sec, "secret").getContent()).replaceAll("[\r\n]", ""));
        // Decrypting the attachment must not leave a file with its inner name in the system
        // temporary directory.
        assertTrue(!new File(System.getProperty("java.io.tmpdir"), name).exists());

        MimeBodyPart image = part(new byte[] {1, 2}, "image/png");
        image.setDisposition("inline");
        // Both alternatives and the related HTML, which sits beside an inline image, hold armored
        // blocks; the nested multipart gets a null type because part uses setContent for it.
        MimeMessage alternative = multipart("alternative", part(armored("the text"), "text/plain"), part("<p>plain</p>", "text/html"),
                part(new MimeMultipart("related", part("<p>" + armored("the html") + "</p>", "text/html"), image), null));
        // The expected string fixes the order and count of the decrypted leaves: the HTML from the
        // related part first, then the plain HTML, then the decrypted text, with no entry for the
        // image.
        assertEquals("<p>the html</p>|<p>plain</p>|the text|", parts(lib.decryptMessage(alternative, sec, "secret").getContent()).replaceAll("[\r\n]", ""));

        PGPMailInspectLib inspect = new PGPMailInspectLib();
        // Three blocks encrypted to the same key give one id, not one per block.
        assertEquals(1, inspect.listEncryptionKeyIds(alternative).length);
        assertNull(inspect.listEncryptionKeyIds(multipart("alternative", part(armored("the text"), "text/plain"), part("<p>plain</p>", "text/html"))));
    }

    @Test
    public void encryptThenDecrypt() throws Exception {
        MimeMessage encrypted = sent(lib.encryptMessage(message("the secret text"), pub));
        // The plain text must not appear in the content after the round trip.
        assertTrue(!encrypted.getContent().toString().contains("the secret text"));
        assertEquals("the secret text", text(lib.decryptMessage(encrypted, sec, "secret")));
    }

    @Test
    public void signAndEncryptThenDecrypt() throws Exception {
        // Signed with the secret key file, then sealed with the public one; decryption alone must
        // give back the text.
        MimeMessage both = sent(lib.signAndEncryptMessage(message("signed and sealed"), sec, "secret", pub));
        assertEquals("signed and sealed", text(lib.decryptMessage(both, sec, "secret")));
    }

    @Test
    public void keyStoreForms() throws Exception {
        // Recipients and signers are chosen by a part of the user id and looked up in the shared
        // key store.
        MimeMessage encrypted = sent(lib.encryptMessage(message("via the key store"), keyStore, "alice@example.com"));
        assertEquals("via the key store", text(lib.decryptMessage(encrypted, keyStore, "secret")));

        MimeMessage signed = sent(lib.signMessage(message("signed from the store"), keyStore, "alice@example.com", "secret"));
        assertEquals(SignatureCheckResult.SignatureVerified, lib.verifyMessage(signed, keyStore));
    }

    @Test
    public void inspect() throws Exception {
        PGPMailInspectLib inspect = new PGPMailInspectLib();
        // A part of the user id gives the primary key id, which is the signing key.
        long primary = keyStore.getKeyIdForUserId("alice");
        MimeMessage encrypted = sent(lib.encryptMessage(message("inspect me"), pub));
        long[] ids = inspect.listEncryptionKeyIds(encrypted);
        assertEquals(1, ids.length);
        assertTrue(ids[0] != primary); // the encryption subkey, not the primary key
        // Read with the secret key file, the algorithm must be AES-256.
        assertEquals(CypherAlgorithm.Enum.AES_256, inspect.getCypherAlgorithmUsed(encrypted, sec, "secret"));

        MimeMessage signed = sent(lib.signMessage(message("signed"), sec, "secret"));
        // With no key given, each item carries the signer's key id but no user id.
        SignatureItem[] unchecked = inspect.listSignatures(signed);
        assertEquals(primary, unchecked[0].getKeyId());
        assertNull(unchecked[0].getUserId());
        // With the public key file, the signer's key is known and its first user id is reported.
        SignatureItem[] checked = inspect.listSignatures(signed, pub, null);
        assertArrayEquals(new String[] {"Alice <alice@example.com>"}, new String[] {checked[0].getUserId()});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        signed.writeTo(raw);
        // Relabels the signature part as a generic octet stream, to check that the signature is
        // still found when the part lacks the signature type.
        MimeMessage octets = new MimeMessage(session, new ByteArrayInputStream(raw.toString("US-ASCII").replace("application/pgp-signature", "application/octet-stream").getBytes("US-ASCII")));
        assertEquals(primary, inspect.listSignatures(octets)[0].getKeyId());
    }
}
