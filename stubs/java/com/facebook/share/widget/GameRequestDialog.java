// Stand-in for the Facebook SDK's game request dialog (not rebuilt): show() opens the request
// screen with the title, message and recipients for a result; RESULT_OK reports the request sent,
// RESULT_CANCELED cancels, and a result carrying CallbackManager.EXTRA_ERROR fails with that
// message.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

public final class GameRequestDialog {
  public static final String ACTION_GAME_REQUEST = "com.facebook.stand_in.GAME_REQUEST";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_MESSAGE = "message";
  public static final String EXTRA_RECIPIENTS = "recipients";
  public static final int REQUEST_CODE = 0xFB02;

  /**
   * Empty here, unlike the SDK's result, which gives the request id and recipients.
   */
  public static final class Result {
  }

  private final Activity activity;
  private boolean pending;

  public GameRequestDialog(Activity activity) {
    this.activity = activity;
  }

  public void registerCallback(CallbackManager callbackManager,
      final FacebookCallback<Result> callback) {
    callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
      @Override
      public boolean onActivityResult(int resultCode, Intent data) {
        return finish(resultCode, data, callback);
      }
    });
  }

  public void show(GameRequestContent content) {
    synchronized (this) {
      pending = true;
    }
    activity.startActivityForResult(new Intent(ACTION_GAME_REQUEST)
        .putExtra(EXTRA_TITLE, content.getTitle())
        .putExtra(EXTRA_MESSAGE, content.getMessage())
        .putStringArrayListExtra(EXTRA_RECIPIENTS, new ArrayList<>(content.getRecipients())),
        REQUEST_CODE);
  }

  /** Only the dialog that showed a request answers its result. */
  private boolean finish(int resultCode, Intent data, FacebookCallback<Result> callback) {
    boolean shown;
    synchronized (this) {
      shown = pending;
      pending = false;
    }
    if (!shown) {
      return false;
    }
    if (CallbackManager.succeeded(resultCode, data, callback)) {
      callback.onSuccess(new Result());
    }
    return true;
  }
}
