package com.meldelix.payments.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AmazonIapAdapter
 * 
 * This class provides a simple adapter to connect to Amazon's IAP (In App Purchasing)
 * service.  It uses the Amazon IAP SDK and provides methods to fetch product data,
 * purchase items, and to get a list of currently purchased items.
 * 
 * Results are passed to the native code through two JNI calls:
 * purchaseCallback and fetchProductsCallback.  Each call carries the
 * bridgeId the adapter was created with.
 */
public class AmazonIapAdapter {
	
	private static final String LOG_TAG = "AmazonIapAdapter";
	private static Context context; 
	private int bridgeId; 
	private PurchasingListener purchasingListener;

	/**
	 * Both callbacks are static natives, so bridgeId is the only thing that tells the native side
	 * which adapter a result belongs to.
	 */
	private static native void purchaseCallback(int bridgeId, String jsonDataString);
	private static native void fetchProductsCallback(int bridgeId, String jsonDataString);

	/**
	 * This allows the bridge application to provide the adapter with
	 * the context.  This method must be called before an adapter is
	 * created, otherwise Amazon IAP is not set up.
	 * 
	 * @param ctx
	 */
	public static void setContext(Context ctx) { context = ctx;}


	/**
	 * AmazonIapAdapter
	 * 
	 * Registers the purchasing listener with Amazon.  The bridgeId is
	 * passed back with every callback to the native code.
	 * 
	 * @param bridgeId
	 */
	public AmazonIapAdapter(int bridgeId) 
	{
		this.bridgeId = bridgeId;

		// Without a context no listener is registered. Requests made later through this adapter
		// then get no callbacks from this class.
		if (context == null)
		{
			Log.e(LOG_TAG, "Context was never set - Amazon IAP will not work.");
		}
		else
		{
	        Log.d(LOG_TAG, "Amazon SDK version: 2.0.61.0");
	        Log.d(LOG_TAG, "Amazon Sandbox Mode: " + PurchasingService.IS_SANDBOX_MODE);
	        
			// The listener keeps its own copy of bridgeId. Every constructor call registers a new
			// listener, so responses are routed through whichever listener was registered last.
			purchasingListener = new PurchasingListener(bridgeId);
			PurchasingService.registerListener(AmazonIapAdapter.context, purchasingListener);			
		}
	}



	/**
	 * Fetch the product data from Amazon.  Results are returned
	 * to the native code via the JNI call fetchProductsCallback.
	 * @param jsonString
	 */
	public void fetchProducts(String jsonString) 
	{
		try 
		{
			Log.d(LOG_TAG, "getProductData " + jsonString);
			
			JSONObject json = new JSONObject( jsonString );
			HashSet<String> productIdsSet =  new HashSet<String>();
			
			// A missing "products" key, or a non-string element, throws JSONException. In that
			// case the native side gets a status=false callback immediately instead of a product
			// response.
			JSONArray productIds = json.getJSONArray("products");
			for ( int idx = 0; idx < productIds.length(); idx++ )
			{
				productIdsSet.add( productIds.getString(idx) );	
			}
			
			// Results arrive asynchronously in PurchasingListener.onProductDataResponse, not here.
			// Duplicate ids in the input collapse into one entry in the set.
			PurchasingService.getProductData(productIdsSet);			
		} 
		catch (JSONException e) 
		{
			Map<String, Object> data = new HashMap<String, Object>();
			
			data.put("status", false);
			data.put("errorMessage", "A JSONException occurred while fetching products.");
			
			// Parse errors are reported on the same channel as product results, using status=false
			// and an errorMessage.
			AmazonIapAdapter.fetchProductsCallback(this.bridgeId, new JSONObject(data).toString());
		}
	}

	/**
	 * This starts the process of purchasing a product with Amazon.  The results
	 * are returned to the native app via the JNI call purchaseCallback.
	 * 
	 * @param skuName - product identifier - from Fetch Products
	 */
	public void purchase(String skuName) 
	{
		Log.d(LOG_TAG, "purchase " + skuName);
		PurchasingService.purchase( skuName );
	}

	/**
	 * Requests the purchase updates from Amazon.
	 * 
	 * Results are returned to the native app via the purchaseCallback in 
	 * the onPurchaseUpdatesResponse.
	 */
	public void getPurchases()
	{
		Log.d(LOG_TAG, "getPurchases");
		// Passing false asks only for changes since the last call, not the full purchase history.
		// An empty receipts list in the response leads to no callback at all.
		PurchasingService.getPurchaseUpdates(false);
	}

	
	/**
	 * Notify Amazon that the item is fulfilled.
	 * 
	 * @param receiptId - receiptId of the item to consume.
	 */
	public void consume(String receiptId) 
	{
		// Calling this more than once for the same receiptId is left to the store to handle. A
		// receipt that is never fulfilled may be returned again by later getPurchases calls.
		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
	}

	
	
