/*
 * Body part whose updateMyHeaders makes MimeBodyPart's protected updateHeaders public, so a caller
 * can have the headers recomputed from the current content before writing it.
 */
package com.elralin.pgp.mail.helper;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * For Outputing to a OutputStream.
 * Allows recalculation the headers.
 */
public class UpdatableMBP extends MimeBodyPart
{

	public UpdatableMBP()
	{
		super();
	}
	
	public UpdatableMBP(InputStream inputstream) throws MessagingException 
	{
		super(inputstream);
	}
	
	public void updateMyHeaders() throws MessagingException
	{
		updateHeaders();
	}
}
