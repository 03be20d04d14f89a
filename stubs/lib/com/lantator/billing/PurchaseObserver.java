// Stand-in for Play in-app billing (the billing sample's PurchaseObserver): the app's billing
// callbacks, run on the Handler given to the constructor.
package com.lantator.billing;

import android.app.Activity;
import android.os.Handler;

import com.lantator.billing.Consts.PurchaseState;
import com.lantator.billing.Consts.ResponseCode;

public abstract class PurchaseObserver {

    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode);

    void postBillingSupported(final boolean supported, final String type) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported, type);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
