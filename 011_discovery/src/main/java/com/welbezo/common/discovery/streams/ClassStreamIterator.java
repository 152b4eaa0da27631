/*
 * Presents one raw class-file stream as an iterator with exactly one element: the whole stream
 * read into a byte array.
 */
package com.welbezo.common.discovery.streams;

import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import org.apache.commons.io.IOUtils;

public class ClassStreamIterator implements ClassBytesIterator {
    private final InputStream stream;
    private boolean used;

    public ClassStreamIterator(InputStream stream) {
        this.stream = stream;
        this.used = false;
    }

    @Override
    public boolean hasNext() {
        return !used;
    }

    @Override
    public byte[] next() {
        if (used) {
            throw new NoSuchElementException();
        }

        try {
            // The flag is set before reading, so a failed read still ends iteration instead of
            // allowing a retry.
            used = true;
            byte[] classBytes = IOUtils.toByteArray(stream);
            return classBytes;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // The stream is closed after the single read, whether that read succeeded or threw.
            this.releaseResources();
        }
    }

    @Override
    public void releaseResources() {
        IOUtil.closeQuietly(this.stream);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
