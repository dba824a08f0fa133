/*
 * Connects Java HTTP handling with native code in both directions. executeWithCurl reduces an
 * HttpUriRequest to a method, an ASCII URI, a UTF-8 body and a flat header array, then hands them
 * to native curl. In synchronous mode it wraps the answer and bytes in a response object. In
 * asynchronous mode it stores the callback in a static map under a new id, and curlOnSuccess or
 * curlOnError later look it up and remove it. submit goes the other way: it runs a native-issued
 * request through the ConnectionManager singleton, which initialize sets up, on a fresh thread,
 * and onHttpResponse returns the body bytes through nativeOnHttpRequestComplete.
 */
package com.meldelix.lh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpClientRequest;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// ===============================
// Class: NetworkManager
public class NetworkManager
{
	// ***************
	// DECLARATIONS
	private static final String LOG_TAG = "NetworkManager";
	/**
	 * Chunk size for both read loops: chars in inputStreamToString and bytes in onHttpResponse,
	 * where it is also the starting capacity of the growable output buffer.
	 */
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Pending asynchronous callbacks keyed by request id; executeWithCurl adds an entry, and
	 * curlOnSuccess or curlOnError remove it.
	 */
	protected static HashMap<Long, CurlResponse> s_curlResponses = new HashMap<Long, CurlResponse>();
	/**
	 * Last id handed out; it is incremented before use, so the first asynchronous id is 1, while
	 * synchronous calls pass 0.
	 */
	protected static long s_curlResponseId = 0;
	    

