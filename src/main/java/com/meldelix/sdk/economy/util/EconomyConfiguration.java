/*
 * Holds the economy's single mutable configuration object. initialize sets the game identity,
 * setSnuidAndToken and setZid set the player identity, and the rest are checkpoint counters,
 * transport and developer switches, and values kept for the server. getSession builds its Session
 * lazily from the player fields, and both player setters drop it, so a changed identity yields a
 * new session on the next call. onDestroy clears only the static reference, and the next
 * sharedConfiguration call creates an object with default values. setSnuidAndToken, setZid,
 * getSession and the checkpoint methods are synchronized on the instance; other accessors are not.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.localstorage.GameConfigData;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The economy's one configuration: the game, the player, the transport and the values the server
 * and local storage keep. sharedConfiguration() and getInstance() return the same object.
 */
public class EconomyConfiguration {

    /**
     * DAPI sends JSON-RPC calls through BaseApiCall; HTTP uses the REST paths of HttpRemoteService.
     */
    public static enum NetworkMode {
        DAPI, HTTP
    }

    /**
     * Created lazily by sharedConfiguration and cleared by onDestroy, both under the class lock.
     */
    private static EconomyConfiguration mInstance = null;

    // Game
    private String mGameVersion;
    private int mGameId;
    private int mGameSkuId;
    private EconomyManager.InstallationSource mInstallationSource;
    /**
     * Filled from initialize's hmacSecret argument; AdditionalCurrencyGranter signs grants with
     * it.
     */
    private String mClientReceiptKey;
    private String mGooglePlayBase64EncodedPublicKey;

    // Player
    private Economy.Snid mSnid;
    private String mSnuid;
    private String mToken;
    private String mZid;
    private String mPlayerId;
    /**
     * Cached session; null means getSession builds a new one from the current player fields on its
     * next call.
     */
    private Session mSession;
    /**
     * A second player's identity, set as a group by setOtherSnidZidPlayerIdAndToken and not used
     * by getSession.
     */
    private Economy.Snid mOtherSnid;
    private String mOtherZid;
    private String mOtherPlayerId;
    private String mOtherToken;

    // Checkpoints; negative means checkpoint sync is off
    private int mLastSyncedCheckpoint = -1;
    /**
     * Both start at -1, and incrementCurrentCheckpoint leaves negative values alone, so counting
     * only begins once setCurrentCheckpoint stores 0 or more.
     */
    private int mCurrentCheckpoint = -1;

    // Transport and environment
    private EconomyManager.TestEnvironment mTestEnvironment = EconomyManager.TestEnvironment.NONE;
    private String mOverrideApiUrl;
    private NetworkMode mNetworkMode = NetworkMode.DAPI;
    private boolean mDeveloperMode;
    private String mClientTime;
    private boolean mUseCurrentClientTime;
    private Economy.Snid mTrackSnid;
    private int mTrackClientId;
    private String mPushNotificationContactToken;

    // Values stored for the server
    private String mLastGoodsFetchDate;
    private String mLastCatalogFetchDate;
    private String mPlayerUpdatedAtTime;
    /**
     * Non-null from construction, and stays so unless setGameConfig is passed null.
     */
    private GameConfigData mGameConfig = new GameConfigData(new JSONObject(), null);

    /**
     * Private, so the only instances are the ones sharedConfiguration creates.
     */
    private EconomyConfiguration() {
    }

    /**
     * Class-level synchronization makes the null check and the creation one step, so concurrent
     * first calls all receive the same object.
     */
    public static synchronized EconomyConfiguration sharedConfiguration() {
        if (mInstance == null) {
            mInstance = new EconomyConfiguration();
        }
        return mInstance;
    }

    public static EconomyConfiguration getInstance() {
        return sharedConfiguration();
    }

    /**
     * Not synchronized. It overwrites any earlier game values and leaves player fields and the
     * cached session untouched.
     */
    public void initialize(String gameVersion, int gameId, int gameSkuId, EconomyManager.InstallationSource installationSource, String hmacSecret) {
        mGameVersion = gameVersion;
        mGameId = gameId;
        mGameSkuId = gameSkuId;
        mInstallationSource = installationSource;
        mClientReceiptKey = hmacSecret;
    }

    /**
     * Forgets the whole configuration; the next call starts from a new one.
     */
    public void onDestroy() {
        // Locks the class, matching sharedConfiguration. Callers that still hold the old object
        // keep reading its old values.
        synchronized (EconomyConfiguration.class) {
            mInstance = null;
        }
    }

    public String getGameVersion() {
        return mGameVersion;
    }

    public int getGameId() {
        return mGameId;
    }

    public int getGameSkuId() {
        return mGameSkuId;
    }

    public EconomyManager.InstallationSource getInstallationSource() {
        return mInstallationSource;
    }

    /**
     * The HMAC key of every signature the client makes and checks.
     */
    public String getClientReceiptKey() {
        return mClientReceiptKey;
    }

    public String getGooglePlayBase64EncodedPublicKey() {
        return mGooglePlayBase64EncodedPublicKey;
    }

    public void setGooglePlayBase64EncodedPublicKey(String key) {
        mGooglePlayBase64EncodedPublicKey = key;
    }

    /**
     * Replaces the whole player identity in one synchronized step and drops the cached session, so
     * getSession rebuilds it with the new snid, zid, snuid and token.
     */
    public synchronized void setSnuidAndToken(Economy.Snid snid, String snuid, String token, String zid, String playerId) {
        mSnid = snid;
        mSnuid = snuid;
        mToken = token;
        mZid = zid;
        mPlayerId = playerId;
        mSession = null;
    }

    public Economy.Snid getSnid() {
        return mSnid;
    }

    public String getSnuid() {
        return mSnuid;
    }

