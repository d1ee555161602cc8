/*
 * Peeks at the leading bytes of a markable stream without consuming them.
 */
package de.dfki.delight.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class StreamUtils {

    public static byte[] preview(InputStream inputStream, int bytes2Read) throws IOException {
        if (!inputStream.markSupported()) {
            throw new IOException("stream doesn't support the mark feature");
        }
        int n = 0;
        inputStream.mark(bytes2Read);
        byte[] buffer = new byte[bytes2Read];
        // Reads repeat until the buffer fills or the stream ends; the copy keeps only the n bytes
        // read, so a short stream yields a shorter array.
        for (int m = inputStream.read(buffer); m != -1; m = inputStream.read(buffer, n, buffer.length - n)) {
            n += m;
            if (n >= buffer.length) break;
        }
        inputStream.reset();
        return Arrays.copyOf(buffer, n);
    }

}
