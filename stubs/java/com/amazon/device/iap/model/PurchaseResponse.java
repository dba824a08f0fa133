// Stand-in for Amazon IAP's purchase response (not rebuilt): the outcome of one purchase.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
  public enum RequestStatus {
    /**
     * Amazon also defines ALREADY_PURCHASED.
     */
    SUCCESSFUL, FAILED, INVALID_SKU, NOT_SUPPORTED
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final Receipt receipt;
  private final UserData userData;

  public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt,
      UserData userData) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.receipt = receipt;
    this.userData = userData;
  }

  public RequestId getRequestId() {
    return requestId;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public Receipt getReceipt() {
    return receipt;
  }

  public UserData getUserData() {
    return userData;
  }
}
