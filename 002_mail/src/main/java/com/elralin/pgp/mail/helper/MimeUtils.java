/*
 * Rewrites a message or body part so that every line break becomes CR LF, by writing it through a
 * filtering stream into memory and parsing the bytes back into a new object. Bare CR and bare LF
 * each become CR LF, and an existing CR LF stays a single break. The filter remembers the last
 * byte across write calls, so a CR at the end of one call and an LF at the start of the next still
 * give one break.
 */
package com.elralin.pgp.mail.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * 
 * Mime Utils class
 * 
 */
public class MimeUtils 
{
	
    /**
     * Accepts a message and returns a copy of it with \r\n line breaks.
     */
    public static MimeMessage canonicalize(MimeMessage message, Session session) throws MessagingException, IOException {
        // The whole serialized message is held in memory, then parsed again with the given
        // session.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(utilsInstance.new MimeCanonicalOutputStream(out));
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        
        return new MimeMessage(session, in);
    }

    /**
     * Accepts a body part and returns a MimeBodyPart with consistent line breaks.
     */
    public static MimeBodyPart canonicalize(MimeBodyPart part) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(utilsInstance.new MimeCanonicalOutputStream(out));
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        return new MimeBodyPart(in);
    }

    /**
     * MimeCanonicalOutputStream is a non-static inner class, so this shared instance is needed to
     * construct it from the static methods.
     */
    static MimeUtils utilsInstance = new MimeUtils();

    class MimeCanonicalOutputStream extends FilterOutputStream {
        /**
         * -1 means no byte has been seen yet, so an LF at the very start is expanded to CR LF.
         */
        int lastReadByte = -1;
        byte[] crlf = new byte[] { 0x0d, 0x0a };

        public MimeCanonicalOutputStream(OutputStream out) {
            super(out);
        }

        public void write(int b) throws IOException {
            // Trace: "a\rb\n" gives "a\r\nb\r\n", while "a\r\n" gives "a\r\n" because the LF
            // follows a CR and is dropped.
            if (b == 0x0d) {
                out.write(crlf);
            }
            else if (b == 0x0a) {
                if (lastReadByte != 0x0d) {
                    out.write(crlf);
                }
            }
            else {
                out.write(b);
            }
            lastReadByte = b;
        }

        public void write(byte[] buf) throws IOException {
            write(buf, 0, buf.length);
        }

        /**
         * Runs of unchanged bytes go out in one call, and the pending run is written before each
         * break. Trace for "ab\ncd": at the LF it writes "ab" and CR LF and moves start past the
         * LF, then the tail writes "cd".
         */
        public void write(byte[] buf, int off, int len) throws IOException {
            int start = off;
            int end   = off + len;
            for (int i = start; i < end; i++) {
                if (buf[i] == 0x0d) {
                    out.write(buf, start, i - start);
                    out.write(crlf);
                    start = i + 1;
                }
                else if (buf[i] == 0x0a) {
                    if (lastReadByte != 0x0d) {
                        out.write(buf, start, i - start);
                        out.write(crlf);
                    }
                    start = i + 1;
                }

                // Bytes above 0x7F are stored here as negative values, which does no harm because
                // this field is only compared with 0x0d.
                lastReadByte = buf[i];
            }
            // Writes the last run, which has no line break after it.
            if ((end - start) > 0) {
                out.write(buf, start, end - start);
            }
        }
    }
}
