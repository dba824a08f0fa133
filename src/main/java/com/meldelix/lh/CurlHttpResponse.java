package com.meldelix.lh;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.message.BasicHttpResponse;
import cz.msebera.android.httpclient.message.BasicStatusLine;

// ===============================
// Class: CurlHttpResponse
// * the HttpResponse that NetworkManager.executeWithCurl fills from curl's answer
public class CurlHttpResponse extends BasicHttpResponse
{
	// Status 0 until curl's answer is parsed, so a response without an answer still has a
	// status line.
	public CurlHttpResponse()
	{
		// An empty reason goes with status 0.
		super(new BasicStatusLine(HttpVersion.HTTP_1_1, 0, ""));
	}

	/**
	 * Keeps HTTP/1.1 and replaces only the code and reason, e.g. 200 and "OK".
	 */
	public void setStatusLineParameters(int code, String reason)
	{
		setStatusLine(HttpVersion.HTTP_1_1, code, reason);
	}
}
