/*
 * Lets JavaMail read a part's content as a raw byte array, and write a body part, byte array or
 * input stream back out as bytes. The transfer-data call gives the same byte array as reading the
 * content, whatever flavor is asked for, and no flavors are offered.
 */
package com.elralin.pgp.mail.helper;

import java.awt.datatransfer.DataFlavor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Handles keys in com.elralin.pgp.mail library
 */
public class ApplicationPGPKeysHandler implements DataContentHandler {

	/* (non-Javadoc)
	 * @see javax.activation.DataContentHandler#getContent(javax.activation.DataSource)
	 */
	@Override
	public Object getContent(DataSource ds) throws IOException {
		
	    // Copies the source in 1024-byte chunks until read returns -1 at end of stream; a read
	    // that returns 0 just writes nothing and loops again.
	    byte[] buf = new byte[1024];
	    BufferedInputStream in = new BufferedInputStream(ds.getInputStream());

	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    BufferedOutputStream bufOstream = new BufferedOutputStream(out);
	    int bytesRead = in.read(buf, 0, buf.length);
	    while ( bytesRead > -1 )
	    {
	        bufOstream.write(buf, 0, bytesRead);
	        bytesRead = in.read(buf, 0, buf.length);		        
	    }

	    in.close();
	    // Closing the buffered wrapper flushes its pending bytes into out; without it toByteArray
	    // could miss the last partly filled chunk.
	    bufOstream.close();
	    

		// The caller gets the whole content as one array, for example 2500 source bytes read as
		// 1024 + 1024 + 452.
		return out.toByteArray();
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataContentHandler#getTransferData(java.awt.datatransfer.DataFlavor, javax.activation.DataSource)
	 */
	@Override
	public Object getTransferData(DataFlavor df, DataSource ds)
			throws IOException {
		return this.getContent(ds);
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataContentHandler#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[0];
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataContentHandler#writeTo(java.lang.Object, java.lang.String, java.io.OutputStream)
	 */
	@Override
	public void writeTo(Object obj, String mimeType, OutputStream os)
			throws IOException {
		// Picks the output by runtime type; null matches no branch and ends in the IOException
		// below.
		if (obj instanceof MimeBodyPart) 
		{
		    try 
		    {
                ((MimeBodyPart)obj).writeTo(os);
            } catch (MessagingException e) 
            {
                // Only the message text is carried over; the original MessagingException is not
                // attached as the cause.
                throw new IOException(e.getMessage());
            }
        } else if (obj instanceof byte[]) 
        {
            os.write((byte[])obj);

        } else if (obj instanceof InputStream) 
        {
            int b;
            InputStream input = (InputStream)obj;

            // Copies byte by byte until -1, and leaves the given stream open.
            while ((b = input.read()) >= 0) {
                os.write(b);
            }
        } else {
            throw new IOException("error writing object " + obj);
        }
	}

}
