/*
 * Registers the "anon_prefs" shared preferences file with Android backup under the helper key
 * "anon_prefs_backup", so that file is saved and restored.
 */
package com.meldelix.game;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupAgent extends BackupAgentHelper {
    public void onCreate() {
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "anon_prefs");
        addHelper("anon_prefs_backup", prefs);
    }

}
