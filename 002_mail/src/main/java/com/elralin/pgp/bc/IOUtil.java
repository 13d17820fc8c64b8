package com.elralin.pgp.bc;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /** Closes the stream, if any, ignoring errors. */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                // Close errors are swallowed, so this suits cleanup paths where a failure must not
                // mask another.
                stream.close();
            } catch (IOException e) {
                // nothing to do: the stream is being discarded
            }
        }
    }
}
