package com.elralin.pgp.mail;

import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPLib;
import com.elralin.pgp.SignatureCheckResult;
import com.elralin.pgp.bc.DirectByteArrayOutputStream;
import com.elralin.pgp.bc.IOUtil;
import com.elralin.pgp.mail.helper.ByteArrayDataSource;
import com.elralin.pgp.mail.helper.MimeUtils;
import com.elralin.pgp.mail.helper.MultipartEncrypted;
import com.elralin.pgp.mail.helper.UpdatableMBP;
import com.sun.mail.util.CRLFOutputStream;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Signs, encrypts, decrypts and verifies MIME messages with OpenPGP.
 */
public class PGPMailLib {
	/**
	 * Size handed to every in-memory output buffer: 1024 * 1024 = 1,048,576 bytes, used on each
	 * call whatever the message size.
	 */
	protected static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
    /**
     * All PGP operations and the ASCII version header setting go through this single instance.
     */
    PGPLib pgpImpl = new PGPLib();


    /**
     * Each instance reads the JVM system properties and builds a session from them during field
     * initialization, even when a session is passed to the constructor afterwards.
     */
    Properties properties = System.getProperties();
    Session session = Session.getInstance(properties);

  
    /**
     * When true the created archives will be protected with MDC (Modification Detection Code)
     */
    private boolean integrityProtect = true;


