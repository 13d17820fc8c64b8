package com.elralin.pgp;

/**
 * Thrown when an OpenPGP operation fails: a key that is missing or can't be unlocked, a message
 * that can't be read, or a failed integrity check.
 */
public class PGPException extends Exception {

    public PGPException(String message) {
        super(message);
    }

    /**
     * Keeps the BouncyCastle exception as the cause, so its stack trace stays available.
     */
    public PGPException(String message, Throwable cause) {
        super(message, cause);
    }
}
