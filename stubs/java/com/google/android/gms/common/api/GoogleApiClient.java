// Stand-in for Google Play services' GoogleApiClient (not rebuilt): connect() signs in this
// device's Google account (an id kept in the app's preferences "gms_stand_in") and reports
// onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Unlike the services, connect() never fails or opens a sign-in screen: it posts onConnected to
 * the main thread, and the account id is made up once and kept in the app's preferences.
 */
public final class GoogleApiClient {
  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * The API and the scope below are ignored.
     */
    public Builder addApi(Api api) {
      return this;
    }

    public Builder addScope(Scope scope) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      callbacks.add(listener);
      return this;
    }

    /**
     * Failure listeners are dropped, since a connect here never fails.
     */
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, callbacks);
    }
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private boolean connecting;
  private boolean connected;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context.getApplicationContext();
    this.callbacks = callbacks;
  }

  public Context getContext() {
    return context;
  }

  public synchronized boolean isConnected() {
    return connected;
  }

  public synchronized boolean isConnecting() {
    return connecting;
  }

  public synchronized void connect() {
    if (connected || connecting) {
      return;
    }
    connecting = true;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        synchronized (GoogleApiClient.this) {
          if (!connecting) {
            return;
          }
          connecting = false;
          connected = true;
        }
        for (ConnectionCallbacks c : callbacks) {
          c.onConnected(null);
        }
      }
    });
  }

  public synchronized void disconnect() {
    connecting = false;
    connected = false;
  }

  /** The signed-in account's player id. */
  public String getAccountId() {
    SharedPreferences prefs = context.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
    String id = prefs.getString("account_id", null);
    if (id == null) {
      id = String.valueOf(100000000000000000L + (long) (new Random().nextDouble() * 899999999999999999L));
      prefs.edit().putString("account_id", id).commit();
    }
    return id;
  }

  /** The signed-in account's e-mail address. */
  public String getAccountName() {
    return "player" + getAccountId() + "@gmail.example";
  }

  /** Throws as the services do when an API is used before the client is connected. */
  public void checkConnected() {
    if (!isConnected()) {
      throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
  }
}
