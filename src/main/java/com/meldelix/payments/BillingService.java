package com.meldelix.payments;

import android.content.Intent;

/**
 * A store's billing bridge as the game drives it. Payloads are JSON strings from the native side;
 * results go back through the implementation's native callbacks.
 */
public interface BillingService {
    /** Binds the store's billing service; false when it can't be reached. */
    boolean bindService();

    /**
     * GameActivity calls this on destroy for the registered service.
     */
    void unbindService();

    /** Queries the details of the SKUs in the JSON array payload. */
    void getItemSkus(String payload);

    /** Reports the owned purchases; a non-empty payload carries the continuation "token". */
    void getPurchases(String payload);

    /** Starts the purchase flow for the payload's "product_id" and "developer_payload". */
    void purchase(String payload);

    /** Consumes the purchase with the payload's "token". */
    void consume(String payload);

    /** Takes the activity result of a purchase flow; true when it was this service's. */
    boolean handleActivity(int requestCode, int resultCode, Intent data);
}
