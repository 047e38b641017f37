/*
 * Receives the company status rows once the report has loaded.
 */
package com.norvalia.listeners;

import com.norvalia.data.CompanyStatus;

import java.util.ArrayList;

public interface CompanyStatusListener {
    void onStatusLoaded(ArrayList<CompanyStatus> results);
}
