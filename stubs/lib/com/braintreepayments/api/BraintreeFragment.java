// Stand-in for Braintree's BraintreeFragment: a headless fragment added to the activity that
// hands results to that activity's listener interfaces, synchronously on the caller's thread.
// It talks to no payment service.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class BraintreeFragment extends Fragment {
    private static final String TAG = "com.braintreepayments.api.BraintreeFragment";

    private Activity activity;

    public BraintreeFragment() {
    }

    /** Refuses a missing authorization; otherwise returns the activity's fragment, adding it if needed. */
    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        // Any non-blank text is accepted here, as "token" in SeguimientoTest shows, whereas
        // Braintree parses it as a client token or tokenization key and throws
        // InvalidArgumentException otherwise.
        if (authorization == null || authorization.trim().isEmpty()) {
            throw new InvalidArgumentException("Authorization is empty");
        }
        FragmentManager fm = activity.getFragmentManager();
        BraintreeFragment fragment = (BraintreeFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BraintreeFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        fragment.activity = activity;
        return fragment;
    }

    private Activity host() {
        Activity attached = getActivity();
        return attached != null ? attached : activity;
    }

    void postNonce(PaymentMethodNonce nonce) {
        Activity a = host();
        if (a instanceof PaymentMethodNonceCreatedListener) {
            ((PaymentMethodNonceCreatedListener) a).onPaymentMethodNonceCreated(nonce);
        }
    }

    void postError(Exception error) {
        Activity a = host();
        if (a instanceof BraintreeErrorListener) {
            ((BraintreeErrorListener) a).onError(error);
        }
    }

    void postCancel(int requestCode) {
        Activity a = host();
        if (a instanceof BraintreeCancelListener) {
            ((BraintreeCancelListener) a).onCancel(requestCode);
        }
    }
}
