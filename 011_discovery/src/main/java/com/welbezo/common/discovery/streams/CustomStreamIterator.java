/*
 * Reads a stream of length-prefixed byte records and returns them one by one through the iterator
 * interface. Each record is a four-byte big-endian int length followed by that many bytes, as
 * DataInputStream.readInt expects. The constructor rewinds the stream and reads the first record
 * ahead. Each next call returns that buffered record and reads the following one, so hasNext only
 * checks the buffer.
 */
package com.welbezo.common.discovery.streams;

import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.util.IOUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

public class CustomStreamIterator implements ClassBytesIterator {
    private final DataInputStream dataStream;
    private byte[] nextElement;

    public CustomStreamIterator(InputStream stream) {
        try {
            // Rewinds to the stream's mark; if the stream cannot reset, the IOException is
            // rethrown as a RuntimeException.
            stream.reset();
            this.dataStream = new DataInputStream(stream);
            prepareNextElement();
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    private void prepareNextElement() {
        nextElement = null;
        try {
            // The end is detected by no bytes being available, not by an EOF exception.
            if (dataStream.available() > 0) {
                int nextElementSize = dataStream.readInt();
                // A negative length fails here.
                if (nextElementSize < 0) {
                    throw new IllegalStateException();
                }
                byte[] element = new byte[nextElementSize];
                // Reads until the whole record is in; a stream that ends early is treated as
                // a bad record.
                dataStream.readFully(element, 0, nextElementSize);
                nextElement = element;
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // Runs whenever no record was buffered: the normal end, a negative length or an
            // IOException, so the stream is closed in each case.
            if (nextElement == null) {
                releaseResources();
            }
        }
    }

    @Override
    public void releaseResources() {
        IOUtil.closeQuietly(this.dataStream);
    }

    @Override
    public boolean hasNext() {
        return nextElement != null;
    }


    @Override
    public byte[] next() {
        if (nextElement == null) {
            throw new NoSuchElementException();
        }
        byte[] result = nextElement;
        // Reads ahead before returning, so reading past the last record closes the stream.
        prepareNextElement();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
