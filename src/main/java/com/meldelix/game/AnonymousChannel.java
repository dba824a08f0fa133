/*
 * Keeps the anonymous account's zid, user id, password, token and expiry, which the game reads
 * through static accessors on the most recently built instance. restoreSessionData tries the app's
 * private SharedPreferences first, and falls back to a DES-encrypted file on external storage only
 * when the preferences lack a user id, password or zid. updateSessionData writes all five values
 * to both stores, then refreshes or creates the anonymous session in UserSessionManager. The
 * external file holds only the three credentials and is read and written with the same derived
 * key.
 */
package com.meldelix.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.SocialUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public class AnonymousChannel implements SocialNetworkChannel
{
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  // Singleton.
  public static AnonymousChannel Instance = null;

  // Members.
  private Context mContext;
  private String mZid;
  private String mUserId;
  private String mPassword;
  private String mToken;
  private String mExpires;

  // Defs.
  private static final int MAGIC_KEY = 338246824;
  private static final String KEY_ZID = "zid";
  private static final String KEY_USER_ID = "uid";
  private static final String KEY_PASSWORD = "pwd";

  // File data.
  private static final String FILE_PATH = "/Extras/ZDK";

  // Preferences data.
  public static final String PREFERENCES_FILE_NAME = "anon_prefs";
  public static final String PREFERENCES_BACKUP_KEY = "anon_prefs_backup";
  private static final String PREFERENCES_USERID_KEY = "userId";
  private static final String PREFERENCES_PASSWORD_KEY = "password";
  private static final String PREFERENCES_ZID_KEY = "zid";
  private static final String PREFERENCES_TOKEN_KEY = "token";
  private static final String PREFERENCES_EXPIRES_KEY = "expires";

  // Accessors.
  public static String getZid() { return Instance != null ? Instance.mZid : ""; }
  public static String getUid() { return Instance != null ? Instance.mUserId : ""; }
  public static String getToken() { return Instance != null ? Instance.mToken : ""; }
  public static String getExpires() { return Instance != null ? Instance.mExpires : ""; }
  public static String getPassword() { return Instance != null ? Instance.mPassword : ""; }

  public AnonymousChannel(Context mContext) {
    // Each construction replaces the static Instance, so every static method acts on the latest
    // channel.
    Instance = this;
    this.mContext = mContext;
  }

  public static String getAdId() {
    return Settings.Secure.getString(GameActivity
        .getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static boolean restoreSessionData() {
    boolean sessionDataFound = false;
    if (Instance != null) {
      // Preferences win; the external file is read only when they lack a full credential set.
      sessionDataFound = Instance.restoreFromPreferences();
      if (!sessionDataFound) {
        sessionDataFound = Instance.restoreFromExternal();
      }
    }
    return sessionDataFound;
  }

  public static void updateSessionData(String zid, String uid,
      String password, String token, String expires) {
    if (Instance != null) {
      Instance.mZid = zid;
      Instance.mUserId = uid;
      Instance.mPassword = password;
      Instance.mToken = token;
      Instance.mExpires = expires;

      Instance.saveToPreferences();
      Instance.saveToExternal();
      
      UserSessionManager sessionManager =
          UserSessionManager.getInstance(Instance.mContext);
      if (sessionManager != null) {
        // An existing session gets only the new token and expiry; the zid, user id and password
        // reach a session only when it is first created.
        if (sessionManager.hasSession(SocialUtil.SNID.Anonymous)) {
          AnonUserSession session =
              (AnonUserSession)sessionManager.getSession(SocialUtil.SNID.Anonymous);
          session.update(token, expires);
        } else {
          AnonUserSession session = new AnonUserSession(zid,
                                                        ConfigManager.appConfig.MeldelixAppId,
                                                        uid, password, token, expires);
          sessionManager.addSession(SocialUtil.SNID.Anonymous, session);
        }
      }
    }
  }

  private boolean restoreFromPreferences() {
    boolean restored = false;
    SharedPreferences session = mContext.getSharedPreferences(
        PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    // All five fields are overwritten even when the result is false, and token and expiry are not
    // part of the success check.
    mUserId = session.getString(PREFERENCES_USERID_KEY, null);
    mPassword = session.getString(PREFERENCES_PASSWORD_KEY, null);
    mZid = session.getString(PREFERENCES_ZID_KEY, null);
    mToken = session.getString(PREFERENCES_TOKEN_KEY, null);
    mExpires = session.getString(PREFERENCES_EXPIRES_KEY, null);
    if (mUserId != null && !mUserId.isEmpty() && mPassword != null
        && !mPassword.isEmpty() && mZid != null && !mZid.isEmpty()) {
      restored = true;
    }
    return restored;
  }

  private void saveToPreferences() {
    SharedPreferences.Editor e = mContext.getSharedPreferences(
        PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
    // A null field passed to putString removes that key, so the next restore reports no data.
    e.putString(PREFERENCES_USERID_KEY, mUserId);
    e.putString(PREFERENCES_PASSWORD_KEY, mPassword);
    e.putString(PREFERENCES_ZID_KEY, mZid);
    e.putString(PREFERENCES_TOKEN_KEY, mToken);
    e.putString(PREFERENCES_EXPIRES_KEY, mExpires);
    SharedPreferencesCompat.apply(e);
  }

  private boolean restoreFromExternal() {
    boolean restored = false;
    // Any failure, such as denied permission, a missing file, a wrong key or bad JSON, returns
    // false instead of throwing.
    try {
      GameActivity activity = GameActivity.getInstance();
      if (activity
          .isSystemPermissionGranted(GameActivity.SystemPermissions.STORAGE)) {
        String state = Environment.getExternalStorageState();
        // Reading accepts read-only media, while saving needs writable media.
        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          File storageDirectory = getStorageDirectoryFile(
              ConfigManager.appConfig.MeldelixAppId);
          String encryptedText = FileUtils.readTextFile(storageDirectory);
          if (encryptedText != null) {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, generateKey());
            // Flag 0 is Base64.DEFAULT, matching the flag used when saving.
            byte[] bytes = cipher.doFinal(Base64.decode(encryptedText, 0));
            // The text is decoded with the platform charset, which is UTF-8 on Android, matching
            // the UTF8 encoding used on save.
            JSONObject jsonData = new JSONObject(new String(bytes));
            String userId = jsonData.optString(KEY_USER_ID, "");
            String password = jsonData.optString(KEY_PASSWORD, "");
            String zid = jsonData.optString(KEY_ZID, "");
            // optString defaults to an empty string, so a missing credential leaves the fields
            // from preferences untouched and returns false.
            if (!userId.isEmpty() && !password.isEmpty() && !zid.isEmpty()) {
              mUserId = userId;
              mPassword = password;
              mZid = zid;
              restored = true;
            }
          }
        }
      }
    } catch (Exception e) {

    }
    return restored;
  }

  private boolean saveToExternal() {
    boolean success = false;
    try {
      GameActivity activity = GameActivity.getInstance();
      if (activity
          .isSystemPermissionGranted(GameActivity.SystemPermissions.STORAGE)) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
            && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          File path = getStorageDirectoryFile(null);
          // Nothing is written unless the directory exists or can be created; updateSessionData
          // ignores the result.
          if (FileUtils.createDirectories(path, "")) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(KEY_USER_ID, mUserId);
            jsonObj.put(KEY_PASSWORD, mPassword);
            jsonObj.put(KEY_ZID, mZid);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, generateKey());
            String text = Base64.encodeToString(cipher.doFinal(jsonObj
                .toString().getBytes("UTF8")), Base64.DEFAULT);
            // The app id is the file name inside the ZDK directory, the same path
            // restoreFromExternal builds with getStorageDirectoryFile(appId).
            FileUtils.saveToFile(path,
                ConfigManager.appConfig.MeldelixAppId, text.getBytes(), false);
            success = true;
          }
        }
      }
    } catch (Exception e) {

    }
    return success;
  }

  /**
   * Builds the DES key from MAGIC_KEY's decimal text followed by the device's Android ID; save and
   * restore must derive it in the same way, or decryption fails into the catch.
   */
  private SecretKey generateKey() throws InvalidKeyException,
      UnsupportedEncodingException, InvalidKeySpecException,
      NoSuchAlgorithmException {
    String androidId = Settings.Secure.getString(mContext.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    StringBuilder keyBuilder = new StringBuilder();
    keyBuilder.append(MAGIC_KEY);
    keyBuilder.append(androidId);
    DESKeySpec desKeySpec = new DESKeySpec(keyBuilder.toString()
        .getBytes("UTF8"));
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    return keyFactory.generateSecret(desKeySpec);
  }

  /**
   * With storage at /sdcard and appId "abc" this gives /sdcard/Extras/ZDK/abc; with null it gives
   * the directory /sdcard/Extras/ZDK.
   */
  private File getStorageDirectoryFile(String appId) {
    StringBuilder builder = new StringBuilder();
    builder.append(Environment.getExternalStorageDirectory()
        .getAbsolutePath());
    builder.append(FILE_PATH);
    if (appId != null) {
      builder.append("/");
      builder.append(appId);
    }
    return new File(builder.toString());
  }
}
