// Stand-in for the Facebook SDK's CallbackManager (not rebuilt): hands activity results to the
// login and request dialogs that registered for their request codes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {
  /** Result extra naming an error: the sign-in or request then fails with this message. */
  public static final String EXTRA_ERROR = "com.facebook.stand_in.ERROR";

  /** Receives the results for one request code. */
  public interface ResultHandler {
    boolean onActivityResult(int resultCode, Intent data);
  }

  public static final class Factory {
    private Factory() {
    }

    public static CallbackManager create() {
      return new CallbackManager();
    }
  }

  private final Map<Integer, ResultHandler> handlers = new HashMap<>();

  private CallbackManager() {
  }

  public synchronized void registerHandler(int requestCode, ResultHandler handler) {
    handlers.put(requestCode, handler);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    ResultHandler handler;
    synchronized (this) {
      handler = handlers.get(requestCode);
    }
    return handler != null && handler.onActivityResult(resultCode, data);
  }

  /**
   * Fails the callback with the error a result carries, or cancels it unless the result is
   * RESULT_OK; true when it is a success, which the caller answers.
   */
  public static boolean succeeded(int resultCode, Intent data, FacebookCallback<?> callback) {
    String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
    if (error != null) {
      callback.onError(new FacebookException(error));
    } else if (resultCode != Activity.RESULT_OK) {
      callback.onCancel();
    }
    return error == null && resultCode == Activity.RESULT_OK;
  }
}
