package com.elralin.pgp.mail.helper;

import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.bouncycastle.util.io.Streams;

/**
 * This is the helper class used to inspect PGP encrypted/signed MIME messages
 */
public class InspectMail<T> {
	
	private InspectWorker<T> worker;
	private KeyStore ks;
	private String privateKey;
	private String privateKeyPassword;
	private String publicKey;
	
	
	/**
	 * The worker parameter is a raw type, so a worker whose type argument does not match T is not
	 * caught when compiling.
	 */
	public InspectMail(InspectWorker worker, KeyStore ks, String privateKey, String privateKeyPassword, String publicKey)
	{
		this.worker = worker;
		this.ks = ks;
		this.privateKey = privateKey;
		this.privateKeyPassword = privateKeyPassword;
		this.publicKey = publicKey;
	}
	
	public T inspect(MimeMessage mimeMessage) throws MessagingException, IOException, PGPException
	{
		Object message = mimeMessage.getContent();
		// The MIME type is checked before the content class, because multipart/signed content is
		// also a Multipart and would otherwise go down the encrypted path.
		if (mimeMessage.isMimeType("multipart/signed")) {
			return inspectMultipartSigned((MimeMultipart)message);
		}
		else if (message instanceof Multipart) {
			return inspectMultipartEncrypted((MimeMultipart) message);
		} 
		else if (message instanceof String) {
			return inspectString((String) message);
		}
		
		// Returns null for any other content, for example an InputStream from an unknown type.
		return null;
	}

	/**
	 * Passes the signature part of a multipart/signed message to the worker
	 */
	private T inspectMultipartSigned(MimeMultipart mm) throws MessagingException, IOException, PGPException
	{
        // first part is the body, second part is the signature
        MimeBodyPart bodyPart = (MimeBodyPart)mm.getBodyPart(1);
        // The signature part's decoded bytes, whatever its content type.
        byte[] signature = Streams.readAll(bodyPart.getInputStream());
        
        //inspect the signature
        return this.worker.inspect(new ByteArrayInputStream(signature), ks, privateKey, privateKeyPassword, publicKey);
        
	}
	
	/**
	 * Inspects multipart/encrypted, multipart/alternative and multipart/mixed content
	 */
	private T inspectMultipartEncrypted(MimeMultipart mm) throws MessagingException, IOException, PGPException{
		T result = null;
        
       // Matching is by substring of the full Content-Type, so parameters do not stop a match.
       if (mm.getContentType().contains("multipart/encrypted"))
       {
           
           // We expect 2 parts -- the components of a mime/encrypted Content
           if (mm.getCount() != 2)
           {
               throw new MessagingException("error in content:  expected 2 parts, got " + mm.getCount());
           }
           
           // The first should be of type "application/pgp-encrypted"
           
           BodyPart p = mm.getBodyPart(0);
           String type = p.getContentType();
           ContentType contentType = new ContentType(type);
           // The ContentType is parsed before the null check, so a part with no type fails during
           // parsing, not in this check.
           if (type == null ||!contentType.getBaseType().equalsIgnoreCase("application/pgp-encrypted"))
           {
               throw new MessagingException("error in content:  expected first part of type application/pgp-encrypted, got " + type);
           }
                       
           // Second part should contain the base64 encoded data
           p = mm.getBodyPart(1);
           type = p.getContentType();
           contentType = new ContentType(type);
           
           if(type != null && contentType.getBaseType().equalsIgnoreCase("application/octet-stream"))
           {
              result = inspectStream(p.getInputStream());
              
           } 
           else 
           {
               throw new MessagingException("error in content:  expected second part of type application/octet-stream, got " + type);
           }
       } 
       else
       //It is possible that the email is only encrypted and not signed. In this case it will not have mime type multipart/encrypted
       //But instead a multipart/alternative
       //We do the check for this mime type next
       if (mm.getContentType().contains("multipart/alternative"))
       {
           // Walks from the last alternative backwards and returns on the first part that is not
           // null, so in practice only the last part is inspected.
           for (int index = mm.getCount()-1; index >= 0; index--)
           {
               MimePart part = (MimePart) mm.getBodyPart(index);
               if (part != null){
                   //always get the last part of the alternative part first, so in reverse iteration.
                   return inspectAlternative(part);
               }
           } 
       }
       //We also need to catch multipart/mixed which covers when only the body of the message is encoded
       else if (mm.getContentType().contains("multipart/mixed") )
       {
           BodyPart part = mm.getBodyPart(0);
           // Only the first part of multipart/mixed is looked at, and only text/plain is accepted.
           if(part.isMimeType("text/plain"))
           {
               return inspectString((String)part.getContent());
           }                 
           else
           {
               throw new MessagingException("error in content:  expected first part of type multipart/encrypted or multipart/mixed, got " + mm.getContentType());
           }
       }
                 
	   // Null for multipart types other than encrypted, alternative or mixed, and when an
	   // alternative has no parts.
	   return result;
	}
	
