// Stand-in for Play Games on Play services (not rebuilt): unlocked achievements and the best
// score per leaderboard are kept in the app's preferences "gms_games" (keys "achievement:<id>"
// and "leaderboard:<id>").
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Keeps achievements and best scores only on the device, in preferences, rather than on Play
 * Games' servers; a submitted score replaces the stored one only when higher, whatever the
 * leaderboard's order.
 */
public final class Games {
  public static final Api API = new Api();
  public static final Scope SCOPE_GAMES = new Scope();
  public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
  public static final AchievementsApi Achievements = new AchievementsApi();
  public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

  private Games() {
  }

  private static SharedPreferences store(GoogleApiClient client) {
    client.checkConnected();
    return client.getContext().getSharedPreferences("gms_games", Context.MODE_PRIVATE);
  }

  public static final class AchievementsApi {
    private AchievementsApi() {
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
      client.checkConnected();
      return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public void unlock(GoogleApiClient client, String id) {
      store(client).edit().putBoolean("achievement:" + id, true).commit();
    }
  }

  public static final class LeaderboardsApi {
    private LeaderboardsApi() {
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
      SharedPreferences prefs = store(client);
      String key = "leaderboard:" + leaderboardId;
      if (!prefs.contains(key) || prefs.getLong(key, 0) < score) {
        prefs.edit().putLong(key, score).commit();
      }
    }
  }
}
