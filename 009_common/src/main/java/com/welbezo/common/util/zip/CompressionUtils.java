package com.welbezo.common.util.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Whole-buffer compression in the zlib format (java.util.zip Deflater/Inflater).
 */
public class CompressionUtils {

    private static final int BUFFER_SIZE = 8192;

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();

        try {
            deflater.setInput(data);
            deflater.finish();

            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
            byte[] buffer = new byte[BUFFER_SIZE];

            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }

            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Data that is not zlib, or is cut short, throws IOException.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        Inflater inflater = new Inflater();

        try {
            inflater.setInput(data);

            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buffer = new byte[BUFFER_SIZE];

            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);

                if ((count == 0) && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated compressed data");
                }

                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }
}
