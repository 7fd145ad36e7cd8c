// Stand-in for Braintree's ErrorWithResponse: a rejected request, holding an error per field.
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.List;

public class ErrorWithResponse extends Exception {
    private final List<BraintreeError> fieldErrors;

    public ErrorWithResponse(String message, List<BraintreeError> fieldErrors) {
        super(message);
        this.fieldErrors = fieldErrors == null
                ? new ArrayList<BraintreeError>() : new ArrayList<BraintreeError>(fieldErrors);
    }

    /** The field's error, or null if that field has none. */
    public BraintreeError errorFor(String field) {
        return find(fieldErrors, field);
    }

    static BraintreeError find(List<BraintreeError> errors, String field) {
        for (BraintreeError e : errors) {
            if (e.getField().equals(field)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + " " + fieldErrors;
    }
}
