// Stand-in for Braintree's BraintreeErrorListener: told when a request fails.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}
