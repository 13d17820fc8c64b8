package com.elralin.pgp.mail;

import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.inspect.PGPInspectLib;
import com.elralin.pgp.inspect.SignatureItem;
import com.elralin.pgp.mail.helper.InspectMail;
import com.elralin.pgp.mail.helper.InspectWorker;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * PGPMailInspect allows to inspect open pgp encrypted / signed MIME messages
 */
public class PGPMailInspectLib 
{
	/**
	 * Shared by every inspection method; each call builds a fresh InspectMail around it, so no
	 * per-message state is kept here.
	 */
	private PGPInspectLib inspectLib;
	
	public PGPMailInspectLib()
	{
		inspectLib = new PGPInspectLib();
	}
	
	/**
	 * Returns an array with the ID-s of each recipient encryption key
	 * @param mimeMessage The mime message to be inspected
	 * @return an array with the ID-s of each recipient encryption key
	 * @throws MessagingException JavaMail issues
	 * @throws IOException I/O issues
	 * @throws PGPException PGP issues
	 */
	public long[] listEncryptionKeyIds(MimeMessage mimeMessage) 
			throws MessagingException, IOException, PGPException
	{
		// The worker ignores the key arguments, so all four key slots are passed as null: listing
		// recipient key IDs needs no key.
		InspectMail<long[]> inspect = new InspectMail<long[]>(new InspectWorker<long[]>()
		{

			@Override
			public long[] inspect(InputStream in, KeyStore ks, String privateKey,
					String privateKeyPassword, String publicKey)
							throws MessagingException, IOException, PGPException 
							{
								// Used when the encrypted data arrives as a stream, such as the
								// octet-stream part of multipart/encrypted or a .pgp attachment.
								return inspectLib.listEncryptionKeyIds(in);
							}

			@Override
			public long[] inspect(String messageString, KeyStore ks, String privateKey,
					String privateKeyPassword, String publicKey)
							throws MessagingException, IOException, PGPException 
							{
								// Used when the encrypted data is a text body, such as an inline
								// armored block in text/plain or text/html.
								return inspectLib.listEncryptionKeyIds(messageString);
							}
			
		}, null, null, null, null);
		return inspect.inspect(mimeMessage);
	}
	
	/**
	 * Returns the signatures found in a signed message but performs no verificaton
	 * @param mimeMessage the message to be inspected
	 * @return an array containing information about the signature
	 * @throws MessagingException JavaMail issues
	 * @throws IOException I/O issues
	 * @throws PGPException PGP issues
	 */
	public SignatureItem[] listSignatures(MimeMessage mimeMessage) 
			throws MessagingException, IOException, PGPException
	{
		// Lists signatures without verifying them, so no key material is supplied.
		InspectMail<SignatureItem[]> inspect = new InspectMail<SignatureItem[]>(new InspectWorker<SignatureItem[]>()
		{
	
			@Override
			public SignatureItem[] inspect(InputStream in, KeyStore ks, String privateKey,
					String privateKeyPassword, String publicKey) 
							throws MessagingException, IOException, PGPException 
							{
								return inspectLib.listSignatures(in);
							}
	
			@Override
			public SignatureItem[] inspect(String messageString, KeyStore ks, String privateKey,
					String privateKeyPassword, String publicKey)  
							throws MessagingException, IOException, PGPException 
							{
								return inspectLib.listSignatures(messageString);
							}
			
		}, null, null, null, null);
		return inspect.inspect(mimeMessage);
	}
	
	/**
	 * 
	 * Returns the signatures found in a signed message along with verification status
	 * @param mimeMessage the message to be inspected
	 * @param publicKey verification key
	 * @param password password used to load key
	 * @return an array containing information about the signature
	 * @throws MessagingException JavaMail issues
	 * @throws IOException I/O issues
	 * @throws PGPException PGP issues
	 */
	public SignatureItem[] listSignatures(MimeMessage mimeMessage, String publicKey, 
			String password) 
					throws MessagingException, IOException, PGPException
	{
		// The verification key and its password are placed in the privateKey and
		// privateKeyPassword slots of InspectMail, so the worker reads them from there.
		InspectMail<SignatureItem[]> inspect = new InspectMail<SignatureItem[]>(new InspectWorker<SignatureItem[]>()
		{
	
			@Override
			public SignatureItem[] inspect(InputStream in, KeyStore ks, String privateKey, 
					String privateKeyPassword, String publicKey) 
							throws MessagingException, IOException, PGPException 
							{
								// No KeyStore is ever passed to this InspectMail, so this branch
								// is never taken from here; the key string branch is the one used.
								if (ks != null)
								{
									return inspectLib.listSignatures(in, ks, privateKeyPassword);
								}
								else
								{
									return inspectLib.listSignatures(in, privateKey, privateKeyPassword);
								}
							}
	
			@Override
			public SignatureItem[] inspect(String messageString, KeyStore ks, String privateKey, 
					String privateKeyPassword, String publicKey)  
							throws MessagingException, IOException, PGPException 
							{
								if (ks != null)
								{
									return inspectLib.listSignatures(messageString, ks, privateKeyPassword);
								}
								else
								{
									// For multipart/signed mail InspectMail calls the stream
									// overload instead, so this overload only sees inline
									// signed text.
									return inspectLib.listSignatures(messageString, privateKey, privateKeyPassword);
								}
							}
			
		}, null, publicKey, password, null);
		return inspect.inspect(mimeMessage);
	}
	
	/**
	 * Returns the encryption algorithm used in encryption
	 * @param mimeMessage the message to be inspected
	 * @param privateKey the decryption key
	 * @param privateKeyPassword password used to load the private key
	 * @return the encryption algorithm used in encryption
	 * @throws MessagingException
	 * @throws IOException
	 * @throws PGPException
	 */
	public CypherAlgorithm.Enum getCypherAlgorithmUsed(MimeMessage mimeMessage, String privateKey, String privateKeyPassword) throws MessagingException, IOException, PGPException
	{
		// The private key is needed because the algorithm is stored inside the session key packet,
		// which must be decrypted first.
		InspectMail<CypherAlgorithm.Enum> inspect = new InspectMail<CypherAlgorithm.Enum>(new InspectWorker<CypherAlgorithm.Enum>()
		{

			@Override
			public CypherAlgorithm.Enum inspect(InputStream in, KeyStore ks,  
					String privateKey, String privateKeyPassword, String publicKey)  
							throws MessagingException, IOException, PGPException 
							{
								// Always false for this caller, since the KeyStore slot is null;
								// the key string and password are used.
								if (ks != null)
								{
									return inspectLib.getCypherAlgorithmUsed(in, ks, privateKeyPassword);
								}
								else
								{
									return inspectLib.getCypherAlgorithmUsed(in, privateKey, privateKeyPassword);
								}
							}

			@Override
			public CypherAlgorithm.Enum inspect(String messageString, KeyStore ks, String privateKey,
					String privateKeyPassword, String publicKey) 
							throws MessagingException, IOException, PGPException 
							{
								if (ks != null)
								{
									return inspectLib.getCypherAlgorithmUsed(messageString, ks, privateKeyPassword);
								}
								else
								{
									return inspectLib.getCypherAlgorithmUsed(messageString, privateKey, privateKeyPassword);
								}
							}
			
		}, null, privateKey, privateKeyPassword, null);
		return inspect.inspect(mimeMessage);
	}

}
