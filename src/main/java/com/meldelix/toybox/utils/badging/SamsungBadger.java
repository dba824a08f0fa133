/*
 * Keeps launcher icon badge counts for this app by reading and writing rows of a badge content
 * provider through the ContentResolver. One lazily created shared instance checks once, at
 * construction, whether the provider answers a query. If it does not, reads return 0 and writes do
 * nothing. Rows are matched by this app's package name and, when an activity class is given, also
 * by that class's name. A positive count updates a row that already holds a count or inserts a new
 * one, while zero goes to clearing, which first zeroes matching rows and then deletes them.
 * Provider errors are caught and dropped, so the only exceptions callers see come from argument
 * checks.
 */
package com.meldelix.toybox.utils.badging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings("PMD")
public class SamsungBadger {

  private static final String TAG = SamsungBadger.class.getSimpleName();

  /**
   * Created under lockObj, but read at the return without the lock.
   */
  private static SamsungBadger INSTANCE = null;
  private static final Object lockObj = new Object();

  /**
   * Set only once in the constructor and never checked again, so the result from the first
   * getInstance call holds for the rest of the process.
   */
  private boolean mBadgingSupported = false;
  private static final String CONTENT_URI_RAW = "content://com.sec.badge/apps";
  private static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_RAW);

  private Context mAppContext;

  private SamsungBadger(Context appContext) {
    if (appContext == null) {
      throw new IllegalArgumentException("You must pass a valid context to use the badger!");
    }

    // Only the application context is kept, so the static instance does not hold on to the
    // caller's context, such as an activity.
    mAppContext = appContext.getApplicationContext();

    // Must come after mAppContext is assigned, because the check queries through it.
    mBadgingSupported = queryBadgeSupport();
  }

  /**
   * Only the first call's context is used. Later arguments are ignored, so a null passed after
   * creation does not throw.
   */
  public static SamsungBadger getInstance(Context appContext) {
    synchronized (lockObj) {
      if (INSTANCE == null) {
        INSTANCE = new SamsungBadger(appContext);
      }
    }

    return INSTANCE;
  }

  public final boolean supportsBadging() {
    return mBadgingSupported;
  }

  /**
   * Returns the first matching row's count, or 0 when badging is unsupported, no row matches, or
   * the query throws. The null check runs even when badging is unsupported.
   */
  public final int getCurrentBadgeCount(Class<?> iconActivityClass) {
    if (iconActivityClass == null) {
      throw new IllegalArgumentException("iconActivityClass must not be null!");
    }

    int currentCount = 0;

    if (mBadgingSupported) {
      Cursor cursor = null;
      try {
        cursor = getCurrentBadgesCursor(iconActivityClass);

        if (cursor != null) {
          if (cursor.moveToFirst()) {
            // Package and class should identify one row. If several match, only the first one's
            // count is used.
            if (cursor.getCount() > 1) {
              Log.w(TAG, "Someone else has been manipulating badge count, and likely " +
                      "incorrectly, there is more than one entry found, returning first value only");
            }

            // The badgecount column is always in the projection requested by
            // getCurrentBadgesCursor.
            currentCount = cursor.getInt(cursor.getColumnIndex(SamsungBadgerColumns.BADGECOUNT));
          }
        }
      } catch (Throwable t) {

      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return currentCount;
  }

  /**
   * Argument checks run only when badging is supported. When it is not, even null or negative
   * input returns quietly.
   */
  public final void setCurrentBadgeCount(Class<?> iconActivityClass, int newCount) {
    if (mBadgingSupported) {
      if (iconActivityClass == null) {
        throw new IllegalArgumentException("iconActivityClass must not be null!");
      }

      if (newCount < 0) {
        throw new IllegalArgumentException("newCount must be greater than zero");
      }

      // Zero is not written as a count. It takes the clearing path, which deletes the row.
      if (newCount == 0) {
        clearBadgeCount(iconActivityClass);
      } else {
        ContentValues cv = new ContentValues();

        cv.put(SamsungBadgerColumns.PACKAGE, mAppContext.getPackageName());
        cv.put(SamsungBadgerColumns.CLASS, iconActivityClass.getName());
        cv.put(SamsungBadgerColumns.BADGECOUNT, newCount);

        try {
          // Picks update or insert. For example, a stored 3 with a new 5 updates the row in place,
          // while no row (read as 0) with a new 5 inserts one.
          if (getCurrentBadgeCount(iconActivityClass) > 0) {
            String appPackage = mAppContext.getPackageName();
            String className = iconActivityClass.getName();

            mAppContext.getContentResolver().update(
                    CONTENT_URI,
                    cv,
                    SamsungBadgerColumns.PACKAGE + " = '" + appPackage + "'" + " AND " + SamsungBadgerColumns.CLASS + " = '" + className + "'", null);
          } else {
            mAppContext.getContentResolver().insert(CONTENT_URI, cv);
          }
        } catch (Throwable t) {

        }
      }
    }
  }

  /**
   * A null class widens the match to every row of this package.
   */
  public final void clearBadgeCount(Class<?> iconActivityClass) {
    if (mBadgingSupported) {
      try {
        // Store a zero count first, so the badge reads as zero even if the delete below removes no row.
        setCountToZero(iconActivityClass);

        StringBuilder where = new StringBuilder();
        where.append(SamsungBadgerColumns.PACKAGE);
        where.append(" = '");
        where.append(mAppContext.getPackageName());
        where.append("'");

        if (iconActivityClass != null) {
          where.append(" AND ");
          where.append(SamsungBadgerColumns.CLASS);
          where.append(" = '");
          where.append(iconActivityClass.getName());
          where.append("'");
        }

        // Deletes rows that match the same package and, if given, class filter used for the
        // zeroing step.
        mAppContext.getContentResolver().delete(CONTENT_URI, where.toString(), null);
      } catch (Throwable t) {

      }
    }
  }

  /**
   * Relies on the null-class path in clearBadgeCount to remove every badge row of this package.
   */
  public final void clearAllBadges() {
    clearBadgeCount(null);
  }

  /**
   * Updates rows only when the query finds at least one match, so it never creates a row.
   */
  private final void setCountToZero(Class<?> iconActivityClass) {
    Cursor cursor = null;
    try {
      cursor = getCurrentBadgesCursor(iconActivityClass);

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          ContentValues cv = new ContentValues();
          cv.put(SamsungBadgerColumns.BADGECOUNT, 0);

          StringBuilder where = new StringBuilder();
          where.append(SamsungBadgerColumns.PACKAGE);
          where.append(" = '");
          where.append(mAppContext.getPackageName());
          where.append("'");

          if (iconActivityClass != null) {
            where.append(" AND ");
            where.append(SamsungBadgerColumns.CLASS);
            where.append(" = '");
            where.append(iconActivityClass.getName());
            where.append("'");
          }

          mAppContext.getContentResolver().update(CONTENT_URI, cv, where.toString(), null);
        }
      }
    } catch (Throwable t) {

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns null when the query throws. The caller owns the cursor and must close it.
   */
  private final Cursor getCurrentBadgesCursor(Class<?> iconActivityClass) {
    Cursor cursor = null;

    try {
      String[] columns = new String[]{SamsungBadgerColumns.PACKAGE, SamsungBadgerColumns.CLASS, SamsungBadgerColumns.BADGECOUNT};

      StringBuilder where = new StringBuilder();
      where.append(SamsungBadgerColumns.PACKAGE);
      where.append(" = '");
      where.append(mAppContext.getPackageName());
      where.append("'");

      if (iconActivityClass != null) {
        where.append(" AND ");
        where.append(SamsungBadgerColumns.CLASS);
        where.append(" = '");
        where.append(iconActivityClass.getName());
        where.append("'");
      }

      // No selection arguments are passed. The package and class values are written directly into
      // the selection text.
      cursor = mAppContext.getContentResolver().query(CONTENT_URI, columns, where.toString(), null, null);
    } catch (Throwable t) {

    }

    return cursor;
  }

  /**
   * Badging counts as supported only if a query with no filter returns a cursor. A null cursor or
   * any throwable means unsupported.
   */
  private final boolean queryBadgeSupport() {
    boolean isBadgingSupported = false;

    Cursor c = null;
    try {
      c = mAppContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
      if (c != null) {
        isBadgingSupported = true;
      }
    } catch (Throwable t) {

    } finally {
      if (c != null) {
        c.close();
      }
    }

    return isBadgingSupported;
  }

  /**
   * Column names of the provider's badge table. Only PACKAGE, CLASS and BADGECOUNT are used by
   * this class.
   */
  private interface SamsungBadgerColumns {

    String ID = "_id";
    String PACKAGE = "package";
    String CLASS = "class";
    String BADGECOUNT = "badgecount";

    String ICON = "icon";
    String EXTRADATA = "extraData";
  }
}
