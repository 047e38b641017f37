/*
 * Receives the available payment modes as strings once loading finishes.
 */
package com.norvalia.listeners;

import java.util.ArrayList;

public interface PaymentModesListener {
    void onTaskCompleted(ArrayList<String> paymentModes);
}