    public String getToken() {
        return mToken;
    }

    public String getZid() {
        return mZid;
    }

    /**
     * The zid is one of the Session's inputs, so changing it also drops the cached session.
     */
    public synchronized void setZid(String zid) {
        mZid = zid;
        mSession = null;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    /**
     * The player's API session, kept until the player changes; no snid counts as anonymous.
     */
    public synchronized Session getSession() {
        if (mSession == null) {
            // With no snid, the anonymous network id is used. Otherwise the snid's toString must
            // be a decimal number for Integer.parseInt; for example, a snid printing "1" gives id
            // 1.
            int snid = mSnid == null ? Session.SOCIAL_NETWORK_ID_ANONYMOUS : Integer.parseInt(mSnid.toString());
            mSession = new Session(snid, mZid, mSnuid, mToken, 0);
        }
        return mSession;
    }

    /**
     * The device's first IPv4 address that is not a loopback one, or null.
     */
    public String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A four-byte address is IPv4, so IPv6 addresses are skipped; the first match
                    // in interface enumeration order is returned.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A null interface list or a socket error lands here, is logged as a warning, and the
            // method falls through to return null.
            EconomyLog.w("EconomyConfiguration", "Could not read the IP address: " + e);
        }
        return null;
    }

    public void setOtherSnidZidPlayerIdAndToken(Economy.Snid otherSnid, String otherZid, String otherPlayerId, String otherToken) {
        mOtherSnid = otherSnid;
        mOtherZid = otherZid;
        mOtherPlayerId = otherPlayerId;
        mOtherToken = otherToken;
    }

    public Economy.Snid getOtherSnid() {
        return mOtherSnid;
    }

    public String getOtherZid() {
        return mOtherZid;
    }

    public String getOtherPlayerId() {
        return mOtherPlayerId;
    }

    public String getOtherToken() {
        return mOtherToken;
    }

    public synchronized int getLastSyncedCheckpoint() {
        return mLastSyncedCheckpoint;
    }

    /**
     * Stored as given; nothing ties it to the current checkpoint.
     */
    public synchronized void setLastSyncedCheckpoint(int checkpoint) {
        mLastSyncedCheckpoint = checkpoint;
    }

    public synchronized int getCurrentCheckpoint() {
        return mCurrentCheckpoint;
    }

    public synchronized void setCurrentCheckpoint(int checkpoint) {
        mCurrentCheckpoint = checkpoint;
    }

    /**
     * Moves to the next checkpoint and returns it; with checkpoint sync off it stays -1.
     */
    public synchronized int incrementCurrentCheckpoint() {
        // Trace: 4 becomes 5 and 5 is returned; -1, or any negative value, is returned unchanged.
        if (mCurrentCheckpoint >= 0) {
            mCurrentCheckpoint++;
        }
        return mCurrentCheckpoint;
    }

    public EconomyManager.TestEnvironment getTestEnvironment() {
        return mTestEnvironment;
    }

    public void setUseTestEnvironment(EconomyManager.TestEnvironment testEnvironment) {
        mTestEnvironment = testEnvironment;
    }

    /**
     * The server's base URL; null means the transport's built-in one.
     */
    public String getOverrideApiUrl() {
        return mOverrideApiUrl;
    }

    public void setOverrideApiUrl(String overrideApiUrl) {
        mOverrideApiUrl = overrideApiUrl;
    }

    public NetworkMode getNetworkMode() {
        return mNetworkMode;
    }

    public void setNetworkMode(NetworkMode networkMode) {
        mNetworkMode = networkMode;
    }

    public boolean isDeveloperMode() {
        return mDeveloperMode;
    }

    public void setUseDeveloperMode(boolean developerMode) {
        mDeveloperMode = developerMode;
    }

    /**
     * The client time sent in developer mode: the current time when asked for, else the one set.
     */
    public String getClientTime() {
        // While the flag is set, the stored mClientTime is ignored and the device's present time
        // is formatted in UTC on every call.
        return mUseCurrentClientTime ? DateUtils.currentDateStringInISO8601() : mClientTime;
    }

    public void setClientTime(String clientTime) {
        mClientTime = clientTime;
    }

    public boolean shouldUseCurrentClientTime() {
        return mUseCurrentClientTime;
    }

    public void setUseCurrentClientTime(boolean useCurrentClientTime) {
        mUseCurrentClientTime = useCurrentClientTime;
    }

    public Economy.Snid getTrackSnid() {
        return mTrackSnid;
    }

    public void setTrackSnid(Economy.Snid trackSnid) {
        mTrackSnid = trackSnid;
    }

    public int getTrackClientId() {
        return mTrackClientId;
    }

    public void setTrackClientId(int trackClientId) {
        mTrackClientId = trackClientId;
    }

    public String getPushNotificationContactToken() {
        return mPushNotificationContactToken;
    }

    public void setPushNotificationContactToken(String token) {
        mPushNotificationContactToken = token;
    }

    public String getLastGoodsFetchDate() {
        return mLastGoodsFetchDate;
    }

    public void setLastGoodsFetchDate(String date) {
        mLastGoodsFetchDate = date;
    }

    public String getLastCatalogFetchDate() {
        return mLastCatalogFetchDate;
    }

    public void setLastCatalogFetchDate(String date) {
        mLastCatalogFetchDate = date;
    }

    public String getPlayerUpdatedAtTime() {
        return mPlayerUpdatedAtTime;
    }

    public void setPlayerUpdatedAtTime(String time) {
        mPlayerUpdatedAtTime = time;
    }

    /**
     * The server's game configuration; an empty one until the first start-up stores it.
     */
    public GameConfigData getGameConfig() {
        return mGameConfig;
    }

    public void setGameConfig(GameConfigData gameConfig) {
        mGameConfig = gameConfig;
    }
}
