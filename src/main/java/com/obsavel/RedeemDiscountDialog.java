/*
 * Lets the user redeem part or all of the discount balance held in SessionStore. onCreateView
 * binds a shared dialog layout and reshapes it, hiding the transaction fields and the accept
 * button and turning the remaining button into a submit button. onActivityCreated pre-fills the
 * amount with the full discount and validates each submit. A valid amount goes to redeemDiscount,
 * which runs a TopupTransferTask "RedeemDiscount" request when the network is available. On status
 * "0" the dialog closes and the host activity refreshes its balance; otherwise the server message
 * is shown.
 */
package com.obsavel;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.tasks.TopupTransferTask;
import com.norvalia.model.SessionStore;
import com.norvalia.listener.BalanceRefreshListener;
import com.norvalia.listeners.TopupResponseListener;

public class RedeemDiscountDialog extends DialogFragment {

    Button submitButton;
    Button acceptButton;
    EditText amountInput;
    TextView discountText;
    TextView tryIdText;
    TextView tryAmountText;
    TextInputLayout amountInputLayout;


    BaseActivity activity;

    public void redeemDiscount(double amount) {
        try {
            if (BaseActivity.isNetworkAvailable(getActivity())) {

                // The amount comes from the validated submit handler; every other argument is a
                // fixed literal for this request.
                new TopupTransferTask(getActivity(), new TopupResponseListener() {
                    @Override
                    public void onResponse(String message) {
                        // The dialog was closed before the reply came: nothing is left to update.
                        if (getActivity() == null) return;
                        // Success is judged only by the status code that the task leaves in
                        // SessionStore.
                        if (SessionStore.getStatusCode().equals("0")) {
                            getDialog().dismiss();
                            ((BalanceRefreshListener) getActivity()).refreshBalance();
                        } else {
                            BasePage.showMessage(getActivity(), SessionStore.getResponseMessage(), R.drawable.error);
                        }
                    }
                }, "", amount, 0, "", "", "BALANCE", "DISCOUNT", "TRUE").execute("RedeemDiscount");

            } else {
                // Offline, no request is made and the dialog stays open with the amount kept.
                BasePage.showMessage(getActivity(), getResources().getString(R.string.checkinternet), R.drawable.error);
            }
        } catch (Exception ex) {

            // Exceptions while starting the task are printed and sent to the crash reporter; the
            // user sees no message.
            ex.printStackTrace();
            com.crash.reporting.CrashReporter.logException(ex);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the input and the label start with the full discount, so submitting without edits
        // redeems the whole balance.
        amountInput.setText(SessionStore.getDiscount());
        discountText.setText(SessionStore.getDiscount());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amountText = amountInput.getText().toString();
                // An empty field or text that is no number counts as zero so the "enter amount"
                // error is shown
                double amount;
                try {
                    amount = amountText.length() == 0 ? 0 : Double.parseDouble(amountText);
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                // The balance is parsed again on every click.
                double balance = Double.parseDouble(SessionStore.getDiscount());
                // For a stored discount of "150.5": an input of 0 or empty shows the enter-amount
                // error, 200 shows "Amount not more than 150.5", and 100 calls
                // redeemDiscount(100.0).
                if (amount <= 0) {
                    amountInputLayout.setErrorEnabled(true);
                    amountInputLayout.setError(getResources().getString(R.string.plsenteramnt));
                    amountInput.requestFocus();
                    return;
                } else if (amount > balance) {
                    amountInputLayout.setErrorEnabled(true);
                    // The limit is printed from the parsed double, so a stored "150" reads as
                    // "150.0".
                    amountInputLayout.setError("Amount not more than " + balance);
                    amountInput.requestFocus();
                    return;
                } else {

                    redeemDiscount(amount);

                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trl_customdialoglayout, null, false);
        amountInput = (EditText) v.findViewById(R.id.remarks);
        discountText = (TextView) v.findViewById(R.id.dialog_oid);
        tryIdText = (TextView) v.findViewById(R.id.try_id);
        tryAmountText = (TextView) v.findViewById(R.id.try_amnt);
        // The layout's reject button is reused as the submit button, and the accept button is
        // hidden below.
        submitButton = (Button) v.findViewById(R.id.btnReject);
        acceptButton = (Button) v.findViewById(R.id.btnAccept);
        amountInputLayout = (TextInputLayout) v.findViewById(R.id.inputlayoutId);
        activity = new BaseActivity();
        getDialog().setTitle("Redeem Discount");
        tryIdText.setVisibility(View.GONE);
        tryAmountText.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        submitButton.setText(getResources().getString(R.string.btn_submit));
        amountInputLayout.setHint("Amount");
        return v;
    }
}