	/**
	 * Inspects one part of a multipart/alternative message
	 */
	private T inspectAlternative(MimePart part) throws MessagingException, IOException, PGPException
	{
		T result = null;
		
        if (part.isMimeType("text/plain"))
        {
            result = inspectString((String)part.getContent());
        }
        else if (part.isMimeType("text/html")) 
        {
            //Its html so extract out the BEGIN PGP in between the html tags. If other html exists, remove.
            String body = (String)part.getContent();
            String bodyStart = "-----BEGIN PGP MESSAGE-----";
            String bodyEnd = "-----END PGP MESSAGE-----";
            //start of -----BEGIN PGP MESSAGE-----
            int startBody = body.indexOf(bodyStart);
            //end of -----END PGP MESSAGE-----
            int endBody = body.indexOf(bodyEnd) + bodyEnd.length();
            // HTML without both markers holds nothing to inspect.
            if (startBody < 0 || body.indexOf(bodyEnd) < 0)
                return result;

            // strip html tags and entities from the armored block
            String erasehtml = body.substring(startBody, endBody);
            // The non-greedy pattern strips each tag on its own, e.g. "<br>" and "</p>", so text
            // between tags survives.
            erasehtml = erasehtml.replaceAll("\\<.*?>", ""); //just text
            erasehtml = erasehtml.replace("&nbsp;", "");
            erasehtml = erasehtml.replace("&amp;", "");
            
            result = inspectString(erasehtml);       
            
        }
        else if (part.isMimeType("multipart/related"))
        {
            // Handles only the first part of multipart/related, the root body.
            for (int index = 0; index < ((Multipart)part.getContent()).getCount(); index++)
            {
                MimePart p = (MimePart)((Multipart)part.getContent()).getBodyPart(index);
                if (p != null) {
                    return inspectAlternative(p);
                }
                else {
                    break;
                }
            }
        }
        else if (part.getDisposition() == null || 
        		part.getDisposition().equalsIgnoreCase(MimeBodyPart.ATTACHMENT)) 
        {
        	result = inspectPGPAttachment((MimeBodyPart) part);
        }
        return result;
	}
	
	/**
	 * Handle a PGP encrypted attachment
	 * @param part
	 * @throws MessagingException
	 * @throws IOException
	 * @throws PGPException 
	 */
	private T inspectPGPAttachment(MimeBodyPart part) throws MessagingException, IOException, PGPException
	{
		// Matched by the name suffix only, so a name ending in "pgp" qualifies with or without a
		// dot; a null name throws NullPointerException.
		if (part.getDataHandler().getName().endsWith("pgp"))
		{
			return inspectStream(part.getDataHandler().getInputStream());
		}
		
		return null;
	}
	
	
	private T inspectStream(InputStream inputStream) throws MessagingException, IOException, PGPException
	{
		return worker.inspect(inputStream, ks, privateKey, privateKeyPassword, publicKey);
	}
	
	private T inspectString(String messageString) throws MessagingException, IOException, PGPException
	{
		return worker.inspect(messageString, ks, privateKey, privateKeyPassword, publicKey);
	}


	
}
