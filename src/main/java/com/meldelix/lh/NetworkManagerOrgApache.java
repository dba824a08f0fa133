package com.meldelix.lh;

import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

// ===============================
// Class: NetworkManagerOrgApache
public class NetworkManagerOrgApache
{
	/**
	 * Always synchronous, using id 0. It shares NetworkManager's native curl calls and differs
	 * from that path only in its response type.
	 */
	public static	HttpResponse	executeWithCurl(HttpUriRequest request) throws ClientProtocolException
	{
		CurlHttpResponseOrgApache curlresponse = null;

		// A null request yields a null response.
		if (request == null) return curlresponse;

		curlresponse = new CurlHttpResponseOrgApache();
		try {
			// get method
			String method = request.getMethod();
			
			// get headers from request
			HashMap<String, String> hashmapheaders = new HashMap<String, String>();
			Header[] headers = request.getAllHeaders();
			for(Header header : headers)
			{
				String headerKey = header.getName();
				String headerValue = header.getValue();
				hashmapheaders.put(headerKey, headerValue);
			}
			
			// The URI goes to native code in ASCII form.
			String Uri = request.getURI().toASCIIString();
			String body = "";
			// read body if request allows since there is no imput stream we assume base
			// class HttpEntityEnclosingRequestBase, example case is HttpPost
			if (request instanceof HttpEntityEnclosingRequestBase) {
				
				HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
				// A body that cannot be read is sent as an empty string.
				try {
					InputStream inputStream = entity.getContent();
					body = NetworkManager.inputStreamToString(inputStream, "UTF-8");
				} catch (Exception ex) {}
			}

			// convert hashmap into string array with alternating key values
			String[] headerarray = NetworkManager.HashMapToStringArray(hashmapheaders);
			
			// submit and get answer
			long curlResponseId = NetworkManager.nativeHttpCurlRequest(0, false, Uri, method, body, headerarray);
			// The answer has the form "stage:code", for example "Success:200" gives status 200 and
			// an empty reason. Any other stage keeps the whole answer as the reason text.
			String answer = NetworkManager.nativeHttpCurlAnswer(curlResponseId);
			byte[] responsebytes = NetworkManager.nativeHttpCurlResponse(curlResponseId);
			
			// inject HTTP response code so we get translated
			String[] stageParams = answer.split(":",2);	
			// A malformed answer throws here, and the catch below reports it to the caller as a
			// ClientProtocolException.
			int statusCode = Integer.parseInt(stageParams[1]);
			curlresponse.setStatusLineParameters(statusCode, 
					(stageParams[0].equals("Success")) ? "" : answer); 
			
			if (responsebytes == null) responsebytes = new byte[0];

			// inject result into response 
			InputStream is = new ByteArrayInputStream(responsebytes);
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(is);
			curlresponse.setEntity(entity);
		}
		catch (Exception e)
		{
			// Failures are logged and then passed on to the caller as a ClientProtocolException.
			Log.d("NetworkManagerOrgApache", "NetworkManager:ExecutewithCurl exception:"+e.toString());
			throw new ClientProtocolException(e.toString(), e);
		}
		
		return curlresponse;
	}
	
}// =================================
