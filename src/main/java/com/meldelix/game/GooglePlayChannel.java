/*
 * Signs the player in to Google Play Games and Google+ through one GoogleApiClient and reports the
 * outcome to native code through the native callbacks. The constructor stores itself in the static
 * Instance that every static entry point works on, and those entry points do nothing while no
 * channel exists. The login path runs in this order: connect() checks Play Services, the client
 * calls onConnected, and updateSessionData fetches an OAuth token on a background thread before
 * calling nativeOnLoginSuccess. The static onConnected(zid) then turns the cached uid and token
 * into a stored GooglePlayUserSession. mResolvingError keeps a second resolution dialog or
 * activity from starting while one is open.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;

public class GooglePlayChannel implements SocialNetworkChannel, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request codes passed with dialogs and activities; onActivityResult acts on the first two,
     * and on any request whose result is RESULT_RECONNECT_REQUIRED, such as a return from the
     * achievements screen.
     */
    private static final int RC_RECOVER_PLAY_SERVICES = 1001;
    private static final int RC_RESOLVE_CONNECTION_ERROR = 1002;
    private static final int RC_SHOW_ACHIEVEMENTS = 1003;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True from the start of a resolution until its cancel listener or onActivityResult clears it;
     * onConnectionFailed ignores failures meanwhile.
     */
    private boolean mResolvingError = false;

    private String mEmail;
    private String mUid;
    private String mToken;

    /**
     * Set by each constructor call, so it points at the most recently built channel.
     */
    public static GooglePlayChannel Instance = null;

    /**
     * Only builds the client; no connection is attempted until connect() is called.
     */
    public GooglePlayChannel(Context context, Activity parentActivity) {
        Instance = this;
        this.mContext = context;

        this.mGoogleApiClient = new GoogleApiClient.Builder(parentActivity)
                .addApi(Games.API)
                .addApi(Plus.API)
                .addScope(Games.SCOPE_GAMES)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public static void connect() {
        if(isConnected()) {
            Instance.updateSessionData();
        } else {
            if(Instance != null && !Instance.mGoogleApiClient.isConnecting()) {
                int convertedCode;
                // The availability code is kept so the same value picks the resolvable branch and
                // drives the error dialog.
                if((convertedCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Instance.mContext)) == ConnectionResult.SUCCESS) {
                    Instance.mGoogleApiClient.connect();
                } else if (GoogleApiAvailability.getInstance().isUserResolvableError(convertedCode)) {
                    //Attempt the error recovery
                    Instance.mResolvingError = true;
                    // The dialog's result reaches onActivityResult with RC_RECOVER_PLAY_SERVICES;
                    // cancelling it instead clears the flag and reports a cancel.
                    GoogleApiAvailability.getInstance().getErrorDialog(GameActivity.getInstance(), convertedCode, RC_RECOVER_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            GooglePlayChannel.Instance.mResolvingError = false;
                            GooglePlayChannel.nativeOnLoginCancel();

                        }
                    }).show();
                } else {
                    //Not a recoverable error
                    nativeOnLoginError("Google Play Services are not available!");
                }
            }
        }
    }

    /**
     * The stored GooglePlay session is deleted only when the client was connected; a call while
     * disconnected leaves it in place.
     */
    public static void disconnect() {
        if(isConnected()) {
            //Force a disconnect from GPlay
            Instance.mGoogleApiClient.disconnect();

            //Remove the session from the user session manager
            UserSessionManager session = UserSessionManager.getInstance(Instance.mContext);
            if(session != null) {
                if (session.hasSession(SocialUtil.SNID.GooglePlay)) {
                    session.deleteSession(SocialUtil.SNID.GooglePlay);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Example: a failed sign-in resolution arrives as request 1002 with a non-OK result and
        // ends in nativeOnLoginError naming both numbers.
        if(requestCode == RC_RECOVER_PLAY_SERVICES ||
           requestCode == RC_RESOLVE_CONNECTION_ERROR ||
           resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {

            // Cleared before branching so a later onConnectionFailed can start a fresh resolution.
            this.mResolvingError = false;

            // RESULT_RECONNECT_REQUIRED is tested first, so it wins over RESULT_OK and produces a
            // native disconnect rather than a reconnect.
            if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                //Tell the native side to disconnect us
                nativeOnDisconnect();
            } else if (resultCode == Activity.RESULT_OK) {
                //Attempt to reconnect
                this.mGoogleApiClient.connect();
            } else {
                //We failed to resolve the request
                nativeOnLoginError("Failed to resolve request: " + requestCode + " with result: " + resultCode);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        //Update the session data stored locally
        updateSessionData();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Needs a connected client; a null current person is treated as no account and reported as an
     * error without fetching a token.
     */
    private void updateSessionData() {
        //Verify the status of the API connection
        if(Plus.PeopleApi.getCurrentPerson(this.mGoogleApiClient) != null) {
            //Collect the current user's email/uid
            this.mEmail = Plus.AccountApi.getAccountName(this.mGoogleApiClient);
            this.mUid = Plus.PeopleApi.getCurrentPerson(this.mGoogleApiClient).getId();

            //Request an access token in non UI thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // GoogleAuthUtil.getToken blocks, which is why it runs in doInBackground; the
                    // stored token is the pipe-joined string nat, SNID, app id and OAuth token.
                    try {
                        //Retrieve an access token from plus
                        mToken = "nat|" + SocialUtil.SNID.GooglePlay + "|" + ConfigManager.appConfig.MeldelixAppId + "|" + GoogleAuthUtil.getToken(mContext, mEmail, "oauth2:https://www.googleapis.com/auth/plus.login");

                        //Report the login success to the native side
                        nativeOnLoginSuccess(mUid, mToken);
                    } catch(Exception e) {
                        // On failure mToken keeps its previous value and no success is reported.
                        nativeOnLoginError("Failed to get access token: " + e.getMessage());
                    }

                    return null;
                }
            }.execute();
        } else {
            //No current account was found
            nativeOnLoginError("Failed to find current account!");
        }
    }

    /**
     * Static entry distinct from the onConnected(Bundle) callback. Any existing GooglePlay session
     * is deleted first, so repeated calls leave one session built from the zid and the mUid and
     * mToken cached by the last login; it does nothing if no channel or session manager exists.
     */
    public static void onConnected(String zid) {
        if(Instance != null) {
            UserSessionManager session = UserSessionManager.getInstance(Instance.mContext);
            if (session != null) {
                if (session.hasSession(SocialUtil.SNID.GooglePlay)) {
                    session.deleteSession(SocialUtil.SNID.GooglePlay);
                }

                //Construct a User Session
                GooglePlayUserSession gpSession = new GooglePlayUserSession(zid, ConfigManager.appConfig.MeldelixAppId, Instance.mUid, Instance.mToken, 0L);

                //Add the session to the manager
                session.addSession(SocialUtil.SNID.GooglePlay, gpSession);
            }
        }
    }

    /**
     * Pushes the current mToken into the stored session; without a stored GooglePlay session
     * nothing changes.
     */
    public static void onAccessTokenChange() {
        if(Instance != null) {
            UserSessionManager session = UserSessionManager.getInstance(Instance.mContext);
            if(session != null) {
                if (session.hasSession(SocialUtil.SNID.GooglePlay)) {
                    // The cast requires the stored GooglePlay session to be a
                    // GooglePlayUserSession, as onConnected(zid) creates.
                    GooglePlayUserSession gpSession = (GooglePlayUserSession)session.getSession(SocialUtil.SNID.GooglePlay);
                    gpSession.update(Instance.mToken, 0L);
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(!this.mResolvingError) {
            if(connectionResult.hasResolution()) {
                try {
                    // Set before starting the resolution so failures reported while it is on
                    // screen are ignored; the result returns through onActivityResult as
                    // RC_RESOLVE_CONNECTION_ERROR.
                    this.mResolvingError = true;
                    connectionResult.startResolutionForResult(GameActivity.getInstance(), RC_RESOLVE_CONNECTION_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    this.mResolvingError = false;
                    nativeOnLoginError("Failed to resolve connection error: " + connectionResult.getErrorMessage() + " with: " + e.getMessage());
                }
            } else {
                //Log the failed connection resolution as it is not recoverable
                nativeOnLoginError("Failed to connect with error: " + connectionResult.getErrorMessage());
            }
        }
    }

    /**
     * False when no channel has been constructed, so static callers need no null check of their
     * own.
     */
    public static Boolean isConnected() {
        return (Instance != null && Instance.mGoogleApiClient.isConnected());
    }

    /**
     * Achievements, unlocks and score submissions silently do nothing when the client is not
     * connected.
     */
    public static void showAchievements() {
        if(isConnected()) {
            GameActivity.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(Instance.mGoogleApiClient), RC_SHOW_ACHIEVEMENTS);
        }
    }

    public static void unlockAchievement(String achievementId) {
        if(isConnected()) {
            Games.Achievements.unlock(Instance.mGoogleApiClient, achievementId);
        }
    }

    public static void submitLeaderboardScore(String leaderboardId, long score) {
        if(isConnected()) {
            Games.Leaderboards.submitScore(Instance.mGoogleApiClient, leaderboardId, score);
        }
    }

    //Native Methods
    private static native void nativeOnLoginSuccess(String uid, String token);
    private static native void nativeOnLoginCancel();
    private static native void nativeOnLoginError(String error);
    private static native void nativeOnDisconnect();
}
