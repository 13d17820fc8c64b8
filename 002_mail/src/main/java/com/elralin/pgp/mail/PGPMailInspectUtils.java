package com.elralin.pgp.mail;

/**
 * Same as the PGPMailInspectLib class.
 *
 * Usage remains the same.
 */
public class PGPMailInspectUtils extends PGPMailInspectLib {
    /**
     * Initializes a new instance of the class.
     */
    public PGPMailInspectUtils() {
        // Adds no behaviour; every method comes from PGPMailInspectLib.
        super();
    }
}
