package com.meldelix.lh;

// ===============================
// Interface: CurlResponse
// * receives the result of an async curl request (NetworkManager.curlOnSuccess / curlOnError)
public interface CurlResponse
{
	/**
	 * The body arrives as text, not bytes.
	 */
	void onSuccess(int code, String body);

	void onError(int code, String body);
}
