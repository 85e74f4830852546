/*
 * Inflates a whole zlib stream held in a byte array into a new array in one call, pulling output
 * in 4096-byte chunks until the stream reports its end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the body of a resource whose header has the compressed flag (0x40); the body is a zlib
 * stream.
 */
public final class Compression {
    private Compression() {
    }

    public static byte[] decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // Twice the input length is only a starting capacity; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] chunk = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // No output while the inflater wants more input or a preset dictionary means the
                // data ended early; without this check the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated compressed body");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e.toString());
        } finally {
            // Frees the native inflater on every path, including thrown errors.
            inflater.end();
        }
        return out.toByteArray();
    }
}
