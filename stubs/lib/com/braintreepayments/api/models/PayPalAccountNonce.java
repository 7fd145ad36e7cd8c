// Stand-in for Braintree's PayPalAccountNonce: the nonce type of a PayPal account. The app only
// tests for it; the PayPal stand-in never makes one, as a sign-in cannot happen here.
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {
    PayPalAccountNonce(String nonce) {
        super(nonce);
    }
}
