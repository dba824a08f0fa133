/*
 * Main game activity. Loading the class loads the native Wonka library, and on creation it stores
 * the app name and its own class name in ConfigManager, then fixes the screen to landscape.
 */
package com.meldelix.wonka;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.meldelix.game.ConfigManager;
import com.meldelix.game.GameActivity;

public class Wonka extends GameActivity {
    static {
        System.loadLibrary("Wonka");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigManager.setApplicationName(getResources().getString(R.string.app_name));
        ConfigManager.MainActivityClassName = getClass().getName();

        // API 17 and below get fixed landscape. Newer levels use user landscape, which follows the
        // sensor but respects the user's rotation lock.
        if (Build.VERSION.SDK_INT <= 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }
}
