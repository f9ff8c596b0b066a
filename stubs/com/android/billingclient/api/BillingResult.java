// Stand-in for the Play Billing Library, which no registry here serves: only what IAPHelper calls. It answers unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    /**
     * Only a code, with no debug message as in the library.
     */
    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
