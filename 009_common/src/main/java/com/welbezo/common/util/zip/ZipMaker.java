/*
 * Builds a zip file step by step: the constructor opens the target file and wraps it in a zip
 * stream, each addFile call writes one complete entry, and close finishes the archive. Subclasses
 * change the stream and entry types through the two protected hooks.
 */
package com.welbezo.common.util.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class ZipMaker {
    private final File file;
    private final OutputStream outputStream;
    private final ZipOutputStream zipStream;
    /**
     * Set by the first close; a second call to close throws IllegalStateException.
     */
    private boolean finalized;

    public ZipMaker(final File file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        try {
            outputStream = new FileOutputStream(file);
        } catch (final FileNotFoundException e) {
            throw new IllegalStateException(e);
        }

        this.file = file;
        // This hook runs during construction, before any subclass constructor body, so overrides
        // must not rely on subclass fields.
        zipStream = getNewZipStream(outputStream);
        finalized = false;
    }

    public void setCompressionLevel(final int level) {
        zipStream.setLevel(level);
    }

    protected ZipOutputStream getNewZipStream(final OutputStream outputStream) {
        return new ZipOutputStream(outputStream);
    }

    protected ZipEntry getNewZipEntry(final String name) {
        return new ZipEntry(name);
    }

    /**
     * Stores the file under its bare name with no directory part; a name that was already added
     * makes putNextEntry fail, which is reported as SparkZipException.
     */
    public void addFile(final File file) {
        try {
            addFile(file.getName(), FileUtils.readFileToByteArray(file));
        } catch (final IOException ioe) {
            throw new SparkZipException(ioe);
        }
    }

    public void addFile(final String name, final byte[] contents) {
        try {
            zipStream.putNextEntry(getNewZipEntry(name));
            zipStream.write(contents);
            zipStream.closeEntry();
        } catch (final IOException ioe) {
            throw new SparkZipException(ioe);
        }
    }

    /**
     * Closing the zip stream writes the central directory and also closes the file stream
     * underneath.
     */
    public void close() {
        if (finalized) {
            throw new IllegalStateException();
        }
        finalized = true;

        try {
            zipStream.close();
        } catch (final IOException ioe) {
            throw new SparkZipException(ioe);
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
