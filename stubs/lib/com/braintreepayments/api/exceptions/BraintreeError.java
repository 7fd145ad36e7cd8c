// Stand-in for Braintree's BraintreeError: one field's fault, with the faults of its sub-fields.
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.List;

public class BraintreeError {
    private final String field;
    private final String message;
    private final List<BraintreeError> fieldErrors;

    public BraintreeError(String field, String message, List<BraintreeError> fieldErrors) {
        this.field = field;
        this.message = message;
        this.fieldErrors = fieldErrors == null
                ? new ArrayList<BraintreeError>() : new ArrayList<BraintreeError>(fieldErrors);
    }

    public String getMessage() {
        return message;
    }

    /** The sub-field's error, or null if that field has none. */
    public BraintreeError errorFor(String field) {
        return ErrorWithResponse.find(fieldErrors, field);
    }

    String getField() {
        return field;
    }

    @Override
    public String toString() {
        return field + ": " + message + (fieldErrors.isEmpty() ? "" : " " + fieldErrors);
    }
}
