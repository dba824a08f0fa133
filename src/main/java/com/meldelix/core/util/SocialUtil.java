package com.meldelix.core.util;

/**
 * Social network ids and the listener of social requests.
 */
public class SocialUtil {

  /**
   * A social network. toString() gives its numeric network id, which is what preferences keys,
   * DAPI tokens and JSON carry; getSNID maps it back.
   */
  public enum SNID {
    Facebook(1),
    Meldelix(18),
    Anonymous(24),
    // Not given anywhere in the tree; an id of its own.
    GooglePlay(1001);

    private final int mId;

    SNID(int id) {
      mId = id;
    }

    @Override
    public String toString() {
      return String.valueOf(mId);
    }

    /** The network with this numeric id, or null. */
    public static SNID getSNID(String id) {
      for (SNID snid : values()) {
        if (snid.toString().equals(id)) {
          return snid;
        }
      }
      return null;
    }
  }

  /**
   * Callers get either onRequestComplete or onError for a request.
   */
  public interface SocialResponseListener<T> {
    void onRequestComplete(T result);

    void onError(int errorCode, String errorMessage);
  }
}
