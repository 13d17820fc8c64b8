/*
 * Makes everything in PGPMailLib available under this name and adds no members of its own.
 */
package com.elralin.pgp.mail;

public class PGPMailUtils extends PGPMailLib
{
}
