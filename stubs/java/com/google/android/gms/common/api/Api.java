// Stand-in for Google Play services' API handle (not rebuilt): names one API a client uses.
package com.google.android.gms.common.api;

public final class Api {
  private final String name;

  public Api(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
