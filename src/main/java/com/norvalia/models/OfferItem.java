/*
 * Four-string holder with a getter and setter per field. GetOfferListTask fills it from OFFERID,
 * OFFERNAME, AMOUNT and DISCOUNT.
 */
package com.norvalia.models;

/** A DTH activation offer: price and discount per connection. */
public class OfferItem {

    private String offerId;
    private String offerName;
    /**
     * Amount and discount are text, and the "Select" placeholder leaves both empty, so parsing
     * them needs a guard.
     */
    private String amount;
    private String discount;

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
