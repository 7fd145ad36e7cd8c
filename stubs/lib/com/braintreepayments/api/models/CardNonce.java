// Stand-in for Braintree's CardNonce: the nonce answered for a card that passed the checks.
package com.braintreepayments.api.models;

public class CardNonce extends PaymentMethodNonce {
    public CardNonce(String nonce) {
        super(nonce);
    }
}
