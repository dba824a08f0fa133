// Stand-in for the Facebook SDK's access token (not rebuilt): the signed-in user's id, token,
// expiry and permissions; refreshing gives a new token string for the same user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {
  /** Tokens last sixty days. */
  public static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

  public interface AccessTokenRefreshCallback {
    void OnTokenRefreshed(AccessToken accessToken);

    void OnTokenRefreshFailed(FacebookException exception);
  }

  private static AccessToken current;

  private final String token;
  private final String userId;
  private final Set<String> permissions;
  private final Set<String> declinedPermissions;
  private final Date expires;

  public AccessToken(String token, String userId, Set<String> permissions,
      Set<String> declinedPermissions, Date expires) {
    this.token = token;
    this.userId = userId;
    this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    this.declinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions));
    this.expires = expires;
  }

  /** A new token for the user, valid from now for LIFETIME_MS. */
  public static AccessToken issue(String userId, Set<String> permissions, Set<String> declined) {
    return new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId, permissions,
        declined, new Date(System.currentTimeMillis() + LIFETIME_MS));
  }

  public static synchronized AccessToken getCurrentAccessToken() {
    return current;
  }

  /**
   * Only kept in memory; the SDK also caches the token and broadcasts the change.
   */
  public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
    current = accessToken;
  }

  /** Answers on the main thread, as the SDK does. */
  public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AccessToken old = getCurrentAccessToken();
        if (old == null) {
          callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
          return;
        }
        // Issued locally, never asking a server; only a missing token fails.
        AccessToken refreshed = issue(old.userId, old.permissions, old.declinedPermissions);
        setCurrentAccessToken(refreshed);
        callback.OnTokenRefreshed(refreshed);
      }
    });
  }

  public String getToken() {
    return token;
  }

  public String getUserId() {
    return userId;
  }

  public Date getExpires() {
    return expires;
  }

  public Set<String> getPermissions() {
    return permissions;
  }

  public Set<String> getDeclinedPermissions() {
    return declinedPermissions;
  }
}
