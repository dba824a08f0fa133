// Stand-in for the Facebook SDK's LoginManager (not rebuilt): a login opens the sign-in screen
// for a result; RESULT_OK signs in this device's Facebook user (an id kept in the app's
// preferences) with a new token holding the asked permissions, RESULT_CANCELED cancels, and a
// result carrying CallbackManager.EXTRA_ERROR fails with that message.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Unlike the SDK, which signs in through Facebook, this stub only starts an activity with its own
 * action and, on RESULT_OK, issues a token locally that keeps earlier permissions plus the asked
 * ones.
 */
public final class LoginManager {
  public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
  public static final String EXTRA_PERMISSIONS = "permissions";
  public static final int REQUEST_CODE = 0xFB01;

  private static LoginManager instance;

  private Context context;
  private Set<String> pending;

  private LoginManager() {
  }

  public static synchronized LoginManager getInstance() {
    if (instance == null) {
      instance = new LoginManager();
    }
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager,
      final FacebookCallback<LoginResult> callback) {
    callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
      @Override
      public boolean onActivityResult(int resultCode, Intent data) {
        return finish(resultCode, data, callback);
      }
    });
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    logIn(activity, permissions);
  }

  /**
   * The SDK rejects a read permission passed here and a publish permission passed to the read
   * call; this stub accepts any collection in both.
   */
  public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
    logIn(activity, permissions);
  }

  public void logOut() {
    AccessToken.setCurrentAccessToken(null);
  }

  private void logIn(Activity activity, Collection<String> permissions) {
    synchronized (this) {
      context = activity.getApplicationContext();
      pending = new HashSet<>(permissions);
    }
    activity.startActivityForResult(new Intent(ACTION_LOGIN)
        .putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[0])), REQUEST_CODE);
  }

  /** Only the first handler to see a login's result answers it. */
  private boolean finish(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
    Set<String> asked;
    synchronized (this) {
      asked = pending;
      pending = null;
    }
    if (asked == null) {
      return false;
    }
    if (CallbackManager.succeeded(resultCode, data, callback)) {
      AccessToken old = AccessToken.getCurrentAccessToken();
      Set<String> granted = new HashSet<>(asked);
      if (old != null) {
        granted.addAll(old.getPermissions());
      }
      AccessToken token = AccessToken.issue(userId(), granted, Collections.<String>emptySet());
      AccessToken.setCurrentAccessToken(token);
      callback.onSuccess(new LoginResult());
    }
    return true;
  }

  private String userId() {
    SharedPreferences prefs = context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
    String id = prefs.getString("user_id", null);
    if (id == null) {
      id = String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 899999999999999L));
      prefs.edit().putString("user_id", id).commit();
    }
    return id;
  }
}
