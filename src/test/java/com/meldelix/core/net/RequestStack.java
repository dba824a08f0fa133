package com.meldelix.core.net;

import java.lang.reflect.Method;

/** Test helper: restarts the request stack the way a new process would find it. */
public final class RequestStack {
  private RequestStack() {
  }

  /**
   * Closes the request database and drops the clients, so that the next init() (or the start)
   * opens it again with the current context.
   */
  public static void stop() throws Exception {
    // DBHelper is a nested enum; its first constant is the instance that holds the database.
    Class<?> helper = Class.forName(ConnectionManager.class.getName() + "$DBHelper");
    Method close = helper.getDeclaredMethod("close");
    close.setAccessible(true);
    // close is private, so it is reached by reflection.
    close.invoke(helper.getEnumConstants()[0]);
    ConnectionManager.INSTANCE.deleteObservers();
    // The long timer keeps any burst from firing until a test asks for one.
    ConnectionManager.INSTANCE.setBurstTimer(120000);
    ConnectionManager.INSTANCE.restartBurstTimer();
  }
}
