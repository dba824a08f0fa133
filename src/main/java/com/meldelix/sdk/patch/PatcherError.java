package com.meldelix.sdk.patch;

/**
 * An error reported to the {@link PatcherListener}: a code and a message.
 */
public class PatcherError {
  /**
   * The kind of failure. The message carries the details.
   */
  public enum CODE {
    ERROR_NOT_A_TOC_FILE,
    ERROR_TOC_DOWNLOAD_FAILED,
    PROCESSING_ERROR
  }

  private final CODE mErrorCode;
  private final String mMessage;

  public PatcherError(CODE aErrorCode, String aMessage) {
    mErrorCode = aErrorCode;
    mMessage = aMessage;
  }

  public CODE getErrorCode() {
    return mErrorCode;
  }

  public String getMessage() {
    return mMessage;
  }
}