	// ---------------------------------------------------------------------------------
	// sendAndroidProxySettingsToCurl
	// * send proxy settings to curl
	public static 	void 		sendAndroidProxySettingsToCurl(Context context)	
	{
		String[] proxy = getUserProxy(context); // proxyHost, proxyPort, proxyExclusionList
		if (proxy != null && proxy.length >= 2) {
			// For example, host "proxyhost" and port "3128" become "proxyhost:3128"; the exclusion
			// list in the third slot is not forwarded.
			String proxydUrlPort = proxy[0] + ":" + proxy[1];
			nativeSetProxyInfo(proxydUrlPort);
		}
	}
	
	
	// ---------------------------------------------------------------------------------
	// executeWithCurl
	// * uses curl library instead of android networking
	// 
	public static 	HttpResponse	executeWithCurl(HttpUriRequest request) throws ClientProtocolException
	{
		// Passing no callback selects the blocking path.
		return executeWithCurl(request, null);		
	}
	/**
	 * With a null callback this blocks and returns the filled response; otherwise it returns null
	 * and the result arrives later through the registered CurlResponse.
	 */
	public static	HttpResponse	executeWithCurl(HttpUriRequest request, CurlResponse asyncCurlResponse) 
			throws ClientProtocolException
	{
		CurlHttpResponse curlresponse = null;

		// A null request yields null rather than an exception.
		if (request == null) return curlresponse;

		curlresponse = new CurlHttpResponse();
		try {
			// get method
			String method = request.getMethod();
			
			// get headers from request
			HashMap<String, String> hashmapheaders = new HashMap<String, String>();
			Header[] headers = request.getAllHeaders();
			// Repeated header names collapse into one map entry, and put keeps the last value
			// seen.
			for(Header header : headers)
			{
				String headerKey = header.getName();
				String headerValue = header.getValue();
				hashmapheaders.put(headerKey, headerValue);
			}
			
			// The ASCII form percent-encodes any non-ASCII characters before the URI reaches
			// native code.
			String Uri = request.getURI().toASCIIString();
			String body = "";
			// read body if request allows since there is no imput stream we assume base
			// class HttpEntityEnclosingRequestBase, example case is HttpPost
			if (request instanceof HttpEntityEnclosingRequestBase) {
				
				HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
				// Any read failure, including a null entity, is swallowed and the request goes out
				// with an empty body.
				try {
					InputStream inputStream = entity.getContent();
					body = inputStreamToString(inputStream, "UTF-8");
				} catch (Exception ex) {}
			}

			// convert hashmap into string array with alternating key values
			String[] headerarray = HashMapToStringArray(hashmapheaders);
			
			// submit and get answer
			if (asyncCurlResponse != null) {
				// The callback is registered before the native call, so a reply that arrives
				// quickly can still find it by id.
				s_curlResponseId++;
				s_curlResponses.put(new Long(s_curlResponseId), asyncCurlResponse);
				nativeHttpCurlRequest(s_curlResponseId, true, Uri, method, body, headerarray);
				// the answer is delivered later through curlOnSuccess / curlOnError
				curlresponse = null;
			} else {
				// Id 0 with async false; the id returned by native code is what fetches the answer
				// text and the body bytes.
				long curlResponseId = nativeHttpCurlRequest(0, false, Uri, method, body, headerarray);
				String answer = nativeHttpCurlAnswer(curlResponseId);
				byte[] responsebytes = nativeHttpCurlResponse(curlResponseId);
				
				// inject HTTP response code so we get translated
				String[] stageParams = answer.split(":",2);	
				// The answer has the form "stage:code", for example "Success:200" gives status 200
				// and an empty reason. Any other stage keeps the whole answer as the reason. A
				// missing colon or a non-numeric code throws, and the catch below then reports it
				// to the caller as a ClientProtocolException.
				int statusCode = Integer.parseInt(stageParams[1]);
				curlresponse.setStatusLineParameters(statusCode, 
						(stageParams[0].equals("Success")) ? "" : answer); 
				
				// A null body becomes an empty stream, so callers can still read the entity.
				if (responsebytes == null) responsebytes = new byte[0];

				// inject result into response 
				InputStream is = new ByteArrayInputStream(responsebytes);
				BasicHttpEntity entity = new BasicHttpEntity();
				entity.setContent(is);
				curlresponse.setEntity(entity);
			}
		}
		catch (Exception e)
		{
			// Every failure is logged and then passed on to the caller as a
			// ClientProtocolException.
			Log.d(LOG_TAG, "NetworkManager:ExecutewithCurl exception:"+e.toString());
			// The original exception is kept as the cause.
			throw new ClientProtocolException(e.toString(), e);
		}
		
		return curlresponse;
	}
	
	
	// ---------------------------------------------------------------------------------
	// getUserProxy
	public static String[] getUserProxy(Context context) {
	    Method method = null;

	    try {
	        // Reflective lookup; when the method is absent, the proxy comes from the http.* system
	        // properties instead.
	        method = ConnectivityManager.class.getMethod("getProxy");
	    } catch(NoSuchMethodException x) {
	        // no getProxy available, fall back to the system properties
	        String[] proxy = new String[3];
	        // All three properties must be set; host and port alone still give null.
	        if ((System.getProperty("http.proxyHost") != null) &&
	        	(System.getProperty("http.proxyPort") != null) && 
	        	(System.getProperty("http.nonProxyHosts") != null)){
	        	
	        	proxy[0] = System.getProperty("http.proxyHost");
	        	proxy[1] = System.getProperty("http.proxyPort");
	        	proxy[2] = System.getProperty("http.nonProxyHosts");
	        	return proxy;
	        } else {
	        	return null;
	        }
	    } catch(Exception x) {
	        return null;
	    }

	    try {
	        ConnectivityManager cnnm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        // getProxy returns the current proxy object, and null means no proxy is configured.
	        Object obj = method.invoke(cnnm);
	        if (obj == null)
	            return null;
	        return getUserProxy(obj);
	    } catch(Exception x) {
	        return null;
	    }
	}
	/**
	 * Reads host, port and exclusion list reflectively from the ProxyProperties object, and gives
	 * null when the host is null.
	 */
	private static String[] getUserProxy(Object obj) throws Exception {
	    // |obj| = android.net.ProxyProperties
	    String[] proxy = new String[3];
	    Class opp = Class.forName("android.net.ProxyProperties");
	    Method m = opp.getMethod("getHost");
	    proxy[0] = (String)m.invoke(obj);
	    m = opp.getMethod("getPort");
	    // The boxed port becomes text, for example 8080 gives "8080".
	    proxy[1] = String.valueOf((Integer)m.invoke(obj));
	    m = opp.getMethod("getExclusionList");
	    proxy[2] = (String)m.invoke(obj);
	    if (proxy[0] == null) {
	        proxy = null;
	    }
	    return proxy;
	}

	
	// ---------------------------------------------------------------------------------------
	// inputStreamToString
	// * reads input stream and returns string
	public static String inputStreamToString(InputStream stream, String encoding)
			throws IOException
    {
		final StringBuilder outputBuilder = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(stream, encoding);
		char[] buffer = new char[BUFFER_SIZE];
		int n;
		// Appends up to BUFFER_SIZE chars per read until the reader reports end of stream with -1.
		while ((n = reader.read(buffer)) != -1) {
			outputBuilder.append(buffer, 0, n);
		}
	    return outputBuilder.toString();
	}
	
	  
	// ---------------------------------------------------------------------------------------
	// HashMapToStringArray
	protected static String[] HashMapToStringArray(HashMap<String, String> hashmapheaders)
	{
	  String[] headerarray; 
	  // Two slots per entry: each key at an even index, with its value right after it, e.g.
	  // {Accept=text} gives ["Accept","text"]; pair order follows HashMap iteration, not
	  // insertion.
	  headerarray = new String[2*hashmapheaders.size()];
	  int index = 0;
		Set set = hashmapheaders.entrySet();
		Iterator i = set.iterator();
		while(i.hasNext())
		{
			Map.Entry mapentry = (Map.Entry)i.next();
			headerarray[index++] = mapentry.getKey().toString();
			headerarray[index++] = mapentry.getValue().toString();
		}
		return headerarray;
	}
	  
	
	// -----------------------------------------
	// initialize
	public static void initialize(Context context)
	{
		// Sets up the singleton that submit later uses to run requests.
		ConnectionManager.INSTANCE.init(context);
	}

