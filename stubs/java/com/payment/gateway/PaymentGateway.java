// Stand-in for the online payment gateway, a billing service that is not served: it takes no
// payment and always answers, on the main thread, that the order is unpaid.
package com.payment.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PaymentGateway {

    public interface PaymentListener {
        void onPaymentResult(String orderId, boolean paid);
    }

    public static void pay(Context context, final String orderId, double amount, final PaymentListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentResult(orderId, false);
            }
        });
    }
}
