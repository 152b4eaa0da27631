/*
 * Iterates the class entries of a jar stream and yields the bytes of each. After resetting the
 * stream to its mark, it wraps it in a JarInputStream and reads one class ahead. Each call to next
 * hands out the buffered bytes and fetches the following class, so hasNext only checks the buffer.
 */
package com.welbezo.common.discovery.streams;

import com.welbezo.common.discovery.ClassBytesIterator;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.JavaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;

public class JarStreamIterator implements ClassBytesIterator {
    private final JarInputStream jarStream;
    private byte[] nextElement;

    public JarStreamIterator(InputStream inputStream) {
        try {
            inputStream.reset();
            this.jarStream = new JarInputStream(inputStream);
            prepareNextElement();
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    private void prepareNextElement() {
        nextElement = null;
        try {
            // Entries that are not class resources are skipped; toByteArray stops at the end of
            // the current entry because JarInputStream limits reads to that entry.
            for (JarEntry jarEntry = jarStream.getNextJarEntry(); jarEntry != null; jarEntry = jarStream.getNextJarEntry()) {
                if (JavaUtil.isClassResourceName(jarEntry.getName())) {
                    nextElement = IOUtils.toByteArray(jarStream);
                    break;
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // The jar stream is closed once no class remains or reading fails.
            if (nextElement == null) {
                releaseResources();
            }
        }
    }

    @Override
    public void releaseResources() {
        IOUtil.closeQuietly(this.jarStream);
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
        prepareNextElement();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
