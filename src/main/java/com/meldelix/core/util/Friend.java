package com.meldelix.core.util;

/**
 * A user as the zid mapping gives it: the zid and the user id on the social network.
 */
public class Friend {
  /**
   * Both values are fixed at construction and taken unchecked.
   */
  private final String mZid;
  private final String mSnuid;

  public Friend(String zid, String snuid) {
    mZid = zid;
    mSnuid = snuid;
  }

  public String getZid() {
    return mZid;
  }

  public String getSnuid() {
    return mSnuid;
  }
}