	private static native void 		nativeSetProxyInfo(String proxyUrlPort);

	public static native void 		nativeSetUseCurl(boolean use, boolean useget, boolean usepost);
	
	/**
	 * Issues the curl request; in synchronous mode the returned id keys the answer and body
	 * lookups below.
	 */
	public static native long 		nativeHttpCurlRequest(long curlResponseId, boolean async,
			String Uri, String method, String requestContent, String[] headerarray);
	
	public static native String 	nativeHttpCurlAnswer(long curlId);
	
	public static native byte[]		nativeHttpCurlResponse(long curlId);
	
	/**
	 * intid is the id stored in s_curlResponses, while curlId names the native result. The body is
	 * decoded with the platform default charset, and the entry is removed even when no callback
	 * was found.
	 */
	public static void curlOnSuccess(long intid, long returnCode, long curlId) {
		Long id = new Long(intid);
		byte[] responsebytes = nativeHttpCurlResponse(curlId);
		if (responsebytes == null) responsebytes = new byte[0];
		CurlResponse curlResponse = s_curlResponses.get(id);
		if (curlResponse != null) {
			curlResponse.onSuccess((int)returnCode, new String(responsebytes));
		}
		s_curlResponses.remove(id);
	}
	
	/**
	 * Same flow as curlOnSuccess, but it reports through onError with the native return code.
	 */
	public static void curlOnError(long intid, long returnCode, long curlId) {
		Long id = new Long(intid);
		byte[] responsebytes = nativeHttpCurlResponse(curlId);
		if (responsebytes == null) responsebytes = new byte[0];
		CurlResponse curlResponse = s_curlResponses.get(id);
		if (curlResponse != null) {
			curlResponse.onError((int)returnCode, new String(responsebytes));
		}
		s_curlResponses.remove(id);		
	}
	
