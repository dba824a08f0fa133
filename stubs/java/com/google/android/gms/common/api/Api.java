// Stand-in for Google Play services' API handle (not rebuilt): one API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
}
