/*
 * Gates Crashlytics breadcrumb logging and user identification behind a static flag that
 * initialize sets once ConfigManager.appConfig exists; until then both calls do nothing.
 */
package com.meldelix.lh;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.meldelix.game.ConfigManager;

public class CrittercismManager
{
	public static boolean enabled = false;

	public static void initialize( Context context )
	{
		// Once set, the flag stays on, and a later call made while the config is null does not
		// clear it.
		if ( ConfigManager.appConfig != null )
		{
			enabled = true;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Interface

	public static void leaveBreadcrumb( String breadcrumb )
	{
		if ( enabled )
		{
			Crashlytics.log( breadcrumb );
			Log.d("CrashlyticsManager", "Left breadcrumb: " + breadcrumb);
		}
	}

	public static void setUserName( String userName )
	{
		if ( enabled )
		{
			Crashlytics.setUserIdentifier(userName);
			Log.d("CrashlyticsManager", "Set user name: " +userName);
		}
	}
}
