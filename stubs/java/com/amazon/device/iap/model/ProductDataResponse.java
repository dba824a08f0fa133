// Stand-in for Amazon IAP's product data response (not rebuilt): the products found for a request and the SKUs that are not.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
  public enum RequestStatus {
    SUCCESSFUL, FAILED, NOT_SUPPORTED
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final Map<String, Product> productData;
  private final Set<String> unavailableSkus;

  public ProductDataResponse(RequestId requestId, RequestStatus requestStatus,
      Map<String, Product> productData, Set<String> unavailableSkus) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.productData = productData;
    this.unavailableSkus = unavailableSkus;
  }

  public RequestId getRequestId() {
    return requestId;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public Map<String, Product> getProductData() {
    return productData;
  }

  public Set<String> getUnavailableSkus() {
    return unavailableSkus;
  }
}
