/*
 * Bridges the Facebook SDK to native game code. The constructor initializes the SDK, stores itself
 * in the static Instance and registers login and game-request callbacks that forward each outcome
 * to a native method; the hosting activity must pass its results to onActivityResult for those
 * callbacks to fire. The static actions do nothing until an instance exists, though the token
 * getters work without one. onConnected and onAccessTokenChange copy the current token's user id,
 * token and expiry into the Facebook session kept by the session manager, and disconnect logs out
 * and drops that session.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;

import java.util.Arrays;

public class FacebookChannel implements SocialNetworkChannel {
  private CallbackManager mCallbackManager;
  private GameRequestDialog mRequestDialog;
  private Context mContext;

  /**
   * Set by each construction, so static methods act on the channel created last.
   */
  public static FacebookChannel Instance = null;

  public FacebookChannel(Context context, Activity activity) {
    FacebookSdk.sdkInitialize(context);
    Instance = this;
    mContext = context;
    // One callback manager serves both the request dialog and the login manager, letting
    // onActivityResult route either kind of result.
    mCallbackManager = CallbackManager.Factory.create();
    mRequestDialog = new GameRequestDialog(activity);

    mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
        @Override
        public void onSuccess(GameRequestDialog.Result gameRequestResult) {
          nativeOnRequestSuccess();
        }

        @Override
        public void onCancel() {
          nativeOnRequestCancel();
        }

        @Override
        public void onError(FacebookException e) {
          nativeOnRequestError(e.getMessage());
        }
      });

    // LoginManager is a singleton, so connect and both permission requests all report back through
    // these native login calls.
    LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          nativeOnLoginSuccess();
        }

        @Override
        public void onCancel() {
          nativeOnLoginCancel();
        }

        @Override
        public void onError(FacebookException exception) {
          nativeOnLoginError(exception.getMessage());
        }
      });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    mCallbackManager.onActivityResult(requestCode, resultCode, data);
  }

  public static void connect(String[] readPermissions) {
    if (Instance != null) {
      // With a current token no dialog is shown: the token is refreshed asynchronously and the
      // outcome goes to the same native login calls.
      if (AccessToken.getCurrentAccessToken() != null) {
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken token) {
              nativeOnLoginSuccess();
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
              nativeOnLoginError(exception.getMessage());
            }
          });
      } else {
        LoginManager.getInstance().logInWithReadPermissions(
          GameActivity.getInstance(), Arrays.asList(readPermissions));
      }
    }
  }

  /**
   * Replaces any Facebook session with one built from zid, the configured app id and the current
   * token. ConfigManager.initialize must have run first, since appConfig is read without a null
   * check.
   */
  public static void onConnected(String zid) {
    if (Instance != null) {
      UserSessionManager sessionManager = UserSessionManager.getInstance(Instance.mContext);
      if (sessionManager != null) {
        if (sessionManager.hasSession(SocialUtil.SNID.Facebook)) {
          sessionManager.deleteSession(SocialUtil.SNID.Facebook);
        }

        // Create the user session
        FacebookUserSession fbSession = new FacebookUserSession(
          zid,
          ConfigManager.appConfig.MeldelixAppId,
          getUid(),
          getToken(),
          getExpires()
          );

        sessionManager.addSession(SocialUtil.SNID.Facebook, fbSession);
      }
    }
  }

  /**
   * Only refreshes the token and expiry of a session that onConnected created; when there is none,
   * the change is ignored.
   */
  public static void onAccessTokenChange() {
    if (Instance != null) {
      UserSessionManager sessionManager = UserSessionManager.getInstance(Instance.mContext);
      if (sessionManager != null) {
        if (sessionManager.hasSession(SocialUtil.SNID.Facebook)) {
          FacebookUserSession fbSession = (FacebookUserSession)sessionManager.getSession(SocialUtil.SNID.Facebook);
          fbSession.update(getToken(), getExpires());
        }
      }
    }
  }

  public static void disconnect() {
    if (Instance != null) {
      // Once logged out there is no current token, so getUid and getToken return empty strings.
      LoginManager.getInstance().logOut();
      UserSessionManager sessionManager = UserSessionManager.getInstance(Instance.mContext);
      if (sessionManager != null) {
        if (sessionManager.hasSession(SocialUtil.SNID.Facebook)) {
          sessionManager.deleteSession(SocialUtil.SNID.Facebook);
        }
      }
    }
  }

  /**
   * Unlike connect, this starts a login flow even when a token exists; its outcome reaches the
   * login callbacks.
   */
  public static void requestReadPermissions(String[] readPermissions) {
    if (Instance != null) {
      LoginManager.getInstance().logInWithReadPermissions(
        GameActivity.getInstance(), Arrays.asList(readPermissions));
    }
  }

  public static void requestPublishPermissions(String[] publishPermissions) {
    if (Instance != null) {
      LoginManager.getInstance().logInWithPublishPermissions(
        GameActivity.getInstance(), Arrays.asList(publishPermissions));
    }
  }

  /**
   * The outcome arrives through the request callbacks; recipients must be non-null, since
   * Arrays.asList receives the array directly.
   */
  public static void sendAppRequest(String[] recipients, String message, String title) {
    if (Instance != null) {
      GameRequestContent content = new GameRequestContent.Builder()
        .setTitle(title)
        .setMessage(message)
        .setRecipients(Arrays.asList(recipients))
        .build();
      Instance.mRequestDialog.show(content);
    }
  }

  /**
   * With no current token the getters return an empty string, or 0 for the expiry.
   */
  public static String getUid() {
    return AccessToken.getCurrentAccessToken() != null
           ? AccessToken.getCurrentAccessToken().getUserId()
           : "";
  }

  public static String getToken() {
    return AccessToken.getCurrentAccessToken() != null
           ? AccessToken.getCurrentAccessToken().getToken()
           : "";
  }

  /**
   * Milliseconds are divided down to whole seconds, so a getTime of 1234567 gives 1234.
   */
  public static long getExpires() {
    return AccessToken.getCurrentAccessToken() != null
           ? AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000
           : 0;
  }

  /**
   * Both permission getters return null rather than an empty array when there is no token, so
   * callers can tell no token from no permissions.
   */
  public static String[] getGrantedPermissions() {
    return AccessToken.getCurrentAccessToken() != null
           ? AccessToken.getCurrentAccessToken().getPermissions().toArray(new String[0])
           : null;
  }

  public static String[] getDeclinedPermissions() {
    return AccessToken.getCurrentAccessToken() != null
           ? AccessToken.getCurrentAccessToken().getDeclinedPermissions().toArray(new String[0])
           : null;
  }

  private static native void nativeOnLoginSuccess();

  private static native void nativeOnLoginCancel();

  private static native void nativeOnLoginError(String error);

  private static native void nativeOnRequestSuccess();

  private static native void nativeOnRequestCancel();

  private static native void nativeOnRequestError(String error);
}
