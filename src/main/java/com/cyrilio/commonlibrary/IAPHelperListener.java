/*
 * Callbacks that IAPHelper makes: product details keyed by id, each newly completed purchase, and
 * the owned purchases found by a query.
 */
package com.cyrilio.commonlibrary;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;

/** What IAPHelper hands back from the billing client. */
public interface IAPHelperListener {
    void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsMap);

    void onPurchaseCompleted(Purchase purchase);

    void onPurchasehistoryResponse(List<Purchase> purchases);
}
