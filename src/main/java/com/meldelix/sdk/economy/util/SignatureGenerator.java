package com.meldelix.sdk.economy.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureGenerator {

    private static final String LOG_TAG = "SIGNATURE_GENERATOR";

    /**
     * Returns the hex-encoded HMAC-SHA256 of the method text, keyed by the secret's UTF-8 bytes. A
     * null method or secret throws NullPointerException. An empty secret makes the key spec
     * constructor throw IllegalArgumentException, which is not caught here.
     */
    public static String generate(String method, String secret) {
        try {
            String transactionSecret = secret;
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(transactionSecret.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secretKey);

            byte[] digest = mac.doFinal(method.getBytes("UTF-8"));
            String signature = HashCodeUtils.bytesToHex(digest);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            EconomyLog.e(LOG_TAG, "HMAC SHA-256 is an invalid algorithm", e);
            // These failures are turned into an unchecked IllegalStateException, so callers do not
            // have to declare the checked exceptions, but any failure to sign ends the calling
            // path.
            throw new IllegalStateException("Could not generate signature", e); // If there is an exception, we can't recover
        } catch (InvalidKeyException e) {
            EconomyLog.e(LOG_TAG, "Secret key is invalid", e);
            throw new IllegalStateException("Could not generate signature", e); // If there is an exception, we can't recover
        } catch (UnsupportedEncodingException e) {
            EconomyLog.e(LOG_TAG, "UTF-8 encoding is unsupported", e);
            throw new IllegalStateException("Could not generate signature", e); // If there is an exception, we can't recover
        }
    }

    /**
     * Computes the SHA-1 hash of the input string
     * @param data Input string to hash
     * @return Hex encoded hash digest of the input string
     * @throws IllegalStateException if the hash could not be computed
     */
    public static String computeHash(final String data) {
        // The whole UTF-8 byte array is passed in one update call, so the result equals
        // digest(seedBytes). A 20-byte SHA-1 digest gives 40 hex characters if bytesToHex uses two
        // characters per byte.
        try {
            String hashSeed = data;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] seedBytes = hashSeed.getBytes("UTF-8");
            digest.update(seedBytes, 0, seedBytes.length);
            byte sha1hash[] = digest.digest();
            String signature = HashCodeUtils.bytesToHex(sha1hash);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            EconomyLog.e(LOG_TAG, "SHA-1 is an invalid algorithm", e);
            throw new IllegalStateException("Could not generate signature", e); // If there is an exception, we can't recover
        } catch (UnsupportedEncodingException e) {
            EconomyLog.e(LOG_TAG, "UTF-8 encoding is unsupported", e);
            throw new IllegalStateException("Could not generate signature", e); // If there is an exception, we can't recover
        }
    }
}