	/**
	 * 
	 * ================================================================================
	 * PurchasingListener class
	 * ================================================================================
	 * 
	 * This is the class that is used to communicate with Amazon's IAP service.  
	 * 
	 * The constructor is required to pass in the bridgeId so that the registered
	 * calls can pass it back to the native code.
	 * 
	 *  When registered, the onProductDataResponse, purchaseUpdatesResponse, 
	 *  purchaseResponse and onUserDataResponse are all called when an Amazon operation
	 *  is complete.
	 */
 	public class PurchasingListener implements com.amazon.device.iap.PurchasingListener     
 	{ 
 		private int bridgeId;
 	    
 	    public PurchasingListener(int bridgeId) 
 	    {
 	    	this.bridgeId = bridgeId;
 	    }

 	    // Called when user data is retrieved by the SDK; only logs it.
 	    @Override
 	    public void onUserDataResponse(UserDataResponse response) 
 	    {
 	        // Only the SUCCESSFUL case is handled. Other statuses are dropped silently and nothing
 	        // is sent to the native code.
 	        switch (response.getRequestStatus()) 
 	        {
 	        case SUCCESSFUL: 
 	            final String userId = response.getUserData().getUserId(); 
 	            final String marketplace = response.getUserData().getMarketplace(); 
 	 
 	            Log.i(AmazonIapAdapter.LOG_TAG, "UserDataResponse with userId=" + userId + " marketplace="    + marketplace); 
 	        } 
 	    } 
 	    
	    @Override
	    public void onProductDataResponse(ProductDataResponse response) 
 	    {
	    	// Any status other than SUCCESSFUL, FAILED or NOT_SUPPORTED produces no callback, so
	    	// the native side must not wait on one.
	    	switch (response.getRequestStatus()) 
	    	{
	    	case SUCCESSFUL:
	    	
		        // Unavailable SKUs are only logged. They are left out of the "products" array, so
		        // the native side sees fewer items than it requested.
		        Set<String> unavailableSkus = response.getUnavailableSkus(); 
		        for (String sku : unavailableSkus) 
		        {
		        	Log.v(LOG_TAG, "Unavailable SKU:" + sku);
		        }
		        
		    	try 
		    	{
		    		JSONArray jsonProductsArray = new JSONArray();		    		
		        	Map<String, Product> products = response.getProductData();

		        	// The order of products in the array follows map iteration order, not the
		        	// order of the requested ids.
		        	for (String key : products.keySet()) 
		        	{
	        			Product product = products.get(key);

	        			JSONObject jsonProduct = new JSONObject();
		        		jsonProduct.put("name", product.getTitle());
		        		jsonProduct.put("description", product.getDescription());		        		
		        		jsonProduct.put("price", product.getPrice());
		        		jsonProduct.put("product_identifier", product.getSku());
		        		jsonProduct.put("sm_icon_url", product.getSmallIconUrl());
		        		// The product type is stored as the enum object itself. Its JSON form
		        		// therefore depends on how org.json serializes that object.
		        		jsonProduct.put("product_type", product.getProductType());
		        		
		        		jsonProductsArray.put(jsonProduct);
		        	}
		        	
					JSONObject results = new JSONObject();
					// A successful response always sends status=true, even when the products array
					// is empty.
					results.put("status", true);
					results.put("products", jsonProductsArray);
					
					AmazonIapAdapter.fetchProductsCallback(this.bridgeId, results.toString());
			        
		    	} 
		    	catch (JSONException e) 
		    	{
		    		Map<String, Object> data = new HashMap<String, Object>();
		    	
		    		data.put("status", false);
		    		data.put("errorMessage", "A JSONException occurred in onProductDataResponse");
		    			    		
		    		AmazonIapAdapter.fetchProductsCallback(this.bridgeId, new JSONObject(data).toString());
		    	}
		    	
	    		break;
	    	
	    	case FAILED:
	    	case NOT_SUPPORTED:
		        Log.v(LOG_TAG, "onProductDataResponse failed");
		        
		        Map<String, Object> productFetchErrorMap = new HashMap<String, Object>();
		    	productFetchErrorMap.put("status", false);
		    	productFetchErrorMap.put("errorMessage", "onProductDataResponse failed: " + response.getRequestStatus().toString());
		    	
		    	AmazonIapAdapter.fetchProductsCallback(this.bridgeId, new JSONObject(productFetchErrorMap).toString());
		        
	    		break;
	    		
	    	default:
	    		break;
	    	}
	    }

