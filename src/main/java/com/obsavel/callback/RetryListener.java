package com.obsavel.callback;

/** A screen BaseActivity calls back after a payment or a wallet choice. */
public interface RetryListener {

    void refreshPage();

    void selectWallet(int wallet);
}
