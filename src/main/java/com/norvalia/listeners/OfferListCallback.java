/*
 * Receives the offer rows as one list once loaded.
 */
package com.norvalia.listeners;

import com.norvalia.models.OfferItem;

import java.util.ArrayList;

public interface OfferListCallback {
    void onResult(ArrayList<OfferItem> offers);
}
