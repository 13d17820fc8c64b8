/*
 * Encrypts, decrypts, signs and verifies OpenPGP data through BouncyCastle. Keys come either from
 * key streams or files loaded into a fresh KeyStore on each call, or from a KeyStore the caller
 * supplies. Every encrypting entry point ends in writeMessage, which layers optional armor,
 * AES-256 encryption, ZIP compression, an optional one-pass signature and a literal packet. Every
 * decrypting one ends in readMessage, which opens the first encrypted packet it has a key or
 * password for and hands the content to readContent. Detached and clear-signed signatures go
 * through readSignatures and verify, while the armor header and expiry settings are instance state
 * read by these calls.
 */
package com.elralin.pgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

/**
 * OpenPGP encryption, decryption, signing and verification of streams and strings, over
 * BouncyCastle. Keys come as key file streams (armored or binary) or from a KeyStore.
 */
public class PGPLib {

    /**
     * 65536 bytes, used both as the copy buffer and as the packet buffers given to the encryption
     * and literal generators.
     */
    private static final int BUFFER_SIZE = 1 << 16;

    private String asciiVersionHeader = null;
    /**
     * False by default, so expired keys are skipped when encryption or signing keys are chosen.
     * Decryption and verification don't consult it.
     */
    private boolean useExpiredKeys = false;

    public PGPLib() {
    }

    /** The "Version:" line of armored output; null writes none. */
    public String getAsciiVersionHeader() {
        return asciiVersionHeader;
    }

    public void setAsciiVersionHeader(String header) {
        asciiVersionHeader = header;
    }

    /** Whether keys past their expiry date are still used for encryption and signing. */
    public void setUseExpiredKeys(boolean useExpiredKeys) {
        this.useExpiredKeys = useExpiredKeys;
    }

    // ---- decryption

    /** Decrypts the message to out and returns the file name stored in it. */
    public String decryptStream(InputStream in, InputStream privateKey, String password, OutputStream out)
            throws IOException, PGPException {
        // The key stream is parsed into a new KeyStore on every call.
        return decryptStream(in, KeyStore.load(privateKey), password, out);
    }

    public String decryptStream(InputStream in, KeyStore keyStore, String password, OutputStream out)
            throws IOException, PGPException {
        // Passes no verify keys, so readContent never writes the signature slot and the result is
        // discarded.
        return readMessage(in, keyStore, password, null, null, out, new SignatureCheckResult[1]);
    }

    /** Decrypts the armored message found in the text (other text may stand around it). */
    public String decryptString(String text, String privateKeyFile, String password) throws IOException, PGPException {
        KeyStore keyStore = new KeyStore();
        keyStore.importKeyRing(privateKeyFile);
        return decryptString(text, keyStore, password);
    }

