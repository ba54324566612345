package com.bytedance.cloudplay.bytemsgsdk.util;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utils {

    /**
     * MD5 of the text as 32 lower-case hex digits: the access key a game app gives for its
     * package name.
     */
    public static String md5Encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, e.g. 0x0a gives "0a", and prints a negative byte
                // unsigned, e.g. -1 gives "ff", so the result is always 32 digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Wraps the memory file's own descriptor, so the reader sees what is written to it; a binder
     * call to another process dups it on the way.
     */
    public static ParcelFileDescriptor getParcelFileDesc(MemoryFile memoryFile) throws IOException {
        return new ParcelFileDescriptor(memoryFile.getFileDescriptor());
    }
}
