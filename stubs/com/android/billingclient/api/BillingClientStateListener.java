// Stand-in for the Play Billing Library, which no registry here serves: only what IAPHelper calls. It answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
