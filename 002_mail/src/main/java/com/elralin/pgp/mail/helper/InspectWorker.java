package com.elralin.pgp.mail.helper;

import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

/**
 *  This is the interface for the inspect worker which is used by InspectMail
 */
public interface InspectWorker<T> {

	/**
	 * Called for binary or streamed PGP data; implementations decide which key arguments they use.
	 */
	public T inspect(InputStream in, KeyStore ks, String privateKey, 
			String privateKeyPassword, String publicKey) 
	throws  MessagingException, IOException, PGPException;
	
	/**
	 * Called for PGP data taken from a text body.
	 */
	public T inspect(String messageString, KeyStore ks, String privateKey, 
			String privateKeyPassword, String publicKey) 
	throws MessagingException, IOException, PGPException;
}
