/*
 * Computes keyed HMAC digests of a byte array with HmacSHA1, HmacSHA256 or HmacMD5, using the
 * UTF-8 bytes of a string key. Each public method fixes one algorithm and one output form (raw
 * bytes, Base64 without line breaks, or lowercase hex), then routes through the private helpers,
 * all of which reach hash_hmac_bytes. No state is kept between calls. Any exception is logged
 * through Log.wtf and replaced by a fallback value instead of being thrown.
 */
package com.meldelix.core.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

  /**
   * On any failure, including a null key, this returns a one-element zero array rather than a
   * 20-byte tag, so callers cannot detect failure through a null check.
   */
  public static byte[] hash_hmac_sha1_bytes(byte[] plainText, String key){
    try{
      return hash_hmac_bytes("HmacSHA1", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHA1",e);
      return new byte[1];
    }
  }

  /**
   * On failure this returns an empty string; the hex and other Base64 variants below do the same.
   */
  public static String hash_hmac_sha1_base64(byte[] plainText, String key){
    try{
      return hash_hmac_base64("HmacSHA1", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHA1",e);
      return new String("");
    }
  }

  public static String hash_hmac_sha1_hex(byte[] plainText, String key){
    try{
      return hash_hmac_hex("HmacSHA1", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHA1",e);
      return new String("");
    }
  }
  
  public static byte[] hash_hmac_sha256_bytes(byte[] plainText, String key){
    try{
      return hash_hmac_bytes("HmacSHA256", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHA256",e);
      return new byte[1];
    }
  }

  public static String hash_hmac_sha256_base64(byte[] plainText, String key){
    try{
      return hash_hmac_base64("HmacSHA256", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHA256",e);
      return new String("");
    }
  }

  public static String hash_hmac_sha256_hex(byte[] plainText, String key){
    try{
      return hash_hmac_hex("HmacSHA256", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHA256",e);
      return new String("");
    }
  }
  
  /**
   * Despite the "sha" in the name, this uses HmacMD5, which yields a 16-byte tag.
   */
  public static byte[] hash_hmac_shaMD5_bytes(byte[] plainText, String key){
    try{
      return hash_hmac_bytes("HmacMD5", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHAMD5",e);
      return new byte[1];
    }
  }

  public static String hash_hmac_shaMD5_base64(byte[] plainText, String key){
    try{
      return hash_hmac_base64("HmacMD5", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHAMD5",e);
      return new String("");
    }
  }

  public static String hash_hmac_shaMD5_hex(byte[] plainText, String key){
    try{
      return hash_hmac_hex("HmacMD5", plainText, key);
    } catch (Exception e){
      android.util.Log.wtf("Crypto","HMACSHAMD5",e);
      return new String("");
    }
  }
  
  /**
   * %02x turns a negative byte into its unsigned two-digit form, so {0x0A, -1} becomes "0aff". An
   * empty array gives "".
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /**
   * The key string is turned into bytes as UTF-8, so the same key text signs identically on any
   * device charset.
   */
  private static byte[] hash_hmac_bytes(String algorithm, byte[] plainText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException{
      SecretKeySpec keyspec = null;
      keyspec = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
      // A new Mac is fetched and initialised on every call, so no Mac instance is shared between
      // threads.
      Mac mac = Mac.getInstance(algorithm);
      mac.init(keyspec);

      return mac.doFinal(plainText);
  }
  
  private static String hash_hmac_base64(String algorithm, byte[] plainText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException{
    // NO_WRAP keeps the result on one line with no trailing newline, which matters if it is placed
    // in a header or URL.
    return Base64.encodeToString(hash_hmac_bytes(algorithm, plainText, key), Base64.NO_WRAP);
  }
  
  private static String hash_hmac_hex(String algorithm, byte[] plainText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException{
    return bytesToHex(hash_hmac_bytes(algorithm, plainText, key));
  }
}
