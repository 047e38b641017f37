/*
 * Receives the voucher report rows once the request has completed.
 */
package com.norvalia.listener;

import com.norvalia.model.VoucherReportModel;

import java.util.ArrayList;

public interface VoucherReportListener {
    void onReportReceived(ArrayList<VoucherReportModel> voucherReports);
}
