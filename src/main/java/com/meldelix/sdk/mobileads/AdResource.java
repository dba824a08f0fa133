/*
 * Names the Android resources the SDK loads at run time, grouped by resource type, and resolves
 * each name to its numeric id through the app's Resources. Each AdResourceId pairs a resource name
 * with its type string and caches the id it looks up. The color and string groups hold literal
 * values instead of lookups.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

interface AdResource {

    /**
     * Only the nested interfaces below create instances, since the constructor is private.
     */
    public class AdResourceId {
        private static final String LOG_TAG = "AdResourceId";
        private final String mName;
        private final String mDefType;
        /**
         * Zero means not resolved yet; getIdentifier also returns 0 when no resource matches.
         */
        private int mId = 0;

        private AdResourceId(String name, String defType) {
            this.mName = name;
            this.mDefType = defType;
        }

        public int id(Context ctx) {
            // The id is looked up once and then cached. A resource that is not found keeps 0, so
            // it is searched for and logged again on every call.
            if(mId == 0) {
                // The lookup uses the package name of the first Context passed, and later calls
                // reuse the cached result whatever Context they pass.
                mId = ctx.getResources().getIdentifier(mName, mDefType, ctx.getPackageName());
            }

            if(mId == 0) {
                AdLog.d(LOG_TAG, "Unable to find resource: " + mDefType + "/" + mName);
            }

            return mId;
        }
    }

    public interface raw {
        /**
         * Each group's type string is the defType passed to getIdentifier, so the name must exist
         * under that resource type in the app package.
         */
        static final String RAW = "raw";
        public static final AdResourceId default_settings = new AdResourceId("default_settings", RAW);
        public static final AdResourceId w2e_congrats = new AdResourceId("w2e_congrats", RAW);
        public static final AdResourceId w2e_congrats_default = new AdResourceId("w2e_congrats_default", RAW);
        public static final AdResourceId format = new AdResourceId("format", RAW);
        public static final AdResourceId zmraid = new AdResourceId("zmraid", RAW);
        public static final AdResourceId mraid_ext = new AdResourceId("mraid_ext", RAW);
        public static final AdResourceId mraid_internal = new AdResourceId("mraid_internal", RAW);
    }

    public interface layout {
        static final String LAYOUT = "layout";
        public static final AdResourceId power_bar = new AdResourceId("power_bar", LAYOUT);
        public static final AdResourceId timer = new AdResourceId("timer", LAYOUT);
        public static final AdResourceId redirect = new AdResourceId("redirect", LAYOUT);
    }

    public interface id {
        static final String ID = "id";
        public static final AdResourceId powerBar = new AdResourceId("powerBar", ID);
        public static final AdResourceId timerAnimationLayout = new AdResourceId("timerAnimationLayout", ID);
        public static final AdResourceId timerAnimationView = new AdResourceId("timerAnimationView", ID);
        public static final AdResourceId timerLabel = new AdResourceId("timerLabel", ID);
        public static final AdResourceId timerLabelLayout = new AdResourceId("timerLabelLayout", ID);
        public static final AdResourceId redirectButton = new AdResourceId("redirectButton", ID);

    }

    public interface anim {
        static final String ANIM = "anim";
        public static final AdResourceId timer_rotate = new AdResourceId("timer_rotate", ANIM);
        public static final AdResourceId fade_in = new AdResourceId("fade_in", ANIM);
        public static final AdResourceId fade_out = new AdResourceId("fade_out", ANIM);
    }

    public interface drawable {
        static final String DRAWABLE = "drawable";
        public static final AdResourceId btn_close_on = new AdResourceId("btn_close_on", DRAWABLE);
        public static final AdResourceId btn_close_off = new AdResourceId("btn_close_off", DRAWABLE);
        public static final AdResourceId timer_circle = new AdResourceId("timer_circle", DRAWABLE);
    }

    public interface color {
      /**
       * An ARGB literal with full alpha, not a resource lookup.
       */
      static final int navy_blue = 0xff264681;
    }

    public interface string {
      /**
       * Fixed English texts held as constants rather than looked up as resources.
       */
      static final String default_w2e_confirm_dismiss_message = "Are you sure you want to exit? You won't get the reward.";
      static final String default_w2e_confirm_dismiss_stop_button = "Yes";
      static final String default_w2e_confirm_dismiss_resume_button = "No";
      static final String interstitial_loading_message = "Loading...";
      static final String default_click_through_message = "Visit Site";
    }

}