	    @Override
	    public void onPurchaseResponse(PurchaseResponse response) 
	    {
	    	// Statuses not listed here, for example ALREADY_PURCHASED or INVALID_SKU, fall through
	    	// without any purchaseCallback. The native side must not rely on getting a reply to
	    	// every purchase.
	    	switch (response.getRequestStatus()) 
	    	{
	        case SUCCESSFUL:
	        	// A successful purchase is reported through the same JSON shape as restored
	        	// receipts from onPurchaseUpdatesResponse.
	        	processReceipt(response.getReceipt(), response.getRequestId(), response.getUserData());
	        	
	        	break;
	        	
	        case FAILED:
	        case NOT_SUPPORTED:
	            Log.v(LOG_TAG, "onPurchaseResponse " + response.getRequestStatus().toString());

	            Map<String, Object> purchaseErrorMap = new HashMap<String, Object>();
	            purchaseErrorMap.put("status", false);
	            purchaseErrorMap.put("errorMessage", "onPurchaseResponse failed: " + response.getRequestStatus().toString());

	            AmazonIapAdapter.purchaseCallback(this.bridgeId, new JSONObject(purchaseErrorMap).toString());
	        	
	            break;
	    	}
	    }

	    @Override
	    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) 
	    {
	    	switch (response.getRequestStatus())
	    	{
	        case SUCCESSFUL:
	        	// Only a single page of receipts is processed. The response's hasMore flag is not
	        	// followed up with another request.
	        	List<Receipt> receipts = response.getReceipts();
	        	for (Receipt receipt : receipts)
	        	{
	        		processReceipt(receipt, response.getRequestId(), response.getUserData());
	        	}
	        	
	        	break;
	        	
	        case FAILED:
	        case NOT_SUPPORTED:
	            Log.v(LOG_TAG, "onPurchaseUpdatesResponse " + response.getRequestStatus().toString());

	            Map<String, Object> purchaseErrorMap = new HashMap<String, Object>();
	            purchaseErrorMap.put("status", false);
	            purchaseErrorMap.put("errorMessage", "onPurchaseUpdatesResponse failed: " + response.getRequestStatus().toString());

	            AmazonIapAdapter.purchaseCallback(this.bridgeId, new JSONObject(purchaseErrorMap).toString());
	        	
	            break;
	        
	        }
        }
	    
	    
	    /**
	     * Builds one purchaseCallback message per receipt. For a getPurchases update carrying
	     * three receipts, the native code gets three separate callbacks that share the same
	     * request_id.
	     */
	    private void processReceipt(Receipt receipt, RequestId requestId, final UserData userData)
	    {
        	TimeZone tz; 
        	SimpleDateFormat df;
        	tz = TimeZone.getTimeZone("UTC");
        	// A new formatter is made on every call because SimpleDateFormat holds mutable state.
        	// The literal 'Z' is only accurate because the time zone is forced to UTC on the next
        	// lines.
        	df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        	df.setTimeZone(tz);
        		        	
        	// Send the receipt data to the native code.
        	try 
        	{
        		JSONObject results = new JSONObject();
        		
        		results.put("status", true);
        		results.put("receipt_id", receipt.getReceiptId());
        		results.put("product_id", receipt.getSku());
        		results.put("product_type", receipt.getProductType());
        		// A purchase at 09:05:00 UTC on the first day of a month is formatted as
        		// "yyyy-MM-01T09:05:00Z", with no milliseconds and no offset.
        		results.put("purchase_date", df.format(receipt.getPurchaseDate()));
        		results.put("request_id", requestId.toString());
        		results.put("user_id", userData.getUserId());
        		results.put("market_place", userData.getMarketplace());
        		// Sandbox receipts are flagged so the native side can tell them apart from live
        		// purchases.
        		results.put("sandbox_mode", PurchasingService.IS_SANDBOX_MODE);
        		
        		AmazonIapAdapter.purchaseCallback(this.bridgeId, results.toString());
        	} 
        	catch (JSONException e) 
        	{
        		Log.v(LOG_TAG, "processReceipt JSON exception");

        		Map<String, Object> purchaseErrorMap = new HashMap<String, Object>();
	            purchaseErrorMap.put("status", false);
	            purchaseErrorMap.put("errorMessage", "processReceipt failed: " + e.toString());

	            // Failures are reported through purchaseCallback with status=false. The native
	            // side therefore tells success from failure by "status", not by which callback
	            // fired.
	            AmazonIapAdapter.purchaseCallback(this.bridgeId, new JSONObject(purchaseErrorMap).toString());        	}
	    }
    }
 	
 	
 	
}
