// Stand-in for Play in-app billing (the billing sample's BillingService). There is no billing
// service here: billing is reported as not supported, nothing is restored and nothing is
// purchased.
package com.lantator.billing;

import android.content.Context;

public class BillingService {

    /** The type of a purchase request answer (PurchaseObserver.onRequestPurchaseResponse). */
    public static class RequestPurchase {
    }

    /** The type of a restore answer (PurchaseObserver.onRestoreTransactionsResponse). */
    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
    }

    /** Reports "not supported" to the registered observer and returns false. */
    public boolean checkBillingSupported(String itemType) {
        ResponseHandler.checkBillingSupportedResponse(false, itemType);
        return false;
    }

    public void restoreTransactions() {
    }

    public void unbind() {
    }
}
