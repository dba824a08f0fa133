package com.meldelix.sdk.mobileads.config;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ConfigHelper {

    /**
     * The cross-promotion launch mappings name each game by its numeric id, with the package it is
     * installed as: {"5001": "com.example.game"}. Returns the ids of the games on this device.
     */
    public static List<Long> getInstalledXPromoGames(Context context, JSONObject launchMappings) {
        List<Long> installed = new ArrayList<Long>();
        // Null input gives an empty list, never null.
        if (context == null || launchMappings == null) {
            return installed;
        }
        PackageManager pm = context.getPackageManager();
        for (Iterator<String> keys = launchMappings.keys(); keys.hasNext();) {
            String gameId = keys.next();
            String packageName = launchMappings.optString(gameId, null);
            if (packageName == null) {
                continue;
            }
            try {
                // Flags 0 only asks whether the package exists. NameNotFoundException means it is
                // not installed.
                pm.getPackageInfo(packageName, 0);
                // A key that is not a number is skipped even when its package is installed.
                installed.add(Long.parseLong(gameId));
            } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                // Not installed, or not a game id.
            }
        }
        return installed;
    }
}
