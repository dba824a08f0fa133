package com.meldelix.core.usersession;

import com.meldelix.core.util.SocialUtil;

/**
 * A Facebook session: kept, restored and encoded like its Google Play sibling, under the
 * Facebook network id. The expiry is in seconds, as FacebookChannel gives it.
 */
public class FacebookUserSession extends GooglePlayUserSession {

    public FacebookUserSession(String zid, String appId, String userId, String accessToken, long accessTokenExpires) {
        super(zid, appId, userId, accessToken, accessTokenExpires);
        // Set after super so it replaces the network id the parent constructor leaves.
        mSnId = SocialUtil.SNID.Facebook;
    }

    FacebookUserSession(String serializedObject) {
        super(serializedObject);
        // Same for a restored session, or it would come back under the parent's id.
        mSnId = SocialUtil.SNID.Facebook;
    }
}
