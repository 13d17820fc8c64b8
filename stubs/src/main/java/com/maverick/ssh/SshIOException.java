package com.maverick.ssh;

/*
 * Stand-in for the SSH library's I/O exception, which wraps the SSH error that caused it.
 */

import java.io.IOException;

public class SshIOException extends IOException {

	Exception realException;

	public SshIOException(Exception realException) {
		super(realException.getMessage(), realException);
		this.realException = realException;
	}

	public Exception getRealException() {
		return realException;
	}
}
