package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.core.Session;

/**
 * Economy-wide definitions: the social networks a player can belong to.
 */
public class Economy {

    /**
     * Social network ids. toString gives the numeric SNID the server and the local storage use.
     */
    public static enum Snid {
        /**
         * When two constants share a number, createSnid returns the first one declared.
         */
        FACEBOOK(Session.SOCIAL_NETWORK_ID_FACEBOOK),
        TWITTER(Session.SOCIAL_NETWORK_ID_TWITTER),
        MELDELIX(18),
        GWF(Session.SOCIAL_NETWORK_ID_GWF),
        ANONYMOUS(Session.SOCIAL_NETWORK_ID_ANONYMOUS),
        OMGPOP(Session.SOCIAL_NETWORK_ID_OMGPOP),
        WFN(Session.SOCIAL_NETWORK_ID_WFN),
        KAKAO(Session.SOCIAL_NETWORK_ID_KAKAO),
        CN360(Session.SOCIAL_NETWORK_ID_CN360);

        private final int mValue;

        Snid(int value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return Integer.toString(mValue);
        }
    }

    /**
     * Returns the Snid whose number is the given text, or null for an unknown or non-numeric one.
     */
    public static Snid createSnid(String snid) {
        try {
            // A null, blank or spaced text also throws NumberFormatException and gives null.
            int value = Integer.parseInt(snid);
            for (Snid s : Snid.values()) {
                if (s.mValue == value) {
                    return s;
                }
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return null;
    }
}
