/*
 * Checks that ClientIdUtil.getClientId returns the client_id string resource until an id is set.
 * Once set, the id is returned instead and is also written under uuid in the backup preferences
 * file.
 */
package com.meldelix.core.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meldelix.wonka.Wonka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientIdUtilTest {

  @Test
  public void fallsBackToTheResourceThenKeepsWhatIsSet() {
    Context context = Robolectric.buildActivity(Wonka.class).setup().get();

    assertEquals(context.getString(com.meldelix.slots.mobile.R.string.client_id),
        ClientIdUtil.getClientId(context));

    ClientIdUtil.setClientId(context, "77");
    assertEquals("77", ClientIdUtil.getClientId(context));
    assertEquals("77", context.getSharedPreferences(ClientIdUtil.BACKUP_PERFERENCES_FILE_NAME,
        Context.MODE_PRIVATE).getString("uuid", null));
  }
}
