// Stand-in for Play in-app billing (the billing sample's ResponseHandler): hands billing answers
// to the registered PurchaseObserver. Nothing in the app reports a purchase; only a test may call
// purchaseResponse.
package com.lantator.billing;

import com.lantator.billing.Consts.PurchaseState;

public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported, type);
        }
    }

    /** Reports a purchase state change of an item to the registered observer. */
    public static synchronized void purchaseResponse(PurchaseState purchaseState, String productId, int quantity,
            long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
                    developerPayload);
        }
    }
}
