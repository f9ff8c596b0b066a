/*
 * Robolectric tests of the remove-ads purchase, as MainActivity handles it through IAPHelper and
 * Security. A purchase query returns the static BillingClient.ownedPurchases list, which setUp
 * empties. Purchase state lives in the IAP_SAVED_SETTING preferences: KIAP_KYE marks a bought key,
 * KIAP_DATE holds its purchase time, and IAP_LOCK_PURCHASE holds a lock. The tests cover restoring
 * an owned purchase, the purchase menu, refusing a badly signed purchase, the ten-day re-check of
 * a stored key, and the lock that an old key sets. noAds builds a purchase and
 * storeKeyBoughtDaysAgo stores a key of a given age.
 */
package com.cyrilio.rrbgroupd;

import static com.cyrilio.rrbgroupd.MainActivityTest.clickChild;
import static com.cyrilio.rrbgroupd.MainActivityTest.network;
import static com.cyrilio.rrbgroupd.MainActivityTest.start;
import static com.cyrilio.rrbgroupd.MainActivityTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cyrilio.commonlibrary.KConstants;
import com.cyrilio.commonlibrary.MHelper;
import com.cyrilio.commonlibrary.Security;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        Start.installCertificate();
        BillingClient.ownedPurchases.clear();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IAP_SAVED_SETTING", Context.MODE_PRIVATE);
    }

    private static Purchase noAds(long purchaseTime, String signature) throws JSONException {
        // Builds a purchase with product nc_noads, purchaseState 0 and the given time; the
        // signature is passed through unchanged.
        return new Purchase(new JSONObject().put("productId", "nc_noads").put("purchaseState", 0)
                .put("purchaseTime", purchaseTime).toString(), signature);
    }

    private void storeKeyBoughtDaysAgo(int days) {
        Date bought = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        // Written in the pattern MHelper.dateDifference parses, so the stored key reads back as
        // the given number of days old; commit makes it visible before start.
        prefs.edit().putBoolean("KIAP_KYE", true).putString("KIAP_DATE", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(bought)).commit();
    }

    @Test
    public void firstStartOnlineQueriesPurchasesAndShowsAds() {
        MainActivity activity = start();

        assertNotNull(activity.iapHelper);
        // The map was filled through onSkuListResponse after the connection came up during setup.
        assertTrue(activity.skuDetailsMap.containsKey("nc_noads"));
        assertTrue(KConstants.enableAllAds);
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
        // With no owned purchase, nothing is stored and all ads stay enabled.
        assertFalse(prefs.contains("KIAP_KYE"));
    }

    @Test
    public void ownedPurchaseIsRestoredAndHidesAdsAndRemoveAds() throws JSONException {
        long purchaseTime = System.currentTimeMillis();
        // The purchase is owned before start, so the query made during setup finds it.
        BillingClient.ownedPurchases.add(noAds(purchaseTime, ""));

        MainActivity activity = start();
        assertTrue(prefs.getBoolean("KIAP_KYE", false));
        // KIAP_DATE holds the purchase time in dd/MM/yyyy HH:mm:ss, the form that dateDifference
        // reads.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(purchaseTime)), prefs.getString("KIAP_DATE", null));
        assertFalse(KConstants.enableAllAds);
        assertEquals(View.GONE, visibility(activity, R.id.adView));

        // Menu item visibility is set when the menu is rebuilt, so the menu is invalidated and the
        // looper idled before the items are read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_rate).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.no_ads).isVisible());
    }

    @Test
    public void removeAdsQueriesThenOpensFlowThatEndsUnpaidAndNeedsNetwork() throws JSONException {
        MainActivity activity = start();
        // Dropping the helper makes the first menu click create a new one instead of opening the
        // purchase flow.
        activity.iapHelper = null;

        shadowOf(activity).clickMenuItem(R.id.no_ads);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.iapHelper);

        // The second click opens the purchase flow; the flow ends without payment, so no key is
        // stored and ads stay on.
        shadowOf(activity).clickMenuItem(R.id.no_ads);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("KIAP_KYE"));
        assertTrue(KConstants.enableAllAds);

        network(null);
        // Offline, the click stops at a toast before any billing call is made.
        shadowOf(activity).clickMenuItem(R.id.no_ads);
        assertEquals("Network Not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedPurchaseNotSignedByStoreKeyChangesNothing() throws JSONException {
        MainActivity activity = start();

        // This signature does not verify under the app's key, so the purchase is refused with a
        // toast and nothing changes.
        activity.onPurchaseCompleted(noAds(System.currentTimeMillis(), "c2lnbmVkIGhlcmU="));
        assertEquals("Purchase verification failed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("KIAP_KYE"));
        assertTrue(KConstants.enableAllAds);
    }

    @Test
    public void keyYoungerThanTenDaysIsTrustedOfflineAndRecheckedOnline() {
        // A two-day-old key is trusted at start without creating a helper, so ads stay hidden.
        storeKeyBoughtDaysAgo(2);
        MainActivity activity = start();
        assertNull(activity.iapHelper);
        assertEquals(View.GONE, visibility(activity, R.id.adView));

        NetworkInfo online = network(null);
        // Offline, the paper opens on the strength of the stored key and no re-check happens.
        clickChild(0, 0);
        assertEquals(View.GONE, visibility(activity, R.id.frameLayout));
        assertNull(activity.iapHelper);
        activity.onBackPressed();

        network(online);
        // Online, opening a paper creates the helper; with ownedPurchases empty, the stored key is
        // removed and ads come back.
        clickChild(0, 0);
        assertNotNull(activity.iapHelper);
        assertFalse(prefs.contains("KIAP_KYE"));
        assertTrue(KConstants.enableAllAds);
        // An unparseable date counts as 0 days old.
        assertEquals(0, MHelper.dateDifference("not a date"));
    }

    @Test
    public void keyOlderThanTenDaysLocksAndLockedStartMakesNoQuery() {
        storeKeyBoughtDaysAgo(11);
        // Eleven days is past the ten-day limit, so opening a paper sets IAP_LOCK_PURCHASE.
        assertEquals(11, MHelper.dateDifference(prefs.getString("KIAP_DATE", "")));
        start();
        clickChild(0, 0);
        assertTrue(prefs.getBoolean("IAP_LOCK_PURCHASE", false));

        // Locked, even a key that looks young is not checked again.
        storeKeyBoughtDaysAgo(2);
        MainActivity activity = start();
        clickChild(0, 1);
        // Once the lock is set, a start makes no query and the paper opens with no helper created,
        // while ads stay hidden.
        assertNull(activity.iapHelper);
        assertEquals(View.GONE, visibility(activity, R.id.adView));
        assertEquals(View.GONE, visibility(activity, R.id.frameLayout));
    }

    @Test
    public void destroyEndsTheBillingConnection() throws JSONException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // destroy ends the connection, so isReady is false and getPurchasedItems only sets
        // purchasesWanted; nothing reaches the activity and no key is stored.
        controller.destroy();

        BillingClient.ownedPurchases.add(noAds(System.currentTimeMillis(), ""));
        activity.iapHelper.getPurchasedItems();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("KIAP_KYE"));
    }

    @Test
    public void securityAcceptsOnlyAGoodSignatureOfTheData() throws Exception {
        // A fresh RSA key pair signs the data, so verifyPurchase is checked against a key whose
        // signature the test can produce.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"nc_noads\"}".getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(key, "{\"productId\":\"nc_noads\"}", signature));
        // Changed data, an empty signature and a key string that is not an X.509 RSA key must each
        // be refused.
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"nc_ring\"}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"nc_noads\"}", ""));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", "{\"productId\":\"nc_noads\"}", signature));
    }
}
