// Stand-in for Braintree's CardBuilder: collects the card fields the app passes to Card.tokenize.
package com.braintreepayments.api.models;

/**
 * Stores card fields set through chained setters that each return this; cvv and postal code have
 * no getter here.
 */
public class CardBuilder {
    private String cardNumber;
    private String expirationMonth;
    private String expirationYear;
    private String cvv;
    private String postalCode;

    public CardBuilder() {
    }

    public CardBuilder cardNumber(String number) {
        this.cardNumber = number;
        return this;
    }

    public CardBuilder expirationMonth(String month) {
        this.expirationMonth = month;
        return this;
    }

    /** Two digits (YY) or four (YYYY). */
    public CardBuilder expirationYear(String year) {
        this.expirationYear = year;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public CardBuilder postalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }
}
