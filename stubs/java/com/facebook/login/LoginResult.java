// Stand-in for the Facebook SDK's login result (not rebuilt).
package com.facebook.login;

/**
 * Unlike the SDK's, carries no access token.
 */
public final class LoginResult {
}
