/*
 * Reads OpenPGP data, armored or binary, only far enough to report the recipients' key ids, the
 * symmetric algorithm and the signatures, without writing out the plain content. The String and
 * key-file overloads turn text into a stream starting at its first armor header (armoredBlock) and
 * load a key file into a new KeyStore (keyStore), then call the InputStream and KeyStore form.
 * Encrypted messages go through encryptedData, which stops at the first encrypted data list.
 * Signatures are gathered by walking the packet stream, descending into compressed data, and are
 * then turned into SignatureItem entries by items. A Bouncy Castle PGPException caught on the way
 * is rethrown as the package's own PGPException with the same message.
 */
package com.elralin.pgp.inspect;

import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPLib;
import com.elralin.pgp.SignatureCheckResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.util.io.Streams;

/**
 * Looks inside OpenPGP data without extracting it: the recipients' key ids, the signatures and
 * the symmetric algorithm used.
 */
public class PGPInspectLib {

    /**
     * Holds no state, so one instance can serve any number of calls.
     */
    public PGPInspectLib() {
    }

    /** The key ids of the recipients of an encrypted message. */
    public long[] listEncryptionKeyIds(InputStream in) throws IOException, PGPException {
        // Only public-key entries carry a key id; other kinds of encrypted data in the same list
        // are skipped, so the array can be shorter than the list, or empty.
        List<Long> ids = new ArrayList<Long>();
        for (PGPEncryptedData data : encryptedData(in)) {
            if (data instanceof PGPPublicKeyEncryptedData) {
                ids.add(((PGPPublicKeyEncryptedData) data).getKeyID());
            }
        }
        // Copies the boxed list into a primitive array in packet order.
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /**
     * Text before the first armor header is ignored.
     */
    public long[] listEncryptionKeyIds(String message) throws IOException, PGPException {
        return listEncryptionKeyIds(armoredBlock(message));
    }

    /** The symmetric algorithm of an encrypted message, read with the recipient's secret key. */
    public CypherAlgorithm.Enum getCypherAlgorithmUsed(InputStream in, KeyStore keyStore, String password)
            throws IOException, PGPException {
        // Recipients are tried in packet order, and the first one whose secret key the key store
        // returns for the password gives the answer; only the session key is decrypted to read the
        // algorithm, not the content.
        for (PGPEncryptedData data : encryptedData(in)) {
            if (data instanceof PGPPublicKeyEncryptedData) {
                // When the key store returns null, the loop moves on to the next recipient.
                PGPPrivateKey key = keyStore.getPrivateKey(((PGPPublicKeyEncryptedData) data).getKeyID(), password);
                if (key != null) {
                    try {
                        return CypherAlgorithm.Enum.fromTag(((PGPPublicKeyEncryptedData) data)
                                .getSymmetricAlgorithm(new BcPublicKeyDataDecryptorFactory(key)));
                    } catch (org.bouncycastle.openpgp.PGPException e) {
                        // Keeps the cause, so callers need to catch only the package's
                        // PGPException.
                        throw new PGPException(e.getMessage(), e);
                    }
                }
            }
        }
        // Also reached when the list holds no public-key entries at all.
        throw new PGPException("No secret key found for the message's recipients");
    }

    public CypherAlgorithm.Enum getCypherAlgorithmUsed(InputStream in, String privateKeyFile, String password)
            throws IOException, PGPException {
        // The key file is read again on each call; the KeyStore form avoids this for repeated
        // calls.
        return getCypherAlgorithmUsed(in, keyStore(privateKeyFile), password);
    }

    public CypherAlgorithm.Enum getCypherAlgorithmUsed(String message, KeyStore keyStore, String password)
            throws IOException, PGPException {
        return getCypherAlgorithmUsed(armoredBlock(message), keyStore, password);
    }

    public CypherAlgorithm.Enum getCypherAlgorithmUsed(String message, String privateKeyFile, String password)
            throws IOException, PGPException {
        return getCypherAlgorithmUsed(armoredBlock(message), keyStore(privateKeyFile), password);
    }

    /** The signatures of a signed message or a detached signature, not verified. */
    public SignatureItem[] listSignatures(InputStream in) throws IOException, PGPException {
        // The cast picks the KeyStore overload, since a bare null would be ambiguous with the
        // String key-file overload.
        return listSignatures(in, (KeyStore) null, null);
    }

    public SignatureItem[] listSignatures(String message) throws IOException, PGPException {
        return listSignatures(message, (KeyStore) null, null);
    }

    /**
     * The signatures of a signed message or a detached signature; those made by a key of the key
     * store are verified over the signed data when the message carries it. A null key store lists
     * without verifying.
     */
    public SignatureItem[] listSignatures(InputStream in, KeyStore keyStore, String password)
            throws IOException, PGPException {
        // data stays null when the message carries no literal data, as with a detached signature;
        // items then gives no check result.
        List<PGPSignature> signatures = new ArrayList<PGPSignature>();
        byte[] data = null;
        // getDecoderStream accepts both armored and binary input.
        PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        try {
            for (Object o = f.nextObject(); o != null; o = f.nextObject()) {
                if (o instanceof PGPCompressedData) {
                    // The factory is replaced, so parsing continues inside the compressed packet
                    // and objects after it in the outer stream are not visited.
                    f = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
                } else if (o instanceof PGPLiteralData) {
                    // The literal content is read fully into memory so each signature can be
                    // checked over it later; a later literal packet would replace it.
                    data = Streams.readAll(((PGPLiteralData) o).getInputStream());
                } else if (o instanceof PGPSignatureList) {
                    // Signatures are gathered in order; one-pass signature headers are a different
                    // type and are passed over.
                    for (PGPSignature signature : (PGPSignatureList) o) {
                        signatures.add(signature);
                    }
                }
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException(e.getMessage(), e);
        }
        // A null result means that signatures without signed data get no check result.
        return items(signatures, keyStore, data, null);
    }

    public SignatureItem[] listSignatures(InputStream in, String publicKeyFile, String password)
            throws IOException, PGPException {
        return listSignatures(in, publicKeyFile == null ? null : keyStore(publicKeyFile), password);
    }

    /** As for a stream; a clear-signed text is verified as a whole. */
    public SignatureItem[] listSignatures(String message, KeyStore keyStore, String password)
            throws IOException, PGPException {
        // Anything but a clear-signed text goes through the stream form.
        if (message.indexOf("-----BEGIN PGP SIGNED MESSAGE-----") < 0) {
            return listSignatures(armoredBlock(message), keyStore, password);
        }
        // The signature block follows the signed text, so only that tail is parsed; with no block
        // the list is empty.
        int start = message.indexOf("-----BEGIN PGP SIGNATURE-----");
        List<PGPSignature> signatures = start < 0 ? new ArrayList<PGPSignature>()
                : PGPLib.readSignatures(new ByteArrayInputStream(message.substring(start).getBytes(StandardCharsets.UTF_8)));
        // Verification runs once over the whole clear-signed text, and it is skipped when there is
        // no key store or no signature, which leaves every result null.
        SignatureCheckResult result = keyStore == null || signatures.isEmpty() ? null
                : new PGPLib().verifyWithoutExtracting(message, keyStore);
        // data is null, so items hands the one shared result to each signature whose key the store
        // holds.
        return items(signatures, keyStore, null, result);
    }

    public SignatureItem[] listSignatures(String message, String publicKeyFile, String password)
            throws IOException, PGPException {
        return listSignatures(message, publicKeyFile == null ? null : keyStore(publicKeyFile), password);
    }

    /**
     * Returns the entries of the first encrypted data list; objects before it are passed over
     * without descending into them, and input with no such list, empty input included, throws.
     */
    private static List<PGPEncryptedData> encryptedData(InputStream in) throws IOException, PGPException {
        PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        for (Object o = f.nextObject(); o != null; o = f.nextObject()) {
            if (o instanceof PGPEncryptedDataList) {
                List<PGPEncryptedData> list = new ArrayList<PGPEncryptedData>();
                for (PGPEncryptedData data : (PGPEncryptedDataList) o) {
                    list.add(data);
                }
                return list;
            }
        }
        throw new PGPException("The data is not an encrypted message");
    }

    /**
     * With no armor header, indexOf gives -1, which is clamped to 0 so the whole text is used;
     * armor is ASCII, so UTF-8 encoding keeps it byte for byte.
     */
    private static InputStream armoredBlock(String message) {
        int start = message.indexOf("-----BEGIN PGP");
        return new ByteArrayInputStream(message.substring(Math.max(start, 0)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call builds a new KeyStore holding only the keys from that file.
     */
    private static KeyStore keyStore(String keyFile) throws IOException, PGPException {
        KeyStore keyStore = new KeyStore();
        keyStore.importKeyRing(keyFile);
        return keyStore;
    }

    /**
     * One item a signature. One made by a key of the key store is verified over the data, when given,
     * or else gets the result given.
     */
    private static SignatureItem[] items(List<PGPSignature> signatures, KeyStore keyStore, byte[] data,
                                         SignatureCheckResult result) throws PGPException {
        // The array has the same order and length as the list, and an empty list gives an empty
        // array.
        SignatureItem[] items = new SignatureItem[signatures.size()];
        for (int i = 0; i < items.length; i++) {
            PGPSignature signature = signatures.get(i);
            // Without a key store, or without the signer's key in it, the item gets no user id and
            // a null result. With the key and the data, the signature is verified on its own over
            // the data; with the key but no data, the passed result is used. For example, a
            // clear-signed text from a known signer gets the single result computed for the whole
            // text.
            PGPPublicKey key = keyStore == null ? null : keyStore.getPublicKey(signature.getKeyID());
            items[i] = new SignatureItem(signature.getKeyID(), signature.getCreationTime(), userId(key),
                    key == null ? null : data == null ? result
                            : PGPLib.verify(Collections.singletonList(signature), data, keyStore));
        }
        return items;
    }

    private static String userId(PGPPublicKey key) {
        if (key == null) {
            return null;
        }
        // The key's first user id is used; a key with none gives null.
        Iterator<String> ids = key.getUserIDs();
        return ids.hasNext() ? ids.next() : null;
    }
}