    /**
     * Constructs a new <code>PGPMailLib</code> object with the default settings
     */
    public PGPMailLib() {
        // These registrations change the JVM-wide default CommandMap, so they affect every
        // JavaMail user in the process, and each new PGPMailLib adds the entries again. The cast
        // requires the default map to be a MailcapCommandMap; any other type fails with
        // ClassCastException.
        MailcapCommandMap mailcapMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // application/pgp-signature content is read through the plain-text handler, so
        // getContent() yields a String. verifyMultipart and verify cast the signature part's
        // content to String and depend on this entry.
        mailcapMap.addMailcap("application/pgp-signature;;x-java-content-handler=com.sun.mail.handlers.text_plain");
        CommandMap.setDefaultCommandMap(mailcapMap);

        mailcapMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // application/pgp-keys parts get their own content handler, used whenever such a part's
        // content is read.
        mailcapMap.addMailcap("application/pgp-keys;;x-java-content-handler=com.elralin.pgp.mail.helper.ApplicationPGPKeysHandler");
        CommandMap.setDefaultCommandMap(mailcapMap);

        mailcapMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // These standard types are mapped to the listed handlers explicitly, so text, multipart
        // and message/rfc822 content decodes through them whatever the default map held before.
        mailcapMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailcapMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailcapMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailcapMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailcapMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mailcapMap);

    }

    /**
     * Constructs a new <code>PGPMailLib</code> object with the specified settings
     *
     * @param session the session
     */
    public PGPMailLib(Session session) {
        // This constructor does not register the mailcap entries, so content decoding relies on
        // what the default CommandMap already holds. The session built from the system properties
        // during field initialization is replaced by the given one.
        this.session = session;

    }

    public boolean isIntegrityProtectArchives() {
        return integrityProtect;
    }

    /**
     * Sets whether the created archives are integrity protected
     *
     * @param integrityProtect true to integrity protect the created archives
     */
    public void setIntegrityProtectArchives(boolean integrityProtect) {
        // Takes effect for encryptions started after the call, since encrypt and signAndEncrypt
        // read the field each time they run.
        this.integrityProtect = integrityProtect;
    }

    /**
     * Gets a string representing the "Version: " header associated with ASCII armored output
     *
     * @return a string representing the version header
     */
    public String getAsciiVersionHeader() {
        return pgpImpl.getAsciiVersionHeader();
    }

    /**
     * Sets a string to be associated with the "Version: " header in ASCII armored output
     *
     * @param header the name to be associated with the armor
     */
    public void setAsciiVersionHeader(String header) {
        // The header is kept on the shared PGPLib instance, so it applies to all armored output
        // produced by this object.
        pgpImpl.setAsciiVersionHeader(header);
    }

    /**
     * The keystore takes precedence: the key ring file is opened only when ksStore is null.
     */
    private ByteArrayInputStream decrypt(InputStream pse, String pathToSecretKeyRing, KeyStore ksStore,
                                         String password)
            throws PGPException, IOException {
        DirectByteArrayOutputStream unco = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);

        if (ksStore != null) {
            pgpImpl.decryptStream(pse, ksStore, password, unco);
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(pathToSecretKeyRing);
                pgpImpl.decryptStream(pse, fis, password, unco);
            } finally {
                IOUtil.closeStream(fis);
            }
        }
        // Only the first size() bytes of the array hold output, so the returned stream is bounded
        // by size().
        return new ByteArrayInputStream(unco.getArray(), 0, unco.size());
    }

    /**
     * Encrypts mime message using PGP and the supplied public key
     *
     * @param session          the session to use
     * @param message          the mime message to encrypt
     * @param publicKeyLocalURL a string representing the local URL for the key used as a public keyring to encrypt the
     *                         message
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(Session session, MimeMessage message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        // Every original header line is copied, Content-Type included. JavaMail resets the content
        // headers when setContent runs below, so the encrypted type takes their place.
        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            String next = enu.nextElement();
            tmp.addHeaderLine(next);
        }

        UpdatableMBP updatable = new UpdatableMBP();
        // Only the body and its content type go into the encrypted part. The copied headers,
        // subject and addresses among them, stay readable on the outer message.
        updatable.setContent(message.getContent(), message.getContentType());
        updatable.updateMyHeaders();

        FileInputStream keyFis = null;
        try {
            keyFis = new FileInputStream(publicKeyLocalURL);
            // With a key file, the keystore is null and the key id -1L is never used, because
            // encrypt consults the keystore only when no key streams are given.
            MimeBodyPart encrypted = encryptPart(updatable, keyFis, null, -1L);
            tmp.setContent(encrypted.getContent(), encrypted.getContentType());
        } finally {
            IOUtil.closeStream(keyFis);
        }
        return tmp;
    }

    /**
     * Encrypts mime message using PGP and the supplied public key
     *
     * @param message			the mime message to encrypt
     * @param publicKeysLocalURL a list of strings representing the local URLs for the keys used as a public keyring to
     *                         encrypt the message
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(MimeMessage message, String[] publicKeysLocalURL)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            String next = enu.nextElement();
            tmp.addHeaderLine(next);
        }

        UpdatableMBP updatable = new UpdatableMBP();
        updatable.setContent(message.getContent(), message.getContentType());
        updatable.updateMyHeaders();

        // Files are opened in array order. If one fails to open, the finally block still visits
        // every slot, including those never filled.
        InputStream[] keyFisArray = new InputStream[publicKeysLocalURL.length];
        try {
            for (int i=0; i<publicKeysLocalURL.length; i++)
               keyFisArray[i] = new FileInputStream(publicKeysLocalURL[i]);

            MimeBodyPart encrypted = encryptPart(updatable, keyFisArray, null, -1L);
            tmp.setContent(encrypted.getContent(), encrypted.getContentType());
        }
        finally {
            for (int i=0; i<keyFisArray.length; i++) {
                IOUtil.closeStream(keyFisArray[i]);
            }
        }
        return tmp;
    }


    /**
     * Encrypts mime message using PGP and the supplied keystore and recipients
     *
     * @param message		    the mime message to encrypt
     * @param keystore          a keystore holding the keys to be used for encryption
	 * @param str_encryptionUserIds an array of strings holding the user ids of the recipients
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(MimeMessage message, KeyStore keystore, String[] str_encryptionUserIds)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();

        while (enu.hasMoreElements()) {
            String next = enu.nextElement();
            tmp.addHeaderLine(next);
        }

        UpdatableMBP updatable = new UpdatableMBP();
        updatable.setContent(message.getContent(), message.getContentType());
        updatable.updateMyHeaders();

        // User ids are resolved to key ids before anything is encrypted, one id per user id, in
        // the same order.
        long [] keyIds = new long[str_encryptionUserIds.length];
		for (int i=0; i<str_encryptionUserIds.length; i++)
		{
			keyIds[i] = keystore.getKeyIdForUserId(str_encryptionUserIds[i]);
		}

        // The empty stream array makes encrypt take the keystore path with these key ids.
        MimeBodyPart encrypted = encryptPart(updatable, new InputStream[] {}, keystore, keyIds);
        tmp.setContent(encrypted.getContent(), encrypted.getContentType());

        return tmp;
    }

    /**
     * Encrypts mime message using PGP and the supplied keystore and recipients
     *
     * @param message		    the mime message to encrypt
     * @param keystore          a keystore holding the keys to be used for encryption
     * @param encryptionKeyIds an array of longs holding the key ids of the recipients
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(MimeMessage message, KeyStore keystore, long[] encryptionKeyIds)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();

        while (enu.hasMoreElements()) {
            String next = enu.nextElement();
            tmp.addHeaderLine(next);
        }

        UpdatableMBP updatable = new UpdatableMBP();
        updatable.setContent(message.getContent(), message.getContentType());
        updatable.updateMyHeaders();

        // The empty stream array selects the keystore path with the given key ids.
        MimeBodyPart encrypted = encryptPart(updatable, new InputStream[] {}, keystore, encryptionKeyIds);
        tmp.setContent(encrypted.getContent(), encrypted.getContentType());

        return tmp;
    }

     /**
     * Encrypts mime message using PGP and the supplied public key
     *
     * @param message			the mime message to encrypt
	 * @param publicKeyLocalURL	a string representing the local URL for the key used as a public keyring to encrypt the message
     * @return the encrypted mime Message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(MimeMessage message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        return encryptMessage (session, message, publicKeyLocalURL);
    }

    /**
     * Encrypts mime message using PGP and the supplied keystore
     *
     * @param session           the session to use
     * @param message           the mime message to encrypt
     * @param keystore			the source keystore
     * @param encryptionUserId	the string with the user id of the user to whom the message should be encrypted
     * @return the encrypted Mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(Session session, MimeMessage message, KeyStore keystore, String encryptionUserId)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            String next = enu.nextElement();
            tmp.addHeaderLine(next);
        }

        UpdatableMBP updatable = new UpdatableMBP();
        updatable.setContent(message.getContent(), message.getContentType());
        updatable.updateMyHeaders();

        // The user id is resolved to a single key id before encryption starts.
        long keyId = keystore.getKeyIdForUserId(encryptionUserId);

        // The empty stream array selects the keystore path.
        MimeBodyPart encrypted = encryptPart(updatable, new InputStream[] {}, keystore, keyId);
        tmp.setContent(encrypted.getContent(), encrypted.getContentType());
        return tmp;
    }

    /**
     * Encrypts mime message using PGP and the supplied keystore
     *
     * @param message           the mime message to encrypt
     * @param keystore			the source keystore
     * @param encryptionUserId	the string with the user id of the user to whom the message should be encrypted
     * @return the encrypted Mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(MimeMessage message, KeyStore keystore, String encryptionUserId)
            throws MessagingException, IOException,  PGPException {
        return encryptMessage(session, message, keystore, encryptionUserId);
    }

    /**
     * Encrypts mime message using PGP and the supplied keystore
     *
     * @param session           the session to use
     * @param message           the mime message to encrypt
     * @param keystore			the source keystore
     * @param encryptionKeyId	the key id of the user to whom the message should be encrypted
     * @return the encrypted Mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(Session session, MimeMessage message, KeyStore keystore, long encryptionKeyId)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            String next = enu.nextElement();
            tmp.addHeaderLine(next);
        }

        UpdatableMBP updatable = new UpdatableMBP();
        updatable.setContent(message.getContent(), message.getContentType());
        updatable.updateMyHeaders();


        // The empty stream array selects the keystore path with this key id.
        MimeBodyPart encrypted = encryptPart(updatable, new InputStream[] {}, keystore, encryptionKeyId);
        tmp.setContent(encrypted.getContent(), encrypted.getContentType());
        return tmp;
    }

    /**
     * Encrypts mime message using PGP and the supplied keystore
     *
     * @param message           the mime message to encrypt
     * @param keystore			the source keystore
     * @param encryptionKeyId	the key id of the user to whom the message should be encrypted
     * @return the encrypted Mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage encryptMessage(MimeMessage message, KeyStore keystore, long encryptionKeyId)
            throws MessagingException, IOException,  PGPException {
        return encryptMessage(session, message, keystore, encryptionKeyId);
    }


    /**
     * Decrypts mime message using PGP and the supplied secret key
     *
     * @param message			the mime message to decrypt
     * @param secretKeyLocalURL	the local URL for the key used as a secret keyring to decrypt the
     *     							message
     * @param passPhrase			a password for the key
     * @return the decrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage decryptMessage(MimeMessage message, String secretKeyLocalURL, String passPhrase)
            throws MessagingException, IOException, PGPException {

        // Multipart content is decrypted as a MIME structure and String content as an inline
        // armored message. Any other content type makes the method return null.
        Object o = message.getContent();
        if (o instanceof Multipart) {
            BodyPart decrypt = decryptMultipart((MimeMultipart) o, secretKeyLocalURL, passPhrase);
            MimeMessage tmp = new MimeMessage(session);
            Enumeration<String> enu = message.getAllHeaderLines();
            while (enu.hasMoreElements()) {
                String next = enu.nextElement();
                tmp.addHeaderLine(next);
            }

            // The decrypted part's data handler becomes the new body; the copied header lines stay
            // as in the source, apart from the content headers.
            tmp.setDataHandler(decrypt.getDataHandler());
            return tmp;
        } else if (o instanceof String) {
            MimeMessage tmp = new MimeMessage(session);
            Enumeration<String> enu = message.getAllHeaderLines();
            while (enu.hasMoreElements()) {
                String next = enu.nextElement();
                tmp.addHeaderLine(next);
            }
            // setText makes the result a text/plain message whatever the source content type was.
            tmp.setText(pgpImpl.decryptString((String) o, secretKeyLocalURL, passPhrase));
            return tmp;
        }
        return null;

    }


    /**
     * Decrypts mime message using PGP and the supplied keystore
     *
     * @param message			the mime message to decrypt
	 * @param ksSource			the keystore containing the key which is used to decrypt the message
     * @param passPhrase		a password for the key
     * @return the decrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage decryptMessage(MimeMessage message, KeyStore ksSource, String passPhrase)
            throws MessagingException, IOException, PGPException {

        Object o = message.getContent();
        if (o instanceof Multipart) {
            BodyPart decrypt = decryptMultipart((MimeMultipart) o, ksSource, passPhrase);
            MimeMessage tmp = new MimeMessage(session);
            Enumeration<String> enu = message.getAllHeaderLines();
            while (enu.hasMoreElements()) {
                String next = enu.nextElement();
                tmp.addHeaderLine(next);
            }

            tmp.setDataHandler(decrypt.getDataHandler());
            return tmp;
        } else if (o instanceof String) {
            MimeMessage tmp = new MimeMessage(session);
            Enumeration<String> enu = message.getAllHeaderLines();
            while (enu.hasMoreElements()) {
                String next = enu.nextElement();
                tmp.addHeaderLine(next);
            }
            // setText makes the result a text/plain message whatever the source content type was.
            tmp.setText(pgpImpl.decryptString((String) o, ksSource, passPhrase));
            return tmp;
        }
        return null;
    }

    /**
     * Decrypts mime message using PGP and the supplied secret key
     *
     * @param session			the session to use to create the decrypted message
     * @param message           the mime message to decrypt
     * @param secretKeyLocalURL	the local URL for the key used as a secret keyring to decrypt the
     *     							message
     * @param passPhrase			a password for the key
     * @return the decrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage decryptMessage(Session session, MimeMessage message, String secretKeyLocalURL, String passPhrase)
            throws MessagingException, IOException, PGPException {

        Object o = message.getContent();
        if (o instanceof Multipart) {
            BodyPart decrypt = decryptMultipart((MimeMultipart) o, secretKeyLocalURL, passPhrase);
            MimeMessage tmp = new MimeMessage(session);
            Enumeration<String> enu = message.getAllHeaderLines();
            while (enu.hasMoreElements()) {
                String next = enu.nextElement();
                tmp.addHeaderLine(next);
            }

            tmp.setDataHandler(decrypt.getDataHandler());
            return tmp;
        } else if (o instanceof String) {
            MimeMessage tmp = new MimeMessage(session);
            Enumeration<String> enu = message.getAllHeaderLines();
            while (enu.hasMoreElements()) {
                String next = enu.nextElement();
                tmp.addHeaderLine(next);
            }
            // setText makes the result a text/plain message whatever the source content type was.
            tmp.setText(pgpImpl.decryptString((String) o, secretKeyLocalURL, passPhrase));
            return tmp;
        }
        return null;
    }

    public MimeBodyPart encryptPart(MimeBodyPart message, InputStream pubkey, KeyStore keystore, long encryptionKeyId)
            throws MessagingException, IOException,  PGPException {
        return encryptPart(message, new InputStream[] {pubkey}, keystore, encryptionKeyId);
    }

    public MimeBodyPart encryptPart(MimeBodyPart message, InputStream[] pubkeyArray, KeyStore keystore, long encryptionKeyId)
            throws MessagingException, IOException,  PGPException {

        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        message.writeTo(bos);

        // The whole part is serialized, headers included, so the ciphertext holds a complete MIME
        // part that decryptMultipart can parse back into a MimeBodyPart.
        return createEncryptedPart(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), pubkeyArray, keystore, new long [] {encryptionKeyId});
    }

    public MimeBodyPart encryptPart(MimeBodyPart message, InputStream[] pubkeyArray, KeyStore keystore, long[] encryptionKeyIds)
            throws MessagingException, IOException,  PGPException {

        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        message.writeTo(bos);

        return createEncryptedPart(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), pubkeyArray, keystore, encryptionKeyIds);
    }

    protected MimeBodyPart createEncryptedPart(InputStream ins, InputStream pubKey, KeyStore keystore, long encryptionKeyId)
            throws MessagingException, IOException,  PGPException {
       return createEncryptedPart(ins, new InputStream[] {pubKey}, keystore, new long[] {encryptionKeyId});
    }

    protected MimeBodyPart createEncryptedPart(InputStream ins, InputStream[] pubKeyArray, KeyStore keystore, long[] encryptionKeyIds)
            throws MessagingException, IOException,  PGPException {

        ContentType ctb = new ContentType("multipart/encrypted");
        ctb.setParameter("protocol", "application/pgp-encrypted");

        MimeMultipart pgpPart = new MultipartEncrypted(ctb);

        MimeBodyPart encrypted = new MimeBodyPart();
        // The control part carries the fixed text "Version: 1" with type
        // application/pgp-encrypted; decryptMultipart rejects part 0 of any other type. getBytes()
        // uses the platform charset, which gives the same bytes for this ASCII text.
        ByteArrayDataSource bads = new ByteArrayDataSource("Version: 1".getBytes(), "pgpapp", "application/pgp-encrypted");

        DataHandler dh = new DataHandler(bads);
        encrypted.setDataHandler(dh);

        MimeBodyPart bp = new MimeBodyPart();
        byte [] barr = encrypt(ins, pubKeyArray, keystore, encryptionKeyIds);
        // The ciphertext travels as application/octet-stream. decryptMultipart accepts no other
        // type for part 1.
        ByteArrayDataSource bs = new ByteArrayDataSource(barr, "message", "application/octet-stream");
        DataHandler dh1 = new DataHandler(bs);
        bp.setFileName("message");
        bp.setDataHandler(dh1);

        // The order must stay control part first, ciphertext second, because decryptMultipart
        // reads them by index 0 and 1.
        pgpPart.addBodyPart(encrypted); //version
        pgpPart.addBodyPart(bp);        //content

        UpdatableMBP mbp = new UpdatableMBP();
        mbp.setContent(pgpPart);
        mbp.updateMyHeaders();

        return mbp;
    }

    /**
     * Decrypts mime body part using PGP and the supplied secret key
     *
     * @param message			the mime message to decrypt
     * @param secretKeyLocalURL	the local URL for the key used as a secret keyring to decrypt the
     *     							message
     * @param passPhrase			a password for the key
     * @return the decrypted mime body part
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart decryptBodyPart(MimeBodyPart message, String secretKeyLocalURL, String passPhrase)
            throws MessagingException, IOException, PGPException {

        String sct = message.getContentType();

        ContentType ctb = new ContentType(sct);
        // Only a multipart/encrypted part is accepted; anything else raises a MessagingException
        // that names the type found.
        if ((sct != null) && ctb.getBaseType().equalsIgnoreCase("multipart/encrypted")) {
            return decryptMultipart((MimeMultipart) message.getContent(), secretKeyLocalURL, passPhrase);
        } else {
            throw new MessagingException(
                    "error in content type:  expected 'multipart/encrypted', got '" + sct + "'");
        }
    }

    private void handleAlternative(Multipart mixed, MimePart alternative, String secretKeyLocalURL,
                                   KeyStore ksObject,
                                   String passPhrase)
            throws MessagingException, IOException,  PGPException {
        // Each branch decrypts one kind of part and appends the result to mixed. A part that
        // matches no branch and has an inline disposition is left out.
        if (alternative.isMimeType("text/plain")) {

            // text/plain content must be the armored message as a String. The decrypted text is
            // stored as UTF-8.
            String decrypted = "";
            if (ksObject != null) {
                decrypted = pgpImpl.decryptString((String) alternative.getContent(), ksObject, passPhrase);
            } else {
                decrypted = pgpImpl.decryptString((String) alternative.getContent(), secretKeyLocalURL, passPhrase);
            }
            MimeBodyPart n = new MimeBodyPart();
            n.setText(decrypted, "utf-8");
            mixed.addBodyPart(n);

        } else if (alternative.isMimeType("text/html")) {
            String str = ((String) alternative.getContent());
            // HTML without both armor markers holds nothing to decrypt and is kept as it is.
            if (str.indexOf("-----BEGIN PGP MESSAGE-----") < 0 || str.indexOf("-----END PGP MESSAGE-----") < 0) {
                mixed.addBodyPart((BodyPart) alternative);
                return;
            }
            // The block runs from the start of the BEGIN line to the end of the END line, and only
            // that span is decrypted.
            String inEnc = str.substring(str.indexOf("-----BEGIN PGP MESSAGE-----"),
                    str.indexOf("-----END PGP MESSAGE-----") + ("-----END PGP MESSAGE-----").length());
            // strip the html markup that may surround the armored block
            inEnc = inEnc.replaceAll("\\<.*?>", "");
            // The &nbsp; and &amp; sequences are deleted, not turned back into characters.
            inEnc = inEnc.replace("&nbsp;", "");
            inEnc = inEnc.replace("&amp;", "");
            String decrypted = "";

            if (ksObject != null) {
                decrypted = pgpImpl.decryptString(inEnc, ksObject, passPhrase);
            } else {
                decrypted = pgpImpl.decryptString(inEnc, secretKeyLocalURL, passPhrase);
            }

            //make whole part
            MimeBodyPart frag2 = new MimeBodyPart();
            // HTML before the BEGIN marker and after the END marker is kept as it is; only the
            // armored block is replaced by the decrypted text. For example, "<p>A</p>" + block +
            // "<p>B</p>" becomes "<p>A</p>" + plaintext + "<p>B</p>".
            String tobetransmitted = str.substring(0, str.indexOf("-----BEGIN PGP MESSAGE-----")) +
                    decrypted +
                    str.substring(
                            str.indexOf("-----END PGP MESSAGE-----") +
                            ("-----END PGP MESSAGE-----").length());

            // The rebuilt part is labelled UTF-8.
            frag2.setContent(tobetransmitted, "text/html; charset=utf-8");
            mixed.addBodyPart(frag2);
            System.out.println(mixed.getContentType());
        } else if (alternative.isMimeType("multipart/related")) {

            Multipart related = (Multipart) alternative.getContent();
            // Each part of the multipart/related body, the root body first, goes through the same
            // dispatch recursively.
            for (int m = 0; m < related.getCount(); m++) {
                MimePart part3 = (MimePart) related.getBodyPart(m);
                handleAlternative(mixed, part3, secretKeyLocalURL,
                                  ksObject, passPhrase);
            }
        } else {
            String disp = alternative.getDisposition();
            // Parts with no disposition or an attachment disposition go through
            // handlePGPAttachment; inline parts are dropped.
            if (disp == null || disp.equalsIgnoreCase(Part.ATTACHMENT)) {

                BodyPart handlePGPAttachment = handlePGPAttachment( (MimeBodyPart)alternative, secretKeyLocalURL,
                        ksObject, passPhrase);
                mixed.addBodyPart(handlePGPAttachment);
            }

        }

    }

    public MimeBodyPart decryptMultipart(MimeMultipart message, KeyStore keysource,
                                         String passphrase)
            throws MessagingException, IOException,  PGPException {
        // The key ring path is null, so the keystore supplies the key for the body and for every
        // attachment.
        return decryptMultipart(message, null, keysource, passphrase);
    }

    public MimeBodyPart decryptMultipart(MimeMultipart message, String secretKeyLocalURL,
                                         String passphrase)
            throws MessagingException, IOException,  PGPException {
        // The keystore is null, so the key ring file is opened again for every decryption,
        // attachments included.
        return decryptMultipart(message, secretKeyLocalURL, null, passphrase);
    }

    private MimeBodyPart decryptMultipart(MimeMultipart message, String pseFilePathName,
                                          KeyStore ksObject, String pass)
            throws MessagingException, IOException,  PGPException {

        // Content types are matched with contains() on the full header value. They are tried in
        // the order encrypted, alternative, mixed.
        if (message.getContentType().contains("multipart/encrypted")) {
            // This is the layout createEncryptedPart writes: exactly two parts. Any other count is
            // rejected before anything is decrypted.
            if (message.getCount() != 2) {
                throw new MessagingException(
                        "error in content:  expected 2 parts, got " +
                        message.getCount());

            }
            String sct = message.getBodyPart(0).getContentType();
            ContentType ctb = new ContentType(sct);
            if (!((sct != null) &&
                ctb.getBaseType().equalsIgnoreCase("application/pgp-encrypted"))) {
                throw new MessagingException(
                        "error in content:  expected first part of type application/pgp-encrypted, got " +
                        sct);
            }

            BodyPart part = message.getBodyPart(1);
            String partContentType = part.getContentType();
            ctb = new ContentType(partContentType);
            if ((partContentType != null) &&
                ctb.getBaseType().equalsIgnoreCase("application/octet-stream")) {
                ByteArrayInputStream bais = decrypt(part.getInputStream(), pseFilePathName, ksObject,
                        pass);

                // The plaintext is parsed as a complete MIME part, headers and body, which is what
                // encryptPart serialized before encrypting.
                return new MimeBodyPart(bais);
            } else {
                throw new MessagingException(
                        "error in content:  expected second part of type application/octet-stream, got " +
                        partContentType);
            }
        } else if (message.getContentType().contains("multipart/alternative")) {
            MimeBodyPart mbp = new MimeBodyPart();
            MimeMultipart mixed = new MimeMultipart();
            // Parts are visited from last to first, so the result holds them in reverse order.
            // With three parts the order is 2, 1, 0.
            for (int i = message.getCount() - 1; i >= 0; i--) {
                MimePart part = (MimePart) message.getBodyPart(i);
                handleAlternative(mixed,part, pseFilePathName,
                        ksObject, pass);
            }
            // The decrypted parts are returned under a multipart/alternative content type.
            mbp.setContent(mixed, "multipart/alternative");
            return mbp;
        } else if (message.getContentType().contains("multipart/mixed")) {
            MimeBodyPart mbp = new MimeBodyPart();

            // Only the first part may hold the armored text; every later part is treated as a
            // possible attachment.
            BodyPart part = message.getBodyPart(0);
            if (part.isMimeType("text/plain")) {
                String decrypted = "";
                if (ksObject != null) {
                    decrypted = pgpImpl.decryptString((String) part.getContent(), ksObject, pass);
                } else {
                    decrypted = pgpImpl.decryptString((String) part.getContent(), pseFilePathName, pass);
                }
                MimeBodyPart n = new MimeBodyPart();
                n.setText(decrypted, "utf-8");
                MimeMultipart m = new MimeMultipart();
                m.addBodyPart(n);
                //now enumerate the attachments
                for (int i = 1; i < message.getCount(); i++) {
                    MimeBodyPart bodyPart = (MimeBodyPart) message.getBodyPart(i);
                    String disp = bodyPart.getDisposition();
                    if (disp == null || disp.equalsIgnoreCase(Part.ATTACHMENT)) {

                        BodyPart handlePGPAttachment = handlePGPAttachment(bodyPart, pseFilePathName,
                                ksObject, pass);
                        m.addBodyPart(handlePGPAttachment);
                    }

                }
                mbp.setContent(m);
                return mbp;

            } else {
                throw new MessagingException(
                        "error in content:  expected first part of type multipart/encrypted or multipart/mixed, got " +
                        message.getContentType());
            }

        } else {
            // Content types other than these three give null.
            return null;
        }

    }

    //handles encrypted attachments
    private MimeBodyPart handlePGPAttachment(MimeBodyPart part,
                                             String pseFilePathName,
                                             KeyStore ksObject, String pass
    ) throws MessagingException, IOException,  PGPException {
        // Parts whose name ends in "pgp" are decrypted to a file; every other part, named or not,
        // is returned unchanged. For example, "report.pdf.pgp" becomes "report.pdf", written to a
        // new temporary file of its own.
        String name = part.getDataHandler().getName();
        if (name != null && name.endsWith("pgp")) {
            name = name.replace(".pgp", "");

            File tmpFile = java.nio.file.Files.createTempFile("pgp", new File(name).getName()).toFile();
            tmpFile.deleteOnExit();
            String fname = tmpFile.getPath();
            FileOutputStream fos = new FileOutputStream(fname);
            try {
                // When a keystore is given it wins over the key ring path.
                if (ksObject != null) {
                    pgpImpl.decryptStream(part.getDataHandler().getInputStream(), ksObject,pass, fos);
                } else {
                    decryptStream(part.getDataHandler().getInputStream(), pseFilePathName,
                                  pass, fos);
                }
            }
            finally {
                // The file is closed before the FileDataSource is created, so all decrypted bytes
                // are on disk when they are read back.
                IOUtil.closeStream(fos);
            }
            // The returned part reads the temporary file when its content is used, so the file
            // must stay in place until the part has been written out; it is deleted when the JVM
            // exits.
            FileDataSource ds = new FileDataSource(fname);
            MimeBodyPart mbpattach = new MimeBodyPart();
            mbpattach.setFileName(name);
            mbpattach.setDisposition(Part.ATTACHMENT);
            mbpattach.setDataHandler(new DataHandler(ds));
            return mbpattach;
        } else
            return part;

    }


    /**
     * Determines if a message has accompanying files
     *
     * @param message the message to test
     * @return true if the message has at least one file attachment otherwise false
     * @exception MessagingException error processing the message
     * @exception IOException error processing the message
     */
    public boolean hasAttachments(Message message)
            throws MessagingException, IOException {
        // Only multipart/mixed is considered, and any part after the first counts as an attachment
        // whatever its disposition. Two parts give true, one part gives false, and
        // multipart/alternative always gives false.
        if (message.isMimeType("multipart/mixed")) {
            Multipart mc = (Multipart) message.getContent();
            if (mc.getCount() > 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Signs a mime body part message with the supplied secret key using PGP
     *
     * @param message			the mime message to sign
     * @param secretKeyLocalURL	the local URL for the key used as a secret keyring to sign the
     *     							message
     * @param passPhrase			a password for the key
     * @return the signed mime body part
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signBodyPart(MimeBodyPart message, String secretKeyLocalURL, String passPhrase)
            throws MessagingException, IOException, PGPException {
        // Signing works on the canonicalized copy. That copy, not the caller's part, becomes the
        // first part of the signed multipart, so the signed bytes and the sent bytes come from the
        // same object.
        MimeBodyPart mimeMessage = MimeUtils.canonicalize(message);

        ContentType ctb = new ContentType("multipart/signed");
        ctb.setParameter("protocol", "application/pgp-signature");
        // The micalg parameter tells the receiver which hash was used. It has to agree with the
        // hash of the detached signature created below.
        ctb.setParameter("micalg", "pgp-sha1");

        // The MultipartEncrypted container is used here with a multipart/signed content type.
        MimeMultipart mixed = new MultipartEncrypted(ctb);

        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        // Headers and body both pass through a CRLF stream, so every line ending in the signed
        // data is CRLF whatever line separator newLine() writes on this platform.
        CRLFOutputStream crlfos = new CRLFOutputStream(bos);
        OutputStreamWriter osw = new OutputStreamWriter(crlfos);
        BufferedWriter bw = new BufferedWriter(osw);
        Enumeration<String> headerLines = mimeMessage.getAllHeaderLines();
        while (headerLines.hasMoreElements()) {
            String next = headerLines.nextElement();
            bw.write(next);
            bw.newLine();
        }
        // An empty line ends the header block, the same layout as a serialized MIME part, so the
        // signed bytes have the form writeTo produces.
        bw.newLine();
        // The writer buffers its output, so the header block must be flushed into the CRLF stream
        // before the body is written to that stream directly. Without the flush, body bytes would
        // reach the buffer ahead of the headers.
        bw.flush();
        // The body goes through the part's own transfer encoding after the headers, so the signed
        // bytes are the part as it is written out. verifyMultipart rebuilds them with writeTo, and
        // the two byte sequences must match exactly or the signature fails.
        OutputStream encoder = MimeUtility.encode(crlfos, mimeMessage.getEncoding());
        mimeMessage.getDataHandler().writeTo(encoder);
        // The encoder holds back its last bytes until it is flushed.
        encoder.flush();

        byte[] sign = sign(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), secretKeyLocalURL, passPhrase);
        MimeBodyPart bp = new MimeBodyPart();
        ByteArrayDataSource bs = new ByteArrayDataSource(sign, "signature", "application/pgp-signature");
        DataHandler dh1 = new DataHandler(bs);
        bp.setDataHandler(dh1);

        // The order is fixed: signed content first, signature second. verifyMultipart, verify and
        // getSignedContent read the parts by these indexes.
        mixed.addBodyPart(mimeMessage);
        mixed.addBodyPart(bp);
        //last step: create mimeBodyPart
        MimeBodyPart retVal = new MimeBodyPart();
        retVal.setContent(mixed);
        return retVal;
    }

    /**
     * Signs a mime body part message with the supplied secret key using PGP
     *
     * @param message			the mime message to sign
	 * @param secretKeySource	a keystore containing one or more secret keys
	 * @param userId			the user id of the secret key to be used for signing
     * @param passPhrase		a password for the key
     * @return the signed mime body part
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signBodyPart(MimeBodyPart message, KeyStore secretKeySource, String userId, String passPhrase)
            throws MessagingException, IOException, PGPException {
        MimeBodyPart mimeMessage = MimeUtils.canonicalize(message);

        ContentType ctb = new ContentType("multipart/signed");
        ctb.setParameter("protocol", "application/pgp-signature");
        ctb.setParameter("micalg", "pgp-sha1");

        MimeMultipart mixed = new MultipartEncrypted(ctb);

        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        CRLFOutputStream crlfos = new CRLFOutputStream(bos);
        OutputStreamWriter osw = new OutputStreamWriter(crlfos);
        BufferedWriter bw = new BufferedWriter(osw);
        Enumeration<String> headerLines = mimeMessage.getAllHeaderLines();
        while (headerLines.hasMoreElements()) {
            String next = headerLines.nextElement();
            bw.write(next);
            bw.newLine();
        }
        bw.newLine();
        bw.flush();
        // Same byte layout as the file-based signBodyPart: CRLF headers, an empty line, then the
        // encoded body, flushed in that order.
        OutputStream encoder = MimeUtility.encode(crlfos, mimeMessage.getEncoding());
        mimeMessage.getDataHandler().writeTo(encoder);
        // The encoder holds back its last bytes until it is flushed.
        encoder.flush();

        byte[] sign = sign(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), secretKeySource, userId, passPhrase);
        MimeBodyPart bp = new MimeBodyPart();
        ByteArrayDataSource bs = new ByteArrayDataSource(sign, "signature", "application/pgp-signature");
        DataHandler dh1 = new DataHandler(bs);
        bp.setDataHandler(dh1);

        // Signed content first, signature second, matching the indexes the verify methods read.
        mixed.addBodyPart(mimeMessage);
        mixed.addBodyPart(bp);
        //last step: create mimeBodyPart
        MimeBodyPart retVal = new MimeBodyPart();
        retVal.setContent(mixed);
        return retVal;
    }

    /**
     * Signs a mime body part message with the supplied secret key using PGP
     *
     * @param message			the mime message to sign
	 * @param secretKeySource	a keystore containing one or more secret keys
	 * @param keyId				the key id of the secret key to be used for signing
     * @param passPhrase		a password for the key
     * @return the signed mime body part
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signBodyPart(MimeBodyPart message, KeyStore secretKeySource, long keyId, String passPhrase)
            throws MessagingException, IOException, PGPException {
        MimeBodyPart mimeMessage = MimeUtils.canonicalize(message);

        ContentType ctb = new ContentType("multipart/signed");
        ctb.setParameter("protocol", "application/pgp-signature");
        ctb.setParameter("micalg", "pgp-sha1");

        MimeMultipart mixed = new MultipartEncrypted(ctb);

        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        CRLFOutputStream crlfos = new CRLFOutputStream(bos);
        OutputStreamWriter osw = new OutputStreamWriter(crlfos);
        BufferedWriter bw = new BufferedWriter(osw);
        Enumeration<String> headerLines = mimeMessage.getAllHeaderLines();
        while (headerLines.hasMoreElements()) {
            String next = headerLines.nextElement();
            bw.write(next);
            bw.newLine();
        }
        bw.newLine();
        bw.flush();
        // Same byte layout as the file-based signBodyPart: CRLF headers, an empty line, then the
        // encoded body, flushed in that order.
        OutputStream encoder = MimeUtility.encode(crlfos, mimeMessage.getEncoding());
        mimeMessage.getDataHandler().writeTo(encoder);
        // The encoder holds back its last bytes until it is flushed.
        encoder.flush();

        byte[] sign = sign(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), secretKeySource, keyId, passPhrase);
        MimeBodyPart bp = new MimeBodyPart();
        ByteArrayDataSource bs = new ByteArrayDataSource(sign, "signature", "application/pgp-signature");
        DataHandler dh1 = new DataHandler(bs);
        bp.setDataHandler(dh1);

        // Signed content first, signature second, matching the indexes the verify methods read.
        mixed.addBodyPart(mimeMessage);
        mixed.addBodyPart(bp);
        //last step: create mimeBodyPart
        MimeBodyPart retVal = new MimeBodyPart();
        retVal.setContent(mixed);
        return retVal;
    }

    /**
     * Signs mime body part message with the supplied secret key and encrypt it using PGP and the supplied public key
     *
     * @param message			the mime message to encrypt
	 * @param secretKeyLocalURL a string representing the local URL for the key used as a secret keyring to sign the
     *     							message
     * @param passPhrase		a password for the key
	 * @param publicKeyLocalURL the local URL for the key used as a public keyring to encrypt the
     *     						message
	 * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signAndEncryptPart(MimeBodyPart message, String secretKeyLocalURL,
                                           String passPhrase, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        FileInputStream secretKeyLocalURLFis = null;
        FileInputStream publicKeyLocalURLFis = null;
        // Both key files stay open until createSignedAndEncryptedPart has returned. The finally
        // block closes them only after the result is built.
        try {
            secretKeyLocalURLFis = new FileInputStream(secretKeyLocalURL);
            publicKeyLocalURLFis = new FileInputStream(publicKeyLocalURL);
            DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
            // The whole part, headers included, is serialized before signing and encryption, as in
            // encryptPart.
            message.writeTo(bos);
            return createSignedAndEncryptedPart(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), secretKeyLocalURLFis, passPhrase, publicKeyLocalURLFis);
        } finally {
            IOUtil.closeStream(secretKeyLocalURLFis);
            IOUtil.closeStream(publicKeyLocalURLFis);
        }
    }

    /**
     * Signs mime body part message with the supplied secret key and encrypt it using PGP and the supplied public keys
     *
     * @param message					the mime message to encrypt
     * @param secretKeyLocalURL         a string representing the local URL for the key used as a secret keyring to sign the
     *     							        message
     * @param passPhrase		        a password for the key
     * @param publicKeysLocalURLArray   an array of strings with the local URLs for the keys used as a public keyring to encrypt the message
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signAndEncryptPart(MimeBodyPart message, String secretKeyLocalURL,
                                           String passPhrase, String[] publicKeysLocalURLArray)
            throws MessagingException, IOException,  PGPException {
        FileInputStream secretKeyLocalURLFis = null;
        InputStream[] publicKeysArray = new InputStream[publicKeysLocalURLArray.length];
        try {
            secretKeyLocalURLFis = new FileInputStream(secretKeyLocalURL);
            // Key files are opened in array order. If one fails, the finally block still visits
            // every slot.
            for (int i=0; i<publicKeysArray.length; i++) {
                publicKeysArray[i] = new FileInputStream(publicKeysLocalURLArray[i]);
            }

            DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
            message.writeTo(bos);
            return createSignedAndEncryptedPart(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), secretKeyLocalURLFis, passPhrase, publicKeysArray);
        } finally {
            IOUtil.closeStream(secretKeyLocalURLFis);
            for (int i=0; i<publicKeysArray.length; i++) {
                IOUtil.closeStream(publicKeysArray[i]);
            }
        }
    }

    /**
     * Signs mime body part message with the supplied secret key and encrypt it using PGP and the supplied public key
     *
     * @param message					the mime message to encrypt
     * @param secretKeyLocalURL         a stream with the secret key used to sign the message
     * @param passPhrase		        a password for the key
     * @param publicKey         a stream with the public key used to encrypt the message
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signAndEncryptPart(MimeBodyPart message, InputStream secretKeyLocalURL,
                                           String passPhrase, InputStream publicKey)
            throws MessagingException, IOException,  PGPException {
       return signAndEncryptPart(message, secretKeyLocalURL, passPhrase, new InputStream[] {publicKey});
    }

    /**
     * Signs mime body part message with the supplied secret key and encrypt it using PGP and the supplied public keys
     *
     * @param message					the mime message to encrypt
     * @param secretKeyLocalURL         a stream with the secret key used to sign the message
     * @param passPhrase		        a password for the key
     * @param publicKeys        key streams used as a public keys to encrypt the message
     * @return the encrypted message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeBodyPart signAndEncryptPart(MimeBodyPart message, InputStream secretKeyLocalURL,
                                           String passPhrase, InputStream[] publicKeys)
            throws MessagingException, IOException, PGPException {
        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        message.writeTo(bos);
        return createSignedAndEncryptedPart(new ByteArrayInputStream(bos.getArray(), 0, bos.size()), secretKeyLocalURL, passPhrase, publicKeys);
    }

    protected MimeBodyPart createSignedAndEncryptedPart(InputStream ins,
                                                      InputStream secretKey,
                                                      String passPhrase,
                                                      InputStream publicKey)
            throws MessagingException, IOException,  PGPException {
       return createSignedAndEncryptedPart(ins, secretKey, passPhrase, new InputStream [] {publicKey});
    }

    protected MimeBodyPart createSignedAndEncryptedPart(InputStream ins,
                                                      InputStream secretKey,
                                                      String passPhrase,
                                                      InputStream[] publicKeys)
            throws MessagingException, IOException,  PGPException {

        // This is the same two-part layout as createEncryptedPart: the control part, then the
        // ciphertext named "message", in the order decryptMultipart checks.
        ContentType ctb = new ContentType("multipart/encrypted");
        ctb.setParameter("protocol", "application/pgp-encrypted");

        MimeMultipart pgpPart = new MultipartEncrypted(ctb);

        MimeBodyPart encrypted = new MimeBodyPart();
        ByteArrayDataSource bads = new ByteArrayDataSource("Version: 1".getBytes(), "pgpapp", "application/pgp-encrypted");

        DataHandler dh = new DataHandler(bads);
        encrypted.setDataHandler(dh);

        MimeBodyPart bp = new MimeBodyPart();
        byte[] barr = signAndEncrypt(ins, secretKey, passPhrase, publicKeys);
        ByteArrayDataSource bs = new ByteArrayDataSource(barr, "message", "application/octet-stream");
        DataHandler dh1 = new DataHandler(bs);
        bp.setFileName("message");
        bp.setDataHandler(dh1);

        pgpPart.addBodyPart(encrypted); //version
        pgpPart.addBodyPart(bp);        //content

        UpdatableMBP mbp = new UpdatableMBP();
        mbp.setContent(pgpPart);
        mbp.updateMyHeaders();

        return mbp;
    }

    protected MimeBodyPart createSignedAndEncryptedPart(InputStream ins,
                                                        InputStream[] pubKeyArray, KeyStore ksKeySource,
                                                        long[] encryptionKeyIds)
            throws MessagingException, IOException,  PGPException {

        ContentType ctb = new ContentType("multipart/encrypted");
        ctb.setParameter("protocol", "application/pgp-encrypted");

        MimeMultipart pgpPart = new MultipartEncrypted(ctb);

        MimeBodyPart encrypted = new MimeBodyPart();
        ByteArrayDataSource bads = new ByteArrayDataSource("Version: 1".getBytes(), "pgpapp", "application/pgp-encrypted");

        DataHandler dh = new DataHandler(bads);
        encrypted.setDataHandler(dh);

        MimeBodyPart bp = new MimeBodyPart();
        byte[] barr = encrypt(ins, pubKeyArray, ksKeySource, encryptionKeyIds);
        ByteArrayDataSource bs = new ByteArrayDataSource(barr, "message", "application/octet-stream");
        DataHandler dh1 = new DataHandler(bs);
        bp.setFileName("message");
        bp.setDataHandler(dh1);

        pgpPart.addBodyPart(encrypted); //version
        pgpPart.addBodyPart(bp);        //content

        UpdatableMBP mbp = new UpdatableMBP();
        mbp.setContent(pgpPart);
        mbp.updateMyHeaders();

        return mbp;
    }

    private byte[] signAndEncrypt(InputStream fis,
                                  InputStream secretKey, String passPhrase, InputStream[] pubKeyArray)
            throws
             IOException, PGPException {

        DirectByteArrayOutputStream baos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        try {
            // The literal-data name is always "message.txt". integrityProtect is read at this
            // point, so a later setter call does not change this output.
            pgpImpl.signAndEncryptStream(
                    fis,
                    "message.txt",
                    secretKey,
                    passPhrase,
                    pubKeyArray,
                    baos,
                    true,
                    integrityProtect
            );

            return baos.toByteArray();
        } finally {
            IOUtil.closeStream(baos);
        }
    }

    /**
     * Verify a mime message signed with PGP
     *
     * @param message			the mime message to verify
     * @param publicKeyLocalURL	a string representing the local URL for the key used as a public keyring to
     *     							verify the message
     * @return the result of the signed message validation
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public SignatureCheckResult verifyMessage(MimeMessage message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        // Multipart content is checked as a detached signature and plain text is searched for a
        // clear-signed block. Any other content, or text without the marker, yields
        // NoSignatureFound.
        Object o = message.getContent();
        if (o instanceof MimeMultipart && message.isMimeType("multipart/signed")) {
            // Only multipart/signed content reaches verifyMultipart, which reads parts 0 and 1.
            return verifyMultipart((MimeMultipart) o, publicKeyLocalURL);
        } else if (o instanceof String) {
            String text = (String) o;
            if (text.indexOf("-----BEGIN PGP SIGNED MESSAGE-----") > -1) {
                return pgpImpl.verifyWithoutExtracting(text, publicKeyLocalURL);
            } else {
                return SignatureCheckResult.NoSignatureFound;
            }
        }
        return SignatureCheckResult.NoSignatureFound;
    }

    public static void main(String a[]) throws Exception {
        PGPMailLib pgpMailLib = new PGPMailLib();
        FileInputStream fis = new FileInputStream("C:\\Projects\\PGPKeys\\Mail\\signed email MIME.eml");

        Properties pr = new Properties();

        pr.put("mail.host", "smtp.mail.example");
        pr.put("mail.transport.protocol", "smtp");

        Session s = Session.getDefaultInstance(pr, null);

        MimeMessage msg = new MimeMessage(s, fis);
        SignatureCheckResult result = pgpMailLib.verifyMessage(msg, "c:\\Projects\\PGPKeys\\public.key");
        System.out.println(result.toString());
    }

    /**
     * Verify a mime message signed with PGP
     *
     * @param message			the mime message to verify
     * @param publicKeySource	the keystore containing the key used to verify the message
     * @return the result of the signed message validation
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public SignatureCheckResult verifyMessage(MimeMessage message, KeyStore publicKeySource)
            throws MessagingException, IOException,  PGPException {
        Object o = message.getContent();
        if (o instanceof MimeMultipart && message.isMimeType("multipart/signed")) {
            return verifyMultipart((MimeMultipart) o, publicKeySource);
        } else if (o instanceof String) {
            String text = (String) o;
            if (text.indexOf("-----BEGIN PGP SIGNED MESSAGE-----") > -1) {
                return pgpImpl.verifyWithoutExtracting(text, publicKeySource);
            } else {
                return SignatureCheckResult.NoSignatureFound;
            }
        }
        return SignatureCheckResult.NoSignatureFound;
    }

    /**
     * Verify a mime message signed with PGP
     *
     * @param message			the mime message to verify
     * @param publicKeyLocalURL	a string representing the local URL for the key used as a public keyring to
     *     							verify the message
     * @return true if valid otherwise false
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public boolean verify(MimeMessage message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        // Unlike verifyMessage, this returns false for a non-multipart body, clear-signed text
        // included.
        Object o = message.getContent();
        if (o instanceof MimeMultipart && message.isMimeType("multipart/signed")) {
            return verify((MimeMultipart) o, publicKeyLocalURL);
        } else {
            return false;
        }
    }


    /**
     * Sign a mime message using PGP and the supplied secret key
     *
     * @param session           the session to use
     * @param message           the mime message to sign
     * @param secretKeyLocalURL a string representing the local URL for the key used as a secret keyring to sign the
     *     							message
     * @param passPhrase		a password for the key
     * @return the signed message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signMessage(Session session, MimeMessage message, String secretKeyLocalURL, String passPhrase)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            tmp.addHeaderLine(enu.nextElement());
        }
        // Only the content and its content type are signed. The copied headers stay outside the
        // signature.
        Object content = message.getContent();
        UpdatableMBP mbp=new UpdatableMBP();
          mbp.setContent(content, message.getContentType());
          mbp.updateMyHeaders();

        // signBodyPart wraps the multipart/signed body in a part. Only that multipart is taken
        // out, and setting it brings its own content type to the message.
        tmp.setContent((Multipart) signBodyPart(mbp, secretKeyLocalURL, passPhrase).getContent());

        return tmp;
    }

    /**
     * Sign a mime message using PGP and the supplied secret key
     *
     * @param message           the mime message to sign
     * @param secretKeyLocalURL a string representing the local URL for the key used as a secret keyring to sign the
     *     							message
     * @param passPhrase		a password for the key
     * @return the signed mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signMessage(MimeMessage message, String secretKeyLocalURL, String passPhrase)
            throws MessagingException, IOException,  PGPException {
        return signMessage (session, message, secretKeyLocalURL, passPhrase);
    }

    /**
     * Sign a mime message using PGP and the supplied keystore and user id
     *
     * @param message		the mime message to sign
     * @param keystore		the keystore holding the key entry for signing
	 * @param userId		the user id of the signing key
     * @param passPhrase	the private key passphrase
     * @return the signed mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signMessage(MimeMessage message, KeyStore keystore, String userId, String passPhrase)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            tmp.addHeaderLine(enu.nextElement());
        }
        Object content = message.getContent();
        UpdatableMBP mbp=new UpdatableMBP();
          mbp.setContent(content, message.getContentType());
          mbp.updateMyHeaders();

        // Only the multipart/signed body is taken from the returned part and set as the message
        // content.
        tmp.setContent((Multipart) signBodyPart(mbp, keystore, userId, passPhrase).getContent());

        return tmp;
    }

    /**
     * Sign a mime message using PGP and the supplied keystore and key id
     *
     * @param message		the mime message to sign
     * @param keystore		the keystore holding the key entry for signing
	 * @param keyId			the key id of the signing key
     * @param passPhrase	the private key passphrase
     * @return the signed mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signMessage(MimeMessage message, KeyStore keystore, long keyId, String passPhrase)
            throws MessagingException, IOException,  PGPException {

        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            tmp.addHeaderLine(enu.nextElement());
        }
        Object content = message.getContent();
        UpdatableMBP mbp=new UpdatableMBP();
          mbp.setContent(content, message.getContentType());
          mbp.updateMyHeaders();

        // Only the multipart/signed body is taken from the returned part and set as the message
        // content.
        tmp.setContent((Multipart) signBodyPart(mbp, keystore, keyId, passPhrase).getContent());

        return tmp;
    }


    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public key
     *
     * @param message			the mime message to process
	 * @param secretKeyLocalURL a string representing the local URL for the key used as a secret keyring to sign the
     *     							message
     * @param passPhrase		a password for the secret key
     * @param publicKeyLocalURL a string representing the local URL for the key used as a public keyring to
     *     							encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(MimeMessage message, String secretKeyLocalURL,
                                             String passPhrase, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        return signAndEncryptMessage (session, message, secretKeyLocalURL, passPhrase, publicKeyLocalURL);
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public keys
     *
     * @param message					the mime message to process
	 * @param secretKeyLocalURL         a string representing the local URL for the key used as a secret keyring to sign the
     *     							        message
     * @param passPhrase		        a password for the secret key
     * @param publicKeysLocalURLArray   an array of strings with the local URLs for the keys used as a public keyring to encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(MimeMessage message, String secretKeyLocalURL,
                                             String passPhrase, String[] publicKeysLocalURLArray)
            throws MessagingException, IOException,  PGPException {
        return signAndEncryptMessage (session, message, secretKeyLocalURL, passPhrase, publicKeysLocalURLArray);
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public key
     *
     * @param session			the session to use
     * @param message			the mime message to process
	 * @param secretKeyLocalURL a string representing the local URL for the key used as a secret keyring to sign the
     *     							message
     * @param passPhrase		a password for the secret key
     * @param publicKeyLocalURL a string representing the local URL for the key used as a public keyring to
     *     							encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(Session session, MimeMessage message, String secretKeyLocalURL,
                                             String passPhrase, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        // The key files are closed only after the whole message has been built from them.
        FileInputStream secretKeyLocalURLFis = null;
        FileInputStream publicKeyLocalURLFis = null;
        try {
            secretKeyLocalURLFis = new FileInputStream(secretKeyLocalURL);
            publicKeyLocalURLFis = new FileInputStream(publicKeyLocalURL);
            return signAndEncryptMessage(session, message, secretKeyLocalURLFis, passPhrase, publicKeyLocalURLFis);
        } finally {
            IOUtil.closeStream(secretKeyLocalURLFis);
            IOUtil.closeStream(publicKeyLocalURLFis);
        }
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public keys
     *
     * @param session					the session to use
     * @param message					the mime message to process
	 * @param secretKeyLocalURL         a string representing the local URL for the key used as a secret keyring to sign the
     *     							        message
     * @param passPhrase		        a password for the secret key
     * @param publicKeysLocalURLArray   an array of strings with the local URLs for the keys used as a public keyring to encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(Session session, MimeMessage message, String secretKeyLocalURL,
                                             String passPhrase, String[] publicKeysLocalURLArray)
            throws MessagingException, IOException,  PGPException {
        // If a public key file fails to open, the finally block still closes the secret key file
        // and every slot of the array.
        FileInputStream secretKeyLocalURLFis = null;
        InputStream[] publicKeysArray = new InputStream[publicKeysLocalURLArray.length];
        try {
            secretKeyLocalURLFis = new FileInputStream(secretKeyLocalURL);
            for (int i=0; i<publicKeysArray.length; i++) {
                publicKeysArray[i] = new FileInputStream(publicKeysLocalURLArray[i]);
            }
            return signAndEncryptMessage(session, message, secretKeyLocalURLFis, passPhrase, publicKeysArray);
        } finally {
            IOUtil.closeStream(secretKeyLocalURLFis);
            for (int i=0; i<publicKeysArray.length; i++) {
                IOUtil.closeStream(publicKeysArray[i]);
            }
        }
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public key
     *
     * @param message			    the mime message to process
     * @param secretKeyLocalURL     a stream with the secret key used for signing
	 * @param passPhrase	        a password for the secret key
     * @param publicKey             a stream with the public key used to encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(MimeMessage message, InputStream secretKeyLocalURL,
                                             String passPhrase, InputStream publicKey)
            throws MessagingException, IOException,  PGPException {
      return signAndEncryptMessage (session, message, secretKeyLocalURL, passPhrase, publicKey);
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public keys
     *
     * @param message			    the mime message to process
     * @param secretKeyLocalURL     a stream with the secret key used for signing
	 * @param passPhrase	        a password for the secret key
     * @param publicKeys            streams with the public keys used to encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(MimeMessage message, InputStream secretKeyLocalURL,
                                             String passPhrase, InputStream[] publicKeys)
            throws MessagingException, IOException,  PGPException {
      return signAndEncryptMessage (session, message, secretKeyLocalURL, passPhrase, publicKeys);
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public key
     *
     * @param session			    the session to use
     * @param message			    the mime message to process
     * @param secretKeyLocalURL     a stream with the secret key used for signing
	 * @param passPhrase	        a password for the secret key
     * @param publicKey             a stream with the public key used to encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(Session session, MimeMessage message, InputStream secretKeyLocalURL,
                                             String passPhrase, InputStream publicKey)
            throws MessagingException, IOException,  PGPException {
      return signAndEncryptMessage(session, message, secretKeyLocalURL, passPhrase, new InputStream[] {publicKey});
    }

    /**
     * Sign mime message with the supplied secret key and encrypt it with the supplied public keys
     *
     * @param session			    the session to use
     * @param message			    the mime message to process
     * @param secretKeyLocalURL     a stream with the secret key used for signing
	 * @param passPhrase	        a password for the secret key
     * @param publicKeys            streams with the public keys used to encrypt the message
     * @return the encrypted mime message
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public MimeMessage signAndEncryptMessage(Session session, MimeMessage message, InputStream secretKeyLocalURL,
                                             String passPhrase, InputStream[] publicKeys)
            throws MessagingException, IOException, PGPException {
        // The headers are copied in the clear; only the body and its content type are signed and
        // encrypted.
        MimeMessage tmp = new MimeMessage(session);

        Enumeration<String> enu = message.getAllHeaderLines();
        while (enu.hasMoreElements()) {
            tmp.addHeaderLine(enu.nextElement());
        }
        UpdatableMBP mbp=new UpdatableMBP();
        mbp.setContent(message.getContent(), message.getContentType());
        mbp.updateMyHeaders();

        MimeBodyPart part = signAndEncryptPart(mbp, secretKeyLocalURL, passPhrase, publicKeys);

        // The multipart/encrypted content type travels together with its content.
        tmp.setContent(part.getContent(), part.getContentType());

        return tmp;
    }

    /**
     * Verify a mime body part signed with PGP
     *
     * @param message			the mime message to verify
     * @param publicKeyLocalURL	a string representing the local URL for the key used as a public keyring to
     *     							verify the message
     * @return true if valid otherwise false
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public boolean verify(MimePart message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {

        String sct = message.getContentType();

        ContentType ctb = new ContentType(sct);
        // Only multipart/signed parts are verified; any other type throws.
        if ((sct != null) && ctb.getBaseType().equalsIgnoreCase("multipart/signed")) {
            return verify((MimeMultipart) message.getContent(), publicKeyLocalURL);
        } else {
            throw new MessagingException(
                    "error in content type:  expected 'multipart/signed', got '" + sct + "'");
        }
    }

    /**
     * Verify PGP signed multipart Mime body
     *
     * @param message			the multipart mime message to process
     * @param publicKeyLocalURL a string representing the local URL for the key used as a public keyring to
     *     							verify the message
     * @return result of the signed message validation
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public SignatureCheckResult verifyMultipart(MimeMultipart message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        // Part 0 is the signed content and part 1 the detached signature, matching the order
        // signBodyPart writes. At least two parts are required.
        MimeBodyPart msg = (MimeBodyPart) message.getBodyPart(0);
        MimeBodyPart signaturePart = (MimeBodyPart) message.getBodyPart(1);
        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        msg.writeTo(bos);
        msg.writeTo(System.out);

        // The signature content is a String because of the plain-text handler the constructor
        // registers for application/pgp-signature.
        return checkSignature(new ByteArrayInputStream(bos.getArray(), 0, bos.size()),
                              ((String) signaturePart.getContent()).getBytes(), publicKeyLocalURL);
    }

    /**
     * Verify PGP signed multipart Mime body
     *
     * @param message			the multipart mime message to process
     * @param publicKeySource	a keystore containing the key used for verification
     * @return result of the signed message validation
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public SignatureCheckResult verifyMultipart(MimeMultipart message, KeyStore publicKeySource)
            throws MessagingException, IOException,  PGPException {
        MimeBodyPart msg = (MimeBodyPart) message.getBodyPart(0);
        MimeBodyPart signaturePart = (MimeBodyPart) message.getBodyPart(1);
        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        // writeTo serializes the part with its headers, the same byte layout that signBodyPart
        // signed.
        msg.writeTo(bos);

        return checkSignature(new ByteArrayInputStream(bos.getArray(), 0, bos.size()),
                              ((String) signaturePart.getContent()).getBytes(), publicKeySource);
    }

    /**
     * Verify PGP signed multipart Mime body
     *
     * @param message			the multipart mime message to process
     * @param publicKeyLocalURL a string representing the local URL for the key used as a public keyring to
     *     							verify the message
     * @return true if valid otherwise false
     * @exception MessagingException error during message processing
     * @exception IOException error during message processing
     * @exception PGPException error during message processing
     */
    public boolean verify(MimeMultipart message, String publicKeyLocalURL)
            throws MessagingException, IOException,  PGPException {
        MimeBodyPart msg = (MimeBodyPart) message.getBodyPart(0);
        MimeBodyPart signaturePart = (MimeBodyPart) message.getBodyPart(1);
        DirectByteArrayOutputStream bos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        msg.writeTo(bos);

        InputStream bais = new ByteArrayInputStream(bos.getArray(), 0, bos.size());
        byte[] dataBytes = ((String) signaturePart.getContent()).getBytes();

        SignatureCheckResult verified = checkSignature(bais, dataBytes, publicKeyLocalURL);
        // Only SignatureVerified counts as valid; every other result value gives false.
        if (SignatureCheckResult.SignatureVerified.equals(verified)) {
            return true;
        }
        return false;
    }

    public MimeBodyPart getSignedContent(MimeMessage message) throws MessagingException, IOException {

        String sct = message.getContentType();

        ContentType ctb = new ContentType(sct);
        // Returns the first part without checking the signature.
        if ((sct != null) && ctb.getBaseType().equalsIgnoreCase("multipart/signed")) {
            MimeMultipart multipart = (MimeMultipart) message.getContent();
            return ((MimeBodyPart) multipart.getBodyPart(0));

        } else {
            throw new MessagingException(
                    "error in content type:  expected 'multipart/signed', got '" + sct + "'");
        }
    }

    public MimeBodyPart getSignedContent(MimePart message) throws MessagingException, IOException {

        String sct = message.getContentType();

        ContentType ctb = new ContentType(sct);
        // Returns the first part without checking the signature.
        if ((sct != null) && ctb.getBaseType().equalsIgnoreCase("multipart/signed")) {
            MimeMultipart multipart = (MimeMultipart) message.getContent();
            return ((MimeBodyPart) multipart.getBodyPart(0));

        } else {
            throw new MessagingException(
                    "error in content type:  expected 'multipart/signed', got '" + sct + "'");
        }
    }

    public boolean isOpenPGPEncrypted(Message message) throws MessagingException {

        // Detection order: multipart/encrypted always counts. text/plain counts when the armor
        // marker text appears. For multipart/alternative only the first part is examined. For
        // multipart/mixed the first part, or the parts of a first-level multipart/alternative, are
        // examined. An IOException while reading content gives false.
        if (message.isMimeType("multipart/encrypted")) {
            return true;
        } else if (message.isMimeType("text/plain")) {
            try {
                String messageContent = (String)message.getContent();
                // The marker is matched without its dashes, anywhere in the text.
                if (messageContent.contains("BEGIN PGP MESSAGE")) {
                    return true;
                }
            } catch(IOException e) {
                return false;
            }
        } else if (message.isMimeType("multipart/alternative")) {

            //text
            try {
                Multipart multipart = (Multipart) message.getContent();
                if (multipart.getBodyPart(0).isMimeType("text/plain") && ((String) multipart.getBodyPart(0).getContent()).contains("BEGIN PGP MESSAGE")) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException ex){
                return false;
            }
        } else if (message.isMimeType("multipart/mixed")) {
            //attachment
            try {
                Multipart multipart = (Multipart) message.getContent();
                if (multipart.getBodyPart(0).isMimeType("text/plain") && ((String) multipart.getBodyPart(0).getContent()).contains("BEGIN PGP MESSAGE")) {
                    return true;
                } else if (multipart.getBodyPart(0).isMimeType("multipart/alternative")) {
                    multipart = (Multipart) multipart.getBodyPart(0).getContent();

                    for (int i=0; i<multipart.getCount(); i++) {
                        BodyPart part = multipart.getBodyPart(i);

                        if (part.isMimeType("text/plain") && ((String) part.getContent()).contains("BEGIN PGP MESSAGE")) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } catch (IOException ex){
                return false;
            }
        }

        return false;
    }
    
    /**
     * Only the content type is checked here; inline armor in a text part is not detected.
     */
    public boolean isOpenPGPEncrypted(MimePart message) throws MessagingException {
        if (message.isMimeType("multipart/encrypted")) {
            return true;
        }

        return false;
    }

    public boolean isOpenPGPSigned(Message message) throws MessagingException {
        // Only the content type is checked, with no signature verification.
        if (message.isMimeType("multipart/signed")) {
            return true;
        }

        return false;
    }

    public boolean isOpenPGPSigned(MimePart message) throws MessagingException {
        if (message.isMimeType("multipart/signed")) {
            return true;
        }

        return false;
    }

    public boolean isOpenPGPKeys(Message message) throws MessagingException {
        // Only the content type is checked, not the part's content.
        if (message.isMimeType("application/pgp-keys") ){
            return true;
        }

        return false;
    }

    public boolean isOpenPGPKeys(MimePart part) throws MessagingException {
       if (part.isMimeType("application/pgp-keys")) {
          return true;
       }
        return false;
    }

    private byte[] decryptBytes(InputStream pse, String secretKeyLocalURL, String passPhrase)
            throws PGPException, IOException {
        DirectByteArrayOutputStream sourceOut = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(secretKeyLocalURL);
            pgpImpl.decryptStream(pse, fis, passPhrase, sourceOut);
            return sourceOut.toByteArray();
        } finally {
            IOUtil.closeStream(fis);
        }
    }

    /**
     * The key ring file is closed here, but out stays open for the caller.
     */
    private void decryptStream(InputStream pse, String secretKeyLocalURL, String passPhrase, OutputStream out)
            throws PGPException, IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(secretKeyLocalURL);
            pgpImpl.decryptStream(pse, fis, passPhrase, out);
        } finally {
            IOUtil.closeStream(fis);
        }
    }

    private ByteArrayInputStream decrypt(InputStream pse, KeyStore keySource, String passPhrase)
            throws PGPException, IOException {
        DirectByteArrayOutputStream unco = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        pgpImpl.decryptStream(pse, keySource, passPhrase, unco);
        return new ByteArrayInputStream(unco.getArray(), 0, unco.size());

    }

    private byte[] encrypt(InputStream pte, InputStream pubKey, KeyStore keystore, long encryptionKeyId)
            throws IOException,  PGPException {
        return encrypt(pte,new InputStream[] {pubKey}, keystore, new long [] {encryptionKeyId});
    }

    private byte[] encrypt(InputStream pte, InputStream[] pubKeys, KeyStore keystore, long encryptionKeyId)
            throws IOException,  PGPException {
        return encrypt(pte,pubKeys, keystore, new long [] {encryptionKeyId});
    }

    private byte[] encrypt(InputStream pte, InputStream[] pubKeys, KeyStore keystore, long[] encryptionKeyIds)
            throws IOException,  PGPException {
        DirectByteArrayOutputStream baos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        try {
            // With no key streams, the keystore and key ids pick the recipients. When streams are
            // given, the keystore and ids are ignored.
            if (pubKeys == null || pubKeys.length == 0) {
                // The literal-data name is fixed to "message.txt" here as well.
                pgpImpl.encryptStream(pte, "message.txt", keystore, encryptionKeyIds, baos, true, integrityProtect);
            }
            else {
               pgpImpl.encryptStream(pte, "message.txt", pubKeys, baos, true, integrityProtect);
            }
            return baos.toByteArray();
        } finally {
            IOUtil.closeStream(baos);
        }
    }

    private byte[] sign(InputStream data, KeyStore secretKeySource, String userId, String passPhrase)
            throws IOException,  PGPException {
        DirectByteArrayOutputStream baos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        // The signature is detached: the signed data is carried unchanged in the first part and
        // only the signature bytes are returned.
        pgpImpl.detachedSignStream(data, secretKeySource, userId, passPhrase, baos, true);
        return baos.toByteArray();
    }

    private byte[] sign(InputStream data, KeyStore secretKeySource, long keyId, String passPhrase)
            throws IOException,  PGPException {
        DirectByteArrayOutputStream baos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        pgpImpl.detachedSignStream(data, secretKeySource, keyId, passPhrase, baos, true);
        return baos.toByteArray();
    }

    private byte[] sign(InputStream data, String secretKeyLocalURL, String passPhrase)
            throws IOException,  PGPException {
        DirectByteArrayOutputStream baos = new DirectByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(secretKeyLocalURL);
            // The key ring file is closed after signing, whether signing succeeds or throws.
            pgpImpl.detachedSignStream(data, fis, passPhrase, baos, true);
            return baos.toByteArray();
        } finally {
            IOUtil.closeStream(fis);
        }
    }

    private SignatureCheckResult checkSignature(InputStream msg, byte[] sign, KeyStore publicKeySource)
            throws IOException,  PGPException {
        return pgpImpl.detachedVerify(msg, new ByteArrayInputStream(sign), publicKeySource);
    }

    private SignatureCheckResult checkSignature(InputStream msg, byte[] sign, String publicKeyLocalURL)
            throws IOException,  PGPException {
        FileInputStream fis = null;

        try {
            // The key ring file is opened for each verification and closed afterwards.
            fis = new FileInputStream(publicKeyLocalURL);
            return pgpImpl.detachedVerify(msg, new ByteArrayInputStream(sign), fis);
        } finally {
            IOUtil.closeStream(fis);
        }
    }
}
