// Stand-in for Braintree's InvalidArgumentException: thrown when a fragment is asked for
// without a usable authorization.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
