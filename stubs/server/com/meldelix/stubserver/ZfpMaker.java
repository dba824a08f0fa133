// Stand-in for the patch host's fingerprint maker (not rebuilt): writes the .zfp files it serves.
package com.meldelix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.Adler32;

/**
 * Fingerprint of a file, big-endian: int32 block size, int32 file length, then per block (the
 * last may be short) its int32 Adler-32 and its md5 as 32 bytes of lowercase hex text.
 */
public final class ZfpMaker {
    private ZfpMaker() {
    }

    /** Writes file + ".zfp" beside file and returns it. */
    public static File write(File file, int blockSize) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(blockSize);
        out.writeInt(data.length);
        for (int from = 0; from < data.length; from += blockSize) {
            byte[] block = Arrays.copyOfRange(data, from, Math.min(data.length, from + blockSize));
            Adler32 adler = new Adler32();
            adler.update(block);
            out.writeInt((int) adler.getValue());
            out.write(md5Hex(block).getBytes(StandardCharsets.US_ASCII));
        }
        File zfp = new File(file.getPath() + ".zfp");
        Files.write(zfp.toPath(), bytes.toByteArray());
        return zfp;
    }

    private static String md5Hex(byte[] block) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(block)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