    public String decryptString(String text, KeyStore keyStore, String password) throws IOException, PGPException {
        // Text before the header is dropped, and text without the header is rejected before any
        // parsing.
        int start = text.indexOf("-----BEGIN PGP MESSAGE-----");
        if (start < 0) {
            throw new PGPException("No PGP message found in the text");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text is encoded as UTF-8 for parsing, and the decrypted bytes are decoded as UTF-8
        // too, whatever encoding the sender's content used.
        decryptStream(new ByteArrayInputStream(text.substring(start).getBytes(StandardCharsets.UTF_8)), keyStore, password, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Decrypts a password-encrypted message to out and returns the file name stored in it. */
    public String decryptStreamPBE(InputStream in, String password, OutputStream out) throws IOException, PGPException {
        // Only the PBE password is given, so public-key packets in the message are passed over. A
        // null password throws NullPointerException here.
        return readMessage(in, null, null, password.toCharArray(), null, out, new SignatureCheckResult[1]);
    }

    /** Decrypts the message to out and returns whether its signature verified with the public key. */
    public boolean decryptAndVerifyStream(InputStream in, InputStream privateKey, String password, InputStream publicKey,
                                          OutputStream out) throws IOException, PGPException {
        // Starts at NoSignatureFound, so an unsigned message returns false. readContent overwrites
        // it only when it meets a one-pass signature list.
        SignatureCheckResult[] check = new SignatureCheckResult[] {SignatureCheckResult.NoSignatureFound};
        readMessage(in, KeyStore.load(privateKey), password, null, KeyStore.load(publicKey), out, check);
        return check[0] == SignatureCheckResult.SignatureVerified;
    }

    /**
     * Reads a message, decrypting it with a secret key of the key store or the PBE password when
     * it is encrypted, writes its literal data to out and returns the literal data's file name.
     * When verifyKeys is given, check[0] gets the result of its one-pass signature.
     */
    private String readMessage(InputStream in, KeyStore secretKeys, String password, char[] pbePassword,
                               KeyStore verifyKeys, OutputStream out, SignatureCheckResult[] check)
            throws IOException, PGPException {
        try {
            PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
            Object o = f.nextObject();
            // Marker packets carry nothing and are skipped before the first real object.
            while (o instanceof PGPMarker) {
                o = f.nextObject();
            }
            // A message that isn't encrypted, such as one that is only signed or compressed, is
            // read directly and needs no key or password.
            if (!(o instanceof PGPEncryptedDataList)) {
                return readContent(f, o, verifyKeys, out, check);
            }
            // Tries the session-key packets in order and uses the first it can open. A packet with
            // no matching key or password is passed over without error.
            for (PGPEncryptedData data : (PGPEncryptedDataList) o) {
                InputStream clear = null;
                // A password-encrypted packet is tried only when a PBE password was given.
                if (pbePassword != null && data instanceof PGPPBEEncryptedData) {
                    clear = ((PGPPBEEncryptedData) data).getDataStream(
                            new BcPBEDataDecryptorFactory(pbePassword, new BcPGPDigestCalculatorProvider()));
                } else if (secretKeys != null && data instanceof PGPPublicKeyEncryptedData) {
                    // Looks up the recipient key id among the secret rings. A null result means
                    // this packet is for a key the store lacks.
                    PGPPrivateKey key = secretKeys.getPrivateKey(((PGPPublicKeyEncryptedData) data).getKeyID(), password);
                    if (key != null) {
                        clear = ((PGPPublicKeyEncryptedData) data).getDataStream(new BcPublicKeyDataDecryptorFactory(key));
                    }
                }
                if (clear != null) {
                    PGPObjectFactory inner = new BcPGPObjectFactory(clear);
                    String name = readContent(inner, inner.nextObject(), verifyKeys, out, check);
                    // The integrity check can only run after the content has been read to its end.
                    // So when it fails, the decrypted data has already been written to out.
                    if (data.isIntegrityProtected() && !data.verify()) {
                        throw new PGPException("Message failed its integrity check");
                    }
                    return name;
                }
            }
            // Reached when no packet could be opened. The message depends only on whether a PBE
            // password was given, not on which kinds of packet were present.
            throw new PGPException(pbePassword != null ? "The message is not password-encrypted"
                    : "No secret key found for the message's recipients");
        } catch (org.bouncycastle.openpgp.PGPException e) {
            // BouncyCastle's checked exception becomes this package's exception, keeping the
            // original as the cause.
            throw new PGPException(e.getMessage(), e);
        }
    }

    /**
     * Walks the objects of a decrypted or plain message, feeding the literal data to out and to
     * the one-pass signature being checked, and returns the literal's file name. The one-pass list
     * must come before the literal data and the signature list after it, which is the order
     * writeMessage produces.
     */
    private String readContent(PGPObjectFactory f, Object o, KeyStore verifyKeys, OutputStream out,
                               SignatureCheckResult[] check) throws IOException, org.bouncycastle.openpgp.PGPException {
        String name = null;
        PGPOnePassSignature onePass = null;
        for (; o != null; o = f.nextObject()) {
            if (o instanceof PGPCompressedData) {
                // Replacing the factory makes the loop's next call read from inside the compressed
                // packet, so its contents are walked by this same loop.
                f = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
            } else if (o instanceof PGPOnePassSignatureList && verifyKeys != null) {
                // Only the first one-pass signature of the list is checked.
                PGPOnePassSignature ops = ((PGPOnePassSignatureList) o).get(0);
                PGPPublicKey key = verifyKeys.getPublicKey(ops.getKeyID());
                // Set before the key lookup, so a signature by a key outside verifyKeys counts as
                // broken rather than missing. onePass then stays null, and the closing signature
                // list is ignored.
                check[0] = SignatureCheckResult.SignatureBroken;
                if (key != null) {
                    ops.init(new BcPGPContentVerifierBuilderProvider(), key);
                    onePass = ops;
                }
            } else if (o instanceof PGPLiteralData) {
                PGPLiteralData literal = (PGPLiteralData) o;
                name = literal.getFileName();
                // Reading the literal stream to its end both writes the data and hashes it for the
                // one-pass check, which must finish before the signature list is reached.
                copy(literal.getInputStream(), out, onePass, null);
            } else if (o instanceof PGPSignatureList && onePass != null) {
                // Compares the hash built up while copying against the first signature of the
                // closing list.
                check[0] = onePass.verify(((PGPSignatureList) o).get(0))
                        ? SignatureCheckResult.SignatureVerified : SignatureCheckResult.SignatureBroken;
            }
        }
        // Objects without a literal packet, such as a lone signature, fail here. readMessage then
        // rewraps the library exception.
        if (name == null) {
            throw new org.bouncycastle.openpgp.PGPException("The message holds no literal data");
        }
        return name;
    }

    // ---- encryption

    public void encryptStream(InputStream in, String name, InputStream publicKey, OutputStream out, boolean armor,
                              boolean integrity) throws IOException, PGPException {
        encryptStream(in, name, new InputStream[] {publicKey}, out, armor, integrity);
    }

    public void encryptStream(InputStream in, String name, InputStream[] publicKeys, OutputStream out, boolean armor,
                              boolean integrity) throws IOException, PGPException {
        // All key streams are merged into one KeyStore. With key id 0, each ring contributes its
        // first usable encryption key, giving one session-key packet per ring.
        writeMessage(in, name, KeyStore.load(publicKeys).encryptionKeys(0, useExpiredKeys), null, null, null, out, armor, integrity);
    }

    /** Encrypts for the key rings of the key store that hold the given key ids. */
    public void encryptStream(InputStream in, String name, KeyStore keyStore, long[] keyIds, OutputStream out,
                              boolean armor, boolean integrity) throws IOException, PGPException {
        List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
        for (long keyId : keyIds) {
            // Each id adds the encryption key of the ring that holds it. An id found in no ring
            // makes encryptionKeys throw before anything is written.
            keys.addAll(keyStore.encryptionKeys(keyId, useExpiredKeys));
        }
        writeMessage(in, name, keys, null, null, null, out, armor, integrity);
    }

    /** Encrypts with a key derived from the password. */
    public void encryptStreamPBE(InputStream in, String name, String password, OutputStream out, boolean armor,
                                 boolean integrity) throws IOException, PGPException {
        // An empty key list leaves the password as the only way to decrypt the result.
        writeMessage(in, name, new ArrayList<PGPPublicKey>(), password.toCharArray(), null, null, out, armor, integrity);
    }

    public void signAndEncryptStream(InputStream in, String name, InputStream privateKey, String password,
                                     InputStream publicKey, OutputStream out, boolean armor, boolean integrity)
            throws IOException, PGPException {
        signAndEncryptStream(in, name, privateKey, password, new InputStream[] {publicKey}, out, armor, integrity);
    }

    public void signAndEncryptStream(InputStream in, String name, InputStream privateKey, String password,
                                     InputStream[] publicKeys, OutputStream out, boolean armor, boolean integrity)
            throws IOException, PGPException {
        // The signer is the first usable signing key among the secret rings of privateKey. Its
        // password is only used to unlock it inside writeMessage.
        PGPSecretKey signer = KeyStore.load(privateKey).signingKey(0, useExpiredKeys);
        writeMessage(in, name, KeyStore.load(publicKeys).encryptionKeys(0, useExpiredKeys), null, signer, password,
                out, armor, integrity);
    }

    private void writeMessage(InputStream in, String name, List<PGPPublicKey> keys, char[] pbePassword,
                              PGPSecretKey signer, String signerPassword, OutputStream out, boolean armor,
                              boolean integrity) throws IOException, PGPException {
        try {
            // The signer is unlocked here, before any output is written, so a wrong password fails
            // with nothing written to out. Encrypted messages are signed with SHA-256 over binary
            // data.
            PGPSignatureGenerator signature = signer == null ? null : signatureGenerator(signer, signerPassword,
                    PGPUtil.SHA256, PGPSignature.BINARY_DOCUMENT);
            // When armor is off, the caller's stream is used as is and is not closed here.
            OutputStream target = armor ? armored(out) : out;
            // The session cipher is always AES-256 with a new SecureRandom. With integrity set,
            // the message gets the integrity packet that readMessage checks through verify.
            PGPEncryptedDataGenerator encryption = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(integrity).setSecureRandom(new SecureRandom()));
            for (PGPPublicKey key : keys) {
                encryption.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
            }
            if (pbePassword != null) {
                encryption.addMethod(new BcPBEKeyEncryptionMethodGenerator(pbePassword));
            }
            // The byte buffer lets the generator write the encrypted packet in parts of up to
            // BUFFER_SIZE, so the input's length need not be known.
            OutputStream encrypted = encryption.open(target, new byte[BUFFER_SIZE]);
            // ZIP compression sits inside the encryption, so only the compressed bytes are
            // encrypted.
            PGPCompressedDataGenerator compression = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
            OutputStream compressed = compression.open(encrypted);
            if (signature != null) {
                // The one-pass header must precede the literal data so a reader can hash the data
                // as it streams, and readContent relies on this order.
                signature.generateOnePassVersion(false).encode(compressed);
            }
            OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, name,
                    new Date(), new byte[BUFFER_SIZE]);
            // The plain input feeds both the literal packet and the signature hash in one pass.
            copy(in, literal, null, signature);
            // The literal packet is closed before the signature is written, so the signature
            // follows it as a separate packet.
            literal.close();
            if (signature != null) {
                // The trailing signature also goes inside the compressed stream, after the
                // literal, matching the one-pass header.
                signature.generate().encode(compressed);
            }
            // Streams are closed innermost first, so each layer's final bytes reach the layer
            // beneath before that layer finishes.
            compression.close();
            encrypted.close();
            // The armor wrapper writes its closing line when closed, and it exists only when armor
            // was requested.
            if (armor) {
                target.close();
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException(e.getMessage(), e);
        }
    }

    // ---- signatures

    /** Writes a detached SHA-1 signature of the data made with the first signing key of the key file. */
    public void detachedSignStream(InputStream data, InputStream privateKey, String password, OutputStream out,
                                   boolean armor) throws IOException, PGPException {
        // Uses the first usable signing key of the key stream. These detached signatures use
        // SHA-1, unlike the SHA-256 signatures inside encrypted messages.
        detachedSign(data, KeyStore.load(privateKey).signingKey(0, useExpiredKeys), password, out, armor);
    }

    public void detachedSignStream(InputStream data, KeyStore keyStore, String userId, String password,
                                   OutputStream out, boolean armor) throws IOException, PGPException {
        // The user id is matched case-insensitively as a substring of a primary key's user ids and
        // resolves to that ring's primary key id. signingKey then picks the ring's signing key,
        // which may be a subkey.
        detachedSignStream(data, keyStore, keyStore.getKeyIdForUserId(userId), password, out, armor);
    }

    public void detachedSignStream(InputStream data, KeyStore keyStore, long keyId, String password, OutputStream out,
                                   boolean armor) throws IOException, PGPException {
        detachedSign(data, keyStore.signingKey(keyId, useExpiredKeys), password, out, armor);
    }

    private void detachedSign(InputStream data, PGPSecretKey signer, String password, OutputStream out, boolean armor)
            throws IOException, PGPException {
        try {
            PGPSignatureGenerator signature = signatureGenerator(signer, password, HashAlgorithmTags.SHA1,
                    PGPSignature.BINARY_DOCUMENT);
            // With out null, copy only hashes the data, so the whole input is read before anything
            // is written.
            copy(data, null, null, signature);
            OutputStream target = armor ? armored(out) : out;
            // Only the signature packet goes to out; the data itself is not included.
            signature.generate().encode(target);
            if (armor) {
                target.close();
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException(e.getMessage(), e);
        }
    }

    /** Copies in to out, if any, updating the signature being checked or made, if any. */
    private static void copy(InputStream in, OutputStream out, PGPOnePassSignature check, PGPSignatureGenerator signature)
            throws IOException {
        // Each call allocates its own buffer, so concurrent copies don't share one.
        byte[] buffer = new byte[BUFFER_SIZE];
        // Reads until the stream returns -1, and each chunk goes to every non-null target.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            if (out != null) {
                out.write(buffer, 0, n);
            }
            if (check != null) {
                check.update(buffer, 0, n);
            }
            if (signature != null) {
                signature.update(buffer, 0, n);
            }
        }
    }

    private PGPSignatureGenerator signatureGenerator(PGPSecretKey signer, String password, int hash, int type)
            throws PGPException, org.bouncycastle.openpgp.PGPException {
        // The signing algorithm comes from the signer's public key, combined with the hash chosen
        // by the caller.
        PGPSignatureGenerator signature = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(signer.getPublicKey().getAlgorithm(), hash));
        // Unlocking here means a wrong password throws this package's PGPException before any data
        // is hashed.
        signature.init(type, KeyStore.unlock(signer, password));
        // When the key has user ids, the first one goes into a hashed signer-user-id subpacket. A
        // key without user ids gets a signature without that subpacket.
        Iterator<String> userIds = signer.getPublicKey().getUserIDs();
        if (userIds.hasNext()) {
            PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
            subpackets.addSignerUserID(false, userIds.next());
            signature.setHashedSubpackets(subpackets.generate());
        }
        return signature;
    }

