/*
 * Streams a file through a MessageDigest in 8 KB chunks and turns I/O failures into
 * UncheckedIOException, so callers need not declare IOException.
 */
package com.prilelor.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;

public class FileDigest {
    // feeds the whole file into the digest
    public static void update(MessageDigest digest, File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        } catch (IOException e) {
            // The digest may already hold part of the file when this is thrown.
            throw new UncheckedIOException(e);
        }
    }
}
