package com.norvalia.listener;

/** The screen that shows the member's balance; RedeemDiscountDialog asks it to show the new one. */
public interface BalanceRefreshListener {
    void refreshBalance();
}
