/*
 * Generates a fresh OpenPGP key ring for tests: an RSA primary key flagged for signing and
 * certifying and bound to the given user id, plus an RSA subkey flagged for encryption, with the
 * secret keys protected by the password. Both rings are written ASCII-armored into dir and
 * returned as the public file, then the secret file.
 */
package com.elralin.pgp.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/** Makes an RSA key pair (signing primary key, encryption subkey) as armored files: {public, secret}. */
public class TestKeys {

    public static File[] make(File dir, String userId, String password) throws Exception {
        RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        // Public exponent 0x10001, fresh randomness, 1024-bit moduli and prime certainty 12; the
        // same generator makes both key pairs.
        rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        PGPKeyPair sign = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date());
        PGPKeyPair encrypt = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date());
        PGPSignatureSubpacketGenerator signFlags = new PGPSignatureSubpacketGenerator();
        // The flags go into the primary key's self-signature; false marks the subpacket as not
        // critical.
        signFlags.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
        PGPSignatureSubpacketGenerator encryptFlags = new PGPSignatureSubpacketGenerator();
        // The subkey's binding signature carries these encryption flags.
        encryptFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        // SHA-1 is the checksum calculator for the key ring and the secret-key encryption; the
        // certification signatures themselves use SHA-256.
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, sign, userId, sha1,
                signFlags.generate(), null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(password.toCharArray()));
        // The subkey is added before either ring is generated, so both files hold it.
        rings.addSubKey(encrypt, encryptFlags.generate(), null);
        // Each non-word character of the user id becomes an underscore, so two calls with the same
        // user id and dir write to the same files.
        File[] files = {new File(dir, userId.replaceAll("\\W", "_") + ".pub.asc"), new File(dir, userId.replaceAll("\\W", "_") + ".sec.asc")};
        for (int i = 0; i < 2; i++) {
            OutputStream out = new ArmoredOutputStream(new FileOutputStream(files[i]));
            // Index 0 writes the public ring and index 1 the secret ring; closing the armored
            // stream finishes the armor.
            out.write(i == 0 ? rings.generatePublicKeyRing().getEncoded() : rings.generateSecretKeyRing().getEncoded());
            out.close();
        }
        return files;
    }
}
