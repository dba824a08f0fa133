// Stand-in for Amazon IAP's user data response (not rebuilt): the answer to a user data request.
package com.amazon.device.iap.model;

public final class UserDataResponse {
  public enum RequestStatus {
    /**
     * Amazon also has FAILED, NOT_SUPPORTED.
     */
    SUCCESSFUL
  }

  private final RequestStatus requestStatus;
  private final UserData userData;

  public UserDataResponse(RequestStatus requestStatus, UserData userData) {
    this.requestStatus = requestStatus;
    this.userData = userData;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public UserData getUserData() {
    return userData;
  }
}
