// Stand-in for Braintree's PayPalRequest: an empty billing agreement request.
package com.braintreepayments.api.models;

public class PayPalRequest {
    public PayPalRequest() {
    }
}
