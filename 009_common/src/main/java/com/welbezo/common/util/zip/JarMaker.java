/*
 * Specialises ZipMaker to write a jar: the two hooks that ZipMaker calls supply a JarOutputStream
 * and JarEntry objects instead, so adding files and closing work unchanged.
 */
package com.welbezo.common.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarMaker extends ZipMaker {
    public JarMaker(final File file) {
        super(file);
    }

    @Override
    protected ZipOutputStream getNewZipStream(final OutputStream outputStream) {
        try {
            // The JarOutputStream constructor declares IOException, which is rethrown unchecked to
            // fit the hook's signature.
            return new JarOutputStream(outputStream);
        } catch (final IOException ioe) {
            throw new SparkZipException(ioe);
        }
    }

    @Override
    protected ZipEntry getNewZipEntry(final String name) {
        return new JarEntry(name);
    }

}
