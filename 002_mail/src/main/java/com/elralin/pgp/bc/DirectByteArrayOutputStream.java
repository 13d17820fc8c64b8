package com.elralin.pgp.bc;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer is read without a copy: the first size() bytes of
 * getArray() hold what was written.
 */
public class DirectByteArrayOutputStream extends ByteArrayOutputStream {

    public DirectByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Returns the internal buffer itself. A later write that grows the stream replaces it, and
     * bytes past size() are unused.
     */
    public byte[] getArray() {
        return buf;
    }
}
