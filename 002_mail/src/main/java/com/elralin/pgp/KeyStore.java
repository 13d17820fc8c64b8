/*
 * Holds OpenPGP key rings in two lists, one public and one secret, filled by importing key files
 * or streams and then searched in import order, so the first matching ring wins. Importing a
 * secret ring also records a public ring built from its public keys. That lets public lookups such
 * as getPublicKey, getKeyIdForUserId and encryptionKeys find keys that came only from a secret key
 * file. getPrivateKey and signingKey search just the secret rings, and unlock turns a secret key
 * into a usable private key with a password.
 */
package com.elralin.pgp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * The public and secret key rings the library's operations pick their keys from, loaded from
 * key files (armored or binary).
 */
public class KeyStore {

    /**
     * Holds both imported public rings and those built from secret rings, so a key whose public
     * and secret rings were both imported appears here twice.
     */
    private final List<PGPPublicKeyRing> publicRings = new ArrayList<PGPPublicKeyRing>();
    private final List<PGPSecretKeyRing> secretRings = new ArrayList<PGPSecretKeyRing>();

    public KeyStore() {
    }

    /** Adds every public and secret key ring of the key file. */
    public void importKeyRing(String fileName) throws IOException, PGPException {
        // The stream is closed in finally, so it is released even when parsing throws.
        InputStream in = new FileInputStream(fileName);
        try {
            importKeyRing(in);
        } finally {
            in.close();
        }
    }

    /** A key store holding the key rings read from the stream. */
    static KeyStore load(InputStream... keys) throws IOException, PGPException {
        KeyStore ks = new KeyStore();
        for (InputStream in : keys) {
            ks.importKeyRing(in);
        }
        return ks;
    }

