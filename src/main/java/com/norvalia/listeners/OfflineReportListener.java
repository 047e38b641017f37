/*
 * Receives the offline report rows once the report has loaded.
 */
package com.norvalia.listeners;

import com.norvalia.data.OfflineReportItem;

import java.util.ArrayList;

public interface OfflineReportListener {
    void onReportLoaded(ArrayList<OfflineReportItem> reports);
}