    /** Checks a detached signature of the data with the public keys of the key file. */
    public SignatureCheckResult detachedVerify(InputStream data, InputStream signature, InputStream publicKey)
            throws IOException, PGPException {
        return detachedVerify(data, signature, KeyStore.load(publicKey));
    }

    public SignatureCheckResult detachedVerify(InputStream data, InputStream signature, KeyStore keyStore)
            throws IOException, PGPException {
        // The whole data stream is read into memory, since verify needs the complete bytes.
        return verify(readSignatures(signature), Streams.readAll(data), keyStore);
    }

    /** Checks a clear-signed text ("BEGIN PGP SIGNED MESSAGE") with the public keys of the key file. */
    public SignatureCheckResult verifyWithoutExtracting(String clearSignedText, String publicKeyFile)
            throws IOException, PGPException {
        KeyStore keyStore = new KeyStore();
        keyStore.importKeyRing(publicKeyFile);
        return verifyWithoutExtracting(clearSignedText, keyStore);
    }

    public SignatureCheckResult verifyWithoutExtracting(String clearSignedText, KeyStore keyStore)
            throws IOException, PGPException {
        // Normalising to LF first lets one set of markers and one split handle both CRLF and LF
        // input.
        String text = clearSignedText.replace("\r\n", "\n");
        int start = text.indexOf("-----BEGIN PGP SIGNED MESSAGE-----");
        // The signature block is searched for only after the message header, and the newline
        // before its marker stays outside the signed text.
        int end = text.indexOf("\n-----BEGIN PGP SIGNATURE-----", start);
        if (start < 0 || end < 0) {
            return SignatureCheckResult.NoSignatureFound;
        }
        // The first blank line after the header ends the armor header lines, and the signed text
        // starts right after it. A blank line found only past the signature marker means there is
        // no usable body.
        int body = text.indexOf("\n\n", start);
        if (body < 0 || body > end) {
            return SignatureCheckResult.NoSignatureFound;
        }
        // RFC 4880 7.1: dash-escaped lines, trailing white space dropped, lines joined with CRLF
        StringBuilder signed = new StringBuilder();
        // A limit of -1 keeps trailing empty strings, so blank lines at the end of the signed text
        // still count.
        String[] lines = text.substring(body + 2, end).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].startsWith("- ") ? lines[i].substring(2) : lines[i];
            // For example, the lines "Hi  " and "- -x" become "Hi\r\n-x". The last line gets no
            // line break, because the newline before the signature marker was excluded.
            signed.append(i > 0 ? "\r\n" : "").append(line.replaceAll("[ \t\r]+$", ""));
        }
        // end + 1 skips that newline, so the parsed block starts at its BEGIN line.
        List<PGPSignature> signatures = readSignatures(
                new ByteArrayInputStream(text.substring(end + 1).getBytes(StandardCharsets.UTF_8)));
        // The canonical text is hashed as UTF-8 bytes.
        return verify(signatures, signed.toString().getBytes(StandardCharsets.UTF_8), keyStore);
    }

    /** The signatures of a signature block (armored or binary). */
    public static List<PGPSignature> readSignatures(InputStream in) throws IOException {
        List<PGPSignature> signatures = new ArrayList<PGPSignature>();
        // Accepts armored or binary input. Objects other than signature lists are skipped, so a
        // block with none gives an empty list.
        PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        for (Object o = f.nextObject(); o != null; o = f.nextObject()) {
            if (o instanceof PGPSignatureList) {
                for (PGPSignature signature : (PGPSignatureList) o) {
                    signatures.add(signature);
                }
            }
        }
        return signatures;
    }

    /** Verified when one signature made by a key of the key store verifies over the data. */
    public static SignatureCheckResult verify(List<PGPSignature> signatures, byte[] data, KeyStore keyStore)
            throws PGPException {
        // An empty list is reported as no signature, which is distinct from a broken one.
        if (signatures.isEmpty()) {
            return SignatureCheckResult.NoSignatureFound;
        }
        try {
            for (PGPSignature signature : signatures) {
                // Signatures by keys the store lacks are skipped. If every signature is of that
                // kind, the result is SignatureBroken, not NoSignatureFound.
                PGPPublicKey key = keyStore.getPublicKey(signature.getKeyID());
                if (key != null) {
                    signature.init(new BcPGPContentVerifierBuilderProvider(), key);
                    signature.update(data);
                    // The first signature that verifies ends the search, so other failing
                    // signatures don't change the result.
                    if (signature.verify()) {
                        return SignatureCheckResult.SignatureVerified;
                    }
                }
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException(e.getMessage(), e);
        }
        return SignatureCheckResult.SignatureBroken;
    }

    private OutputStream armored(OutputStream out) {
        ArmoredOutputStream armored = new ArmoredOutputStream(out);
        // Each armored stream this instance creates gets its Version header from
        // asciiVersionHeader at the time of the call.
        armored.setHeader(ArmoredOutputStream.VERSION_HDR, asciiVersionHeader);
        return armored;
    }
}
