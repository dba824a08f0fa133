// Stand-in for Amazon IAP's purchase updates response (not rebuilt): one page of the receipts the account holds.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
  public enum RequestStatus {
    SUCCESSFUL, FAILED, NOT_SUPPORTED
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final List<Receipt> receipts;
  private final UserData userData;
  private final boolean hasMore;

  public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus,
      List<Receipt> receipts, UserData userData, boolean hasMore) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.receipts = receipts;
    this.userData = userData;
    this.hasMore = hasMore;
  }

  public RequestId getRequestId() {
    return requestId;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public List<Receipt> getReceipts() {
    return receipts;
  }

  public UserData getUserData() {
    return userData;
  }

  public boolean hasMore() {
    return hasMore;
  }
}
