// Stand-in for Braintree's BraintreeCancelListener: told when a flow is cancelled.
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener {
    void onCancel(int requestCode);
}
