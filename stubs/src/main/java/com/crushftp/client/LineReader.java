package com.crushftp.client;

/*
 * Stand-in for the host's line reader: reads text lines (ending in CRLF, LF or CR) and gives each
 * back ending in the end-of-line it was made with, which converts a file's line endings.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineReader {

	PushbackInputStream in;
	byte[] eol;

	public LineReader(InputStream in, String eol) {
		this.in = new PushbackInputStream(in);
		this.eol = eol.getBytes();
	}

	/** The next line's bytes ending in this reader's end-of-line; null at the end. */
	public byte[] readLineOS() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) return null;
		for (; b >= 0 && b != '\n' && b != '\r'; b = in.read()) line.write(b);
		if (b == '\r') {
			int next = in.read();
			if (next >= 0 && next != '\n') in.unread(next);
		}
		if (b >= 0) line.write(eol);
		return line.toByteArray();
	}

	public void close() throws IOException {
		in.close();
	}
}