    void importKeyRing(InputStream in) throws IOException, PGPException {
        // The decoder stream works out whether the input is armored or binary, so both kinds of
        // key file are accepted.
        InputStream din = PGPUtil.getDecoderStream(in);
        // An armored stream can hold several armor blocks one after another. Each pass reads one
        // block with a fresh object factory until the armored stream reports its end. Binary input
        // is read in a single pass.
        do {
            PGPObjectFactory f = new BcPGPObjectFactory(din);
            // Objects that are neither public nor secret rings are skipped.
            for (Object o = f.nextObject(); o != null; o = f.nextObject()) {
                if (o instanceof PGPPublicKeyRing) {
                    publicRings.add((PGPPublicKeyRing) o);
                } else if (o instanceof PGPSecretKeyRing) {
                    PGPSecretKeyRing ring = (PGPSecretKeyRing) o;
                    secretRings.add(ring);
                    List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
                    for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
                        keys.add(it.next());
                    }
                    // Builds a public ring from the secret ring's public keys, so that public
                    // lookups also see keys imported only as secrets.
                    publicRings.add(new PGPPublicKeyRing(keys));
                }
            }
        } while (din instanceof ArmoredInputStream && !((ArmoredInputStream) din).isEndOfStream());
        // The check covers every ring held so far, not only this stream's. A later stream without
        // rings therefore passes once an earlier one has added any.
        if (publicRings.isEmpty()) {
            throw new PGPException("No key ring found");
        }
    }

    /** The id of the primary key of the first key ring with a user id containing the text. */
    public long getKeyIdForUserId(String userId) throws PGPException {
        for (PGPPublicKeyRing ring : publicRings) {
            // Only the primary key's user ids are compared, lower-cased on both sides, so "test"
            // matches the user id "Test User".
            for (Iterator<String> it = ring.getPublicKey().getUserIDs(); it.hasNext(); ) {
                if (it.next().toLowerCase().contains(userId.toLowerCase())) {
                    return ring.getPublicKey().getKeyID();
                }
            }
        }
        throw new PGPException("No key found for user id " + userId);
    }

    /** The public key with this id, or null. */
    public PGPPublicKey getPublicKey(long keyId) {
        for (PGPPublicKeyRing ring : publicRings) {
            // The ring's lookup covers its primary key and subkeys, so a subkey id returns the
            // subkey itself.
            PGPPublicKey key = ring.getPublicKey(keyId);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    /** The secret key with this id unlocked with the password, or null when there is none. */
    public PGPPrivateKey getPrivateKey(long keyId, String password) throws PGPException {
        for (PGPSecretKeyRing ring : secretRings) {
            PGPSecretKey key = ring.getSecretKey(keyId);
            if (key != null) {
                // The first ring holding the id decides. A wrong password fails here instead of
                // trying later rings.
                return unlock(key, password);
            }
        }
        return null;
    }

    static PGPPrivateKey unlock(PGPSecretKey key, String password) throws PGPException {
        try {
            // A null password becomes an empty one, which is what a key stored without a
            // passphrase needs.
            char[] pass = password == null ? new char[0] : password.toCharArray();
            return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass));
        } catch (org.bouncycastle.openpgp.PGPException e) {
            // BouncyCastle's checked exception is rewrapped as this package's PGPException, with
            // the key id in hex added to the message.
            throw new PGPException("Can't unlock secret key " + Long.toHexString(key.getKeyID()) + ": " + e.getMessage(), e);
        }
    }

    /** The encryption keys of the key ring holding keyId (any ring when keyId is 0). */
    List<PGPPublicKey> encryptionKeys(long keyId, boolean useExpired) throws PGPException {
        List<PGPPublicKey> found = new ArrayList<PGPPublicKey>();
        for (PGPPublicKeyRing ring : publicRings) {
            // With a non-zero id, only rings containing that key (primary or subkey) are used.
            // With 0, every ring is used.
            if (keyId != 0 && ring.getPublicKey(keyId) == null) {
                continue;
            }
            for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
                PGPPublicKey key = it.next();
                if (usable(key, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE, useExpired)) {
                    found.add(key);
                    // At most one key per ring is taken: the first usable one in the ring's key
                    // order. Loading two rings with id 0 therefore gives two keys, one from each.
                    break;
                }
            }
        }
        // Throws instead of returning an empty list, so a returned list is never empty.
        if (found.isEmpty()) {
            throw new PGPException("No encryption key found" + (keyId == 0 ? "" : " for key id " + Long.toHexString(keyId)));
        }
        return found;
    }

    /** The signing secret key of the ring holding keyId (the first ring when keyId is 0). */
    PGPSecretKey signingKey(long keyId, boolean useExpired) throws PGPException {
        for (PGPSecretKeyRing ring : secretRings) {
            // Uses the same ring filter as encryptionKeys, but returns the first suitable secret
            // key found across all secret rings.
            if (keyId != 0 && ring.getSecretKey(keyId) == null) {
                continue;
            }
            for (Iterator<PGPSecretKey> it = ring.getSecretKeys(); it.hasNext(); ) {
                PGPSecretKey key = it.next();
                // The key must both have a signing algorithm and pass the flag and expiry check.
                if (key.isSigningKey() && usable(key.getPublicKey(), KeyFlags.SIGN_DATA, useExpired)) {
                    return key;
                }
            }
        }
        throw new PGPException("No signing key found" + (keyId == 0 ? "" : " for key id " + Long.toHexString(keyId)));
    }

    /** Whether the key's self-signatures allow the use (keys without flags: by algorithm) and it is in date. */
    private static boolean usable(PGPPublicKey key, int flags, boolean useExpired) {
        // A valid-seconds value of 0 means the key never expires. Otherwise a key created at time
        // T with 86400 valid seconds counts as expired once the clock passes T plus 86,400,000 ms,
        // unless useExpired is set.
        if (!useExpired && key.getValidSeconds() > 0
                && key.getCreationTime().getTime() + key.getValidSeconds() * 1000 < System.currentTimeMillis()) {
            return false;
        }
        // The first signature on the key whose hashed subpackets carry non-zero key flags decides
        // alone. Sharing one flag bit with the wanted flags is enough, so a key marked only for
        // storage encryption still counts for encryption.
        for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext(); ) {
            PGPSignatureSubpacketVector hashed = it.next().getHashedSubPackets();
            if (hashed != null && hashed.getKeyFlags() != 0) {
                return (hashed.getKeyFlags() & flags) != 0;
            }
        }
        // Without any flags, signing falls back to the primary key only, and encryption to whether
        // the key's algorithm can encrypt.
        return flags == KeyFlags.SIGN_DATA ? key.isMasterKey() : key.isEncryptionKey();
    }
}
