// Stand-in for Amazon IAP's request id (not rebuilt): one per request, answered with its response.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
  private final String id = UUID.randomUUID().toString();

  @Override
  public String toString() {
    return id;
  }
}
