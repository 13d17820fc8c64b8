package com.elralin.pgp.inspect;

import com.elralin.pgp.SignatureCheckResult;

import java.util.Date;

/**
 * One signature found in a message: who made it, when, and, when a key and the signed data were
 * at hand, whether it verified (null otherwise).
 */
public class SignatureItem {

    /**
     * The id of the key that made the signature; the tests expect the primary key here, not the
     * encryption subkey.
     */
    private final long keyId;
    private final Date creationTime;
    private final String userId;
    /**
     * Null when no verification key or no signed data was at hand, so check it before comparing.
     */
    private final SignatureCheckResult checkResult;

    public SignatureItem(long keyId, Date creationTime, String userId, SignatureCheckResult checkResult) {
        this.keyId = keyId;
        this.creationTime = creationTime;
        this.userId = userId;
        this.checkResult = checkResult;
    }

    public long getKeyId() {
        return keyId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /** The signer's user id from the verification key, or null when no key was given or found. */
    public String getUserId() {
        return userId;
    }

    public SignatureCheckResult getCheckResult() {
        return checkResult;
    }
}
