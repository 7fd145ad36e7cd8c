// Stand-in for Braintree's PayPal: a PayPal sign-in cannot happen here, so a billing agreement
// request is always answered as cancelled by the user.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {
    /** Request code handed to onCancel; chosen for this stand-in. */
    static final int REQUEST_CODE = 13591;

    private PayPal() {
    }

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        fragment.postCancel(REQUEST_CODE);
    }
}
