/*
 * Gives JavaMail's activation layer a fixed byte array, name and content type as a read-only data
 * source.
 */
package com.elralin.pgp.mail.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * DataSource helper class handling pgp keys in com.elralin.pgp.mail library
 */
public class ByteArrayDataSource implements DataSource {

	byte[] content;
	String name;
	String contentType;
	
	public ByteArrayDataSource(byte[] content, String name, String contentType)
	{
		// The array is kept as passed, not copied, so later changes to the caller's array show up
		// in streams opened afterwards.
		this.content = content;
		this.name = name;
		this.contentType = contentType;
	}
	
	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getContentType()
	 */
	@Override
	public String getContentType() {
		return contentType;
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getInputStream()
	 */
	@Override
	public InputStream getInputStream() {
		// Each call returns a new stream starting at position zero, so the content can be read any
		// number of times.
		return new ByteArrayInputStream(content);
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Writing is refused, so this source can only be read.
		throw new IOException("Output stream not supported.");
	}

}
