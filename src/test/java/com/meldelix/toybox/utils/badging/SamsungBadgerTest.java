/*
 * Tests SamsungBadger against a Robolectric content provider that keeps badge rows in its own
 * in-memory SQLite table. Before each test, the badger's private static INSTANCE is set to null
 * through reflection, so that each test's getInstance call builds a fresh badger rather than one
 * made under the other test's provider setup. One test registers the provider and follows one
 * badge count through its life. The other test registers no provider and expects no support.
 */
package com.meldelix.toybox.utils.badging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.meldelix.game.GameActivity;
import com.meldelix.wonka.Wonka;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SamsungBadgerTest {

    /** Samsung's launcher provider, content://com.sec.badge/apps: one table of badge counts. */
    public static class LauncherBadges extends ContentProvider {
        /**
         * Created in onCreate by SQLiteDatabase.create(null), which opens an in-memory database,
         * so each provider instance starts with an empty table and loses it on shutdown.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE apps(_id INTEGER PRIMARY KEY, package TEXT, class TEXT, badgecount INTEGER,"
                    + " icon BLOB, extraData TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored by this method and by each other override, so any path under the
            // authority reaches the one apps table.
            return db.query("apps", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert gives the new row id, or -1 on failure, which is appended to the request
            // uri.
            return ContentUris.withAppendedId(uri, db.insert("apps", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("apps", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("apps", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public void shutdown() {
            db.close();
        }

        /**
         * Reads the table directly, not through a resolver, so the test sees exactly the rows the
         * badger left behind.
         */
        int rows() {
            try (Cursor c = db.query("apps", null, null, null, null, null, null)) {
                return c.getCount();
            }
        }
    }

    private Application app;

    @Before
    public void forgetTheBadger() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = SamsungBadger.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void readsAndWritesTheCountThroughTheLaunchersProvider() {
        // Robolectric builds the provider, calls onCreate and registers it under the authority the
        // badger queries.
        LauncherBadges launcher = Robolectric.setupContentProvider(LauncherBadges.class, "com.sec.badge");
        SamsungBadger badger = SamsungBadger.getInstance(app);
        assertTrue(badger.supportsBadging());
        // No row exists yet, so the count reads as 0.
        assertEquals(0, badger.getCurrentBadgeCount(Wonka.class));

        badger.setCurrentBadgeCount(Wonka.class, 3);
        assertEquals(3, badger.getCurrentBadgeCount(Wonka.class));
        badger.setCurrentBadgeCount(Wonka.class, 5);
        assertEquals(5, badger.getCurrentBadgeCount(Wonka.class));
        // Setting 3 and then 5 leaves one row, so the second write changed the existing row rather
        // than adding another.
        assertEquals(1, launcher.rows());

        badger.setCurrentBadgeCount(Wonka.class, 0);
        assertEquals(0, badger.getCurrentBadgeCount(Wonka.class));
        // Setting 0 removes the row rather than storing a zero count.
        assertEquals(0, launcher.rows());

        badger.setCurrentBadgeCount(Wonka.class, 2);
        badger.setCurrentBadgeCount(GameActivity.class, 4);
        assertEquals(4, badger.getCurrentBadgeCount(GameActivity.class));
        // Two rows exist at this point, one for each activity class, and clearAllBadges must
        // remove both.
        badger.clearAllBadges();
        assertEquals(0, launcher.rows());
        launcher.shutdown();
    }

    @Test
    public void reportsNoSupportWhereNoProviderAnswers() {
        // No provider is set up in this test, so nothing answers the badger's queries.
        SamsungBadger badger = SamsungBadger.getInstance(app);
        assertFalse(badger.supportsBadging());
        badger.setCurrentBadgeCount(Wonka.class, 3);
        // Without a provider, the write of 3 leaves nothing to read back, and the read falls back
        // to 0.
        assertEquals(0, badger.getCurrentBadgeCount(Wonka.class));
    }
}
