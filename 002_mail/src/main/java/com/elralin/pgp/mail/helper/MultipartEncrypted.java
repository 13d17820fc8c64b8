package com.elralin.pgp.mail.helper;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;

/**
 * Helper class
 * 
 * A multipart that reports the given content type together with its own generated boundary
 */
public class MultipartEncrypted extends MimeMultipart
{
	ContentType cType = null;
	
	public MultipartEncrypted(ContentType cType) 
	{
		// The "mixed" subtype only serves to create the boundary; getContentType reports cType
		// instead.
		super("mixed");
		this.cType = cType;
	}

	@Override
	public String getContentType()
	{

		try
		{
			ContentType original = new ContentType(super.getContentType());
			ContentType newType = new ContentType(cType.toString());
			// Keeps the generated boundary, so the reported header matches the boundaries written
			// in the body.
			newType.setParameter("boundary", original.getParameter("boundary"));
			return newType.toString();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// On failure the literal string "null" is returned, not a null reference.
		return "null";
	}
};