	/**
	 * Logs only the URL, the method and the header names; header values and the body are not
	 * written.
	 */
	private static void logHttpRequest(String url, String method,
			HashMap<String, String> headers, String body){
		Log.d(LOG_TAG, "HTTP Request Issued: " + url + " Method: " + method);
		for (Map.Entry<String, String> h : headers.entrySet()){
			String k = h.getKey();
			Log.d(LOG_TAG, "Header: " + k);
		}
	}
			
	/**
	 * Reads the whole entity into a byte array and passes it to native code with the response
	 * code; a null entity sends an empty array.
	 */
	public static void onHttpResponse(long id, HttpEntity response, int responseCode, boolean succeeded){
		// The buffer we're going to use to read.
		byte buffer[] = new byte[BUFFER_SIZE];

		// The output bytes of this response; they will be passed to the native implementation.
		byte[] outputBytes;
		try {
			if (response != null){
				BufferedInputStream inputStream = new BufferedInputStream(response.getContent());			
				if (response.getContentLength() > 0){
					// The content length is available, so we will allocate a buffer of the appropriate
					// size to read in.				
					ByteBuffer outputBuffer = ByteBuffer.allocate((int) response.getContentLength());
					int amountRead;				
					// The loop stops when read returns -1 at end of stream, and also on 0.
					while ((amountRead = inputStream.read(buffer)) > 0){
						outputBuffer.put(buffer, 0, amountRead);					
					}
					
					outputBytes = outputBuffer.array();
				} else {
					// The content length isn't available, so we don't know how long it is. In this case,
					// we'll use a ByteArrayOutputStream.			
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream(BUFFER_SIZE);
					int amountRead;				
					while ((amountRead = inputStream.read(buffer)) > 0){
						outputStream.write(buffer, 0, amountRead);					
					}
					
					outputBytes = outputStream.toByteArray();
				}
				inputStream.close();
				
				nativeOnHttpRequestComplete(id, responseCode, outputBytes);
				// Returning here keeps the null-entity call below from running as well.
				return;								
			} else {
				nativeOnHttpRequestComplete(id, responseCode, new byte[0]);				
			}
		} catch (Exception e){	
			Log.e(LOG_TAG, "HTTP response handling exception: " + e.toString());
			// Any failure while reading is reported as code 600 with an empty body.
			nativeOnHttpRequestComplete(id, 600, new byte[0]);	
		}	
	}
	
	public static void submit(final long id, final String url, final String method,
			final HashMap<String, String> headers, final String body){
		logHttpRequest(url, method, headers, body);
		
		// Each request gets its own thread, so submit returns at once and the result reaches
		// native code from that thread.
		new Thread(
			new Runnable(){
				@Override
				public void run() {
					ResponseListener<HttpEntity> l = new ResponseListener<HttpEntity>() {
						@Override
						public void onSuccess(int responseCode, Header[] headers, HttpEntity entity) {
							onHttpResponse(id, entity, responseCode, true);
						}
						
						@Override
						public void onError(int responseCode, String errorMessage, HttpEntity entity) {
							onHttpResponse(id, entity, responseCode, false);							
						}					
					};
					
					// The method string must match a Type constant name exactly, for example
					// "GET", or valueOf throws inside the thread.
					BaseRequest.Type requestType = BaseRequest.Type.valueOf(method);
					// An empty body is sent as null; a non-empty one is encoded with the platform
					// default charset.
					HttpClientRequest request = new HttpClientRequest(url, requestType, headers, body.isEmpty() ? null : body.getBytes(), l);
					ConnectionManager.INSTANCE.executeRequest(request, null);
				}	
			}
		).start();
	}
	
	/**
	 * The id is the one native code passed to submit, so it can match the reply to its request.
	 */
	private static native void nativeOnHttpRequestComplete(long id, int errorCode, byte content[]);
}
// =================================
