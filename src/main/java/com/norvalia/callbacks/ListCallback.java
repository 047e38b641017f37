/*
 * Receives a finished request's list of strings on completion.
 */
package com.norvalia.callbacks;

import java.util.ArrayList;

public interface ListCallback {
    void onResult(ArrayList<String> items);
}
