/*
 * Robolectric tests of the main screen: the group list, tapping topics while offline or on links,
 * the rate and share menu items, and turning ads on and off. MainActivity.groupItemList,
 * BillingClient.ownedPurchases and KConstants are static, so setUp empties the owned purchases,
 * and the tests reach the list through the static field. The helpers start, network, clickChild
 * and visibility are shared with PaperTest and PurchaseTest. clickChild expands a group, clicks a
 * topic and then runs the main looper so that posted work completes. network swaps the active
 * network and returns the old one so it can be restored.
 */
package com.cyrilio.rrbgroupd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.cyrilio.commonlibrary.KConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws IOException {
        // Runs before every test; emptying ownedPurchases keeps a purchase added by one test from
        // leaking into the next.
        Start.installCertificate();
        BillingClient.ownedPurchases.clear();
    }

    static MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the list and the menu
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sets the device's active network (null: offline) and returns the one it had. */
    static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        // Only the shadow's reported network changes; callers keep the returned value to switch
        // back later in the same test.
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    /** Taps a topic of the main list, as a user does. */
    static void clickChild(int group, int child) {
        ExpandableListView list = MainActivity.groupItemList;
        list.expandGroup(group);
        // The flat position counts headers and expanded children above the item: once group 0 is
        // expanded, its child 0 is at flat position 1.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Runs anything the click posted to the main thread before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsTitleAndGroupsInOrder() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // This is checked after create alone, so the fade-in animation must already be on the list
        // at that point.
        assertTrue(MainActivity.groupItemList.getAnimation() instanceof AlphaAnimation);
        MainActivity activity = controller.start().resume().visible().get();

        ExpandableListAdapter adapter = MainActivity.groupItemList.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) titles.add(((KConstants.Group) adapter.getGroup(i)).title);
        // Group order is fixed, and other tests rely on it: index 0 holds the paper grpd_md1 and
        // index 7 holds a link entry.
        assertEquals(Arrays.asList("Group D Model Papers 1-5", "Group D Model Papers 6-10", "Group D 2013 Papers",
                "Group D 2014 Papers", "Group D Sep 2018 Papers", "Group D Oct 2018 Papers", "Group D Dec 2018 Papers",
                "Free study apps", "Our website"), titles);
        // The list's first child view is the header row for group 0, filled by
        // CustomAdapter.getGroupView.
        assertEquals("Group D Model Papers 1-5", ((TextView) MainActivity.groupItemList.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.appTitle)).getText().toString());
        assertFalse(KConstants.myapp);
    }

    @Test
    public void offlinePaperWithoutKeyShowsAlertWhoseOkTurnsAdsOn() {
        MainActivity activity = start();
        // Ads are turned off first, so the later VISIBLE check proves that the OK button turned
        // them back on.
        activity.disableAds();
        // Offline with no stored key, the tapped paper does not open; an alert is shown instead.
        network(null);

        clickChild(0, 0);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_offline_support),
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.alert_offline_support_msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The list's frame stays visible, which shows that the paper was not opened.
        assertEquals(View.VISIBLE, visibility(activity, R.id.frameLayout));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
    }

    @Test
    public void linkEntryOpensItsAddressInChromeNotAsTest() {
        MainActivity activity = start();

        // Group 7, child 0 is a market: link, so it opens as a view intent and not as a test page.
        clickChild(7, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.aptitude", intent.getDataString());
        // The package is still set, so the first startActivity in openUrlInChrome did not throw
        // and the fallback was not taken.
        assertEquals("com.android.chrome", intent.getPackage());
        assertEquals(View.VISIBLE, visibility(activity, R.id.frameLayout));
    }

    @Test
    public void recreatedActivityListsTopicsAndOpensThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // After recreate, the static field must point at the new activity's list; if it still held
        // the destroyed one, the click below would go to a dead view.
        assertTrue(MainActivity.groupItemList == activity.findViewById(R.id.group_item_list));

        clickChild(7, 0);
        assertEquals("market://details?id=com.example.aptitude", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateAndShareStartTheirIntents() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.menu_item_rate);
        // The market: intent is recorded without throwing here, so rateActionCalled does not reach
        // its https fallback.
        assertEquals("market://details?id=com.cyrilio.rrbgroupd", shadow.getNextStartedActivity().getDataString());

        shadow.clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Intent.createChooser stores the wrapped send intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=com.cyrilio.rrbgroupd",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adsOnAndOffShowBannerAndKeepRoomUnderList() {
        MainActivity activity = start();
        // These params are read once and then checked after each change, so the activity must edit
        // this same object in place rather than set a new one.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.listlayout).getLayoutParams();

        activity.disableAds();
        assertEquals(View.GONE, visibility(activity, R.id.adView));
        assertEquals(0, params.bottomMargin);

        activity.enableAds();
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
        // The margin is 50 dp in pixels: density 1.0 gives 50 and density 2.0 gives 100, and the
        // cast truncates any fraction.
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), params.bottomMargin);
    }
}
