/*
 * Maps OpenPGP symmetric algorithm tag numbers from BouncyCastle's SymmetricKeyAlgorithmTags to
 * named constants, with NONE standing for the tag of unencrypted data. fromTag turns a number read
 * from a message back into a constant.
 */
package com.elralin.pgp;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;

/**
 * The symmetric algorithms a message can be encrypted with.
 */
public class CypherAlgorithm {

    public enum Enum {
        NONE(SymmetricKeyAlgorithmTags.NULL),
        IDEA(SymmetricKeyAlgorithmTags.IDEA),
        TRIPLE_DES(SymmetricKeyAlgorithmTags.TRIPLE_DES),
        CAST5(SymmetricKeyAlgorithmTags.CAST5),
        BLOWFISH(SymmetricKeyAlgorithmTags.BLOWFISH),
        AES_128(SymmetricKeyAlgorithmTags.AES_128),
        AES_192(SymmetricKeyAlgorithmTags.AES_192),
        AES_256(SymmetricKeyAlgorithmTags.AES_256),
        TWOFISH(SymmetricKeyAlgorithmTags.TWOFISH),
        CAMELLIA_128(SymmetricKeyAlgorithmTags.CAMELLIA_128),
        CAMELLIA_192(SymmetricKeyAlgorithmTags.CAMELLIA_192),
        CAMELLIA_256(SymmetricKeyAlgorithmTags.CAMELLIA_256);

        final int tag;

        Enum(int tag) {
            this.tag = tag;
        }

        /** The value for an OpenPGP symmetric algorithm tag. */
        public static Enum fromTag(int tag) throws PGPException {
            // Scans all twelve constants in declaration order. A number with no constant throws
            // the checked PGPException rather than returning null.
            for (Enum e : values()) {
                if (e.tag == tag) {
                    return e;
                }
            }
            throw new PGPException("Unknown symmetric algorithm: " + tag);
        }
    }
}
