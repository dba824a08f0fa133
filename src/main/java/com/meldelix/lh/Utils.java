package com.meldelix.lh;

import android.view.View;

public class Utils
{
	/**
	 * Hides or shows the system bars around the given view (immersive sticky mode).
	 */
	public static void setFullscreenView(boolean fullscreen, View view)
	{
		if (view == null) return;
		if (fullscreen) {
			// Sticky immersive mode: a swipe shows the bars for a moment, then they hide again.
			// The LAYOUT flags keep the view from resizing while they come and go.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			// VISIBLE is 0, so this clears every flag set above.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
}
