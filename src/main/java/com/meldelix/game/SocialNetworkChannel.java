/*
 * Contract letting each login channel receive forwarded activity results.
 */
package com.meldelix.game;

import android.content.Intent;

public interface SocialNetworkChannel {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
