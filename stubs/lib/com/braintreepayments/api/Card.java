// Stand-in for Braintree's Card: checks the card locally (number by length and Luhn, expiry
// month and year) and answers a random nonce or a field error tree. Nothing is charged.
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Card {

    private Card() {
    }

    /**
     * The listener is called before tokenize returns, while Braintree sends the card over the
     * network and delivers the nonce or error later.
     */
    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        List<BraintreeError> faults = new ArrayList<BraintreeError>();
        if (!validNumber(cardBuilder.getCardNumber())) {
            faults.add(new BraintreeError("number", "Credit card number is invalid", null));
        }
        int month = parse(cardBuilder.getExpirationMonth(), 1, 2);
        if (month < 1 || month > 12) {
            faults.add(new BraintreeError("expirationMonth", "Expiration month is invalid", null));
        }
        String yearText = cardBuilder.getExpirationYear();
        int year = parse(yearText, 2, 4);
        if (year < 0 || yearText.length() == 3) {
            faults.add(new BraintreeError("expirationYear", "Expiration year is invalid", null));
        } else if ((yearText.length() == 2 ? 2000 + year : year) < Calendar.getInstance().get(Calendar.YEAR)) {
            faults.add(new BraintreeError("expirationYear", "Expiration year is in the past", null));
        }

        if (faults.isEmpty()) {
            fragment.postNonce(new CardNonce(UUID.randomUUID().toString()));
        } else {
            List<BraintreeError> top = new ArrayList<BraintreeError>();
            top.add(new BraintreeError("creditCard", "Credit card is invalid", faults));
            fragment.postError(new ErrorWithResponse("Credit card is invalid", top));
        }
    }

    /** Digits only, with minLen..maxLen characters; -1 otherwise. */
    private static int parse(String s, int minLen, int maxLen) {
        if (s == null || s.length() < minLen || s.length() > maxLen || !s.matches("[0-9]+")) {
            return -1;
        }
        return Integer.parseInt(s);
    }

    private static boolean validNumber(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
