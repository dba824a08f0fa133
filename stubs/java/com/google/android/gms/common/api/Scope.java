// Stand-in for Google Play services' OAuth scope (not rebuilt).
package com.google.android.gms.common.api;

public final class Scope {
}
