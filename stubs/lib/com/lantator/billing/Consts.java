// Stand-in for Play in-app billing (the billing sample's Consts): the purchase states and
// response codes the app reads.
package com.lantator.billing;

public class Consts {

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE
    }
}
