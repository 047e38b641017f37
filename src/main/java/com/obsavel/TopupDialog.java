package com.obsavel;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvalia.BasePage;
import com.norvalia.interfaces.RequestUpdateListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TaskRequest;
import com.crash.reporting.CrashReporter;

/**
 * The framework re-creates fragments through the no-argument constructor; the values given to the
 * other constructor are also kept in the arguments, which come back with the re-created dialog.
 */
@SuppressLint("ValidFragment")
public class TopupDialog extends DialogFragment {

    Context context;
    EditText remarksInput;

    TextInputLayout remarksLayout;
    TextView orderIdText, amountText;

    Button acceptButton, rejectButton;

    String remarksText, amount, orderId, transferCode;

    BaseActivity activity;

    public TopupDialog() {
    }

    /**
     * Amount, order id and transfer code are kept in the arguments Bundle and read back into
     * fields. The amount and order id are shown as given, and all three are sent with either
     * decision.
     */
    public TopupDialog(Context context,String amnt,String orderId,String transferCode) {
        this.context = context;
        this.amount = amnt;
        this.orderId = orderId;
        this.transferCode = transferCode;
        Bundle args = new Bundle();
        args.putStringArray("topup", new String[]{amnt, orderId, transferCode});
        setArguments(args);
    }

    /**
     * onCreateView runs before this callback, so the view fields are already bound when the texts
     * and listeners are set here.
     */
    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        context = getActivity();
        String[] topup = getArguments().getStringArray("topup");
        amount = topup[0];
        orderId = topup[1];
        transferCode = topup[2];

        amountText.setText(amount);
        orderIdText.setText(orderId);

        // Reject reads the remarks at click time and sends status "9" for this order.
        rejectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                remarksText = remarksInput.getText().toString();
                submitTopup(amount, orderId, remarksText, "9");
            }
        });

        // Accept reads the remarks at click time and sends status "1" for this order.
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                  remarksText = remarksInput.getText().toString();
                  submitTopup(amount, orderId, remarksText, "1");
            }
        });

    }

    /**
     * Sends the accept or reject decision for one order. The reply is read from SessionStore,
     * where status code "0" means success. On success the message is toasted, the dialog closes
     * and the host activity is told to refresh; it must implement RequestUpdateListener. Otherwise the
     * dialog closes and the message is shown as an error alert.
     */
    public void submitTopup(final String amount,
                      final String orderid,
                      final String remarks,
                      final String status) {
        try {
            if (BaseActivity.isNetworkAvailable(getActivity())) {
                new TaskRequest(getActivity(), new TopupResponseListener() {
                    @Override
                    public void onResponse(
                            String result) {
                        if (SessionStore.getStatusCode().equals("0")) {
                            Toast.makeText(context,SessionStore.getResponseMessage(),Toast.LENGTH_LONG).show();
                            getDialog().dismiss();
                            ((RequestUpdateListener)getActivity()).onRequestUpdated();
                        } else {
                            getDialog().dismiss();
                            BasePage.showMessage(getActivity(), SessionStore.getResponseMessage(), R.drawable.error);
                        }
                    }
                }, orderid,
                        amount,
                        status,
                        transferCode,
                        remarks,
                        "",
                        "",
                        "").execute("TopupRequestAction");
            } else {
                // With no connection nothing is sent and the dialog stays open.
                BasePage.showMessage(getActivity(), getResources().getString(R.string.checkinternet), R.drawable.error);
            }
        } catch (Exception e) {
            // Any exception while building or starting the request is printed and reported instead
            // of ending the dialog.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent discards the root's layout_ attributes from the XML; the
        // dialog window decides the size.
        View view = inflater.inflate(R.layout.trl_customdialoglayout, null, false);

        remarksInput = (EditText)view.findViewById(R.id.remarks);
        remarksLayout = (TextInputLayout)view.findViewById(R.id.inputlayoutId);
        orderIdText = (TextView)view.findViewById(R.id.dialog_oid);
        amountText = (TextView)view.findViewById(R.id.topup_amnt);

        acceptButton = (Button)view.findViewById(R.id.btnAccept);
        rejectButton = (Button)view.findViewById(R.id.btnReject);

        activity = new BaseActivity();

        remarksLayout.setHint("Remarks");
        // getDialog() is available here because the fragment is shown as a dialog.
        getDialog().setTitle("Topup");

        return view;
    }
}
