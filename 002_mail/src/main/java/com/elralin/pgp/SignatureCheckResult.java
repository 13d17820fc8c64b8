package com.elralin.pgp;

/**
 * The outcome of a signature check.
 */
public enum SignatureCheckResult {
    /** The data carries no signature. */
    NoSignatureFound,
    /** A signature was found and verified with the given key. */
    SignatureVerified,
    /** A signature was found but does not verify with the given keys. */
    SignatureBroken
}
