/*
 * Builds the main screen of a practice-paper app. On first creation it fills the shared
 * KConstants.GROUP_ITEMS catalog with groups of paper topics and link topics, shows them in an
 * expandable list, and opens a chosen paper in a WebView through MHelper while hiding the list
 * frame. It also passes the app's signing certificate hash to a native method, and it decides
 * whether ads are shown from a purchase state kept in the "IAP_SAVED_SETTING" preferences.
 * IAPHelper calls back into the listener methods here with product details and purchases, which
 * set or clear the KIAP_KYE, KIAP_DATE and IAP_LOCK_PURCHASE flags and call enableAds or
 * disableAds. Before each paper opens, validateBeforeProceed reads those flags, may start a fresh
 * purchase query, and decides whether the paper may load.
 */
package com.cyrilio.rrbgroupd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.cyrilio.commonlibrary.CustomAdapter;
import com.cyrilio.commonlibrary.IAPHelper;
import com.cyrilio.commonlibrary.IAPHelperListener;
import com.cyrilio.commonlibrary.KConstants;
import com.cyrilio.commonlibrary.MHelper;
import com.cyrilio.commonlibrary.Security;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity passes itself to IAPHelper as the listener, so billing results arrive through
 * onSkuListResponse, onPurchaseCompleted and onPurchasehistoryResponse.
 */
public class MainActivity extends AppCompatActivity implements IAPHelperListener {


    /**
     * Static, so it points at the list view of the most recently created activity; setupGroupList
     * reassigns it each time it runs.
     */
    public static ExpandableListView groupItemList;

    /**
     * Implemented in the native library loaded below; its result is turned into a char array and
     * stored in KConstants.packer during onCreate.
     */
    public native String getPacker();

    /**
     * Native; the string it returns is passed as the key to Security.verifyPurchase in
     * onPurchaseCompleted.
     */
    public native String getPBkey();

    /**
     * Native; onCreate passes it the signing certificate's hash code and stores its result as
     * KConstants.myapp.
     */
    public native boolean boolmethod(int i);

    /**
     * Created lazily, only when a purchase query is needed and the network is up, so it can stay
     * null; onDestroy and the menu handler check for that.
     */
    public IAPHelper iapHelper;
    /**
     * Replaced wholesale by onSkuListResponse; it stays empty until IAPHelper reports details, and
     * the remove-ads menu item checks that before launching a purchase.
     */
    public HashMap<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Product ids handed to IAPHelper; "nc_noads" is the only one the purchase handlers act on.
     */
    public List<String> skuIds = Arrays.asList("nc_ring", "nc_noads");
    /**
     * Assigned in onCreate before the list is set up, so the click handler that calls
     * validateBeforeProceed finds it set.
     */
    public SharedPreferences prefs;
    /**
     * When true, the purchase and ad state transitions below are written to the error log under
     * logTag.
     */
    public boolean debugLogging = false;
    public String logTag = MainActivity.class.getSimpleName();


    static {
        // Must run before any native method is called; the static initializer does this when the
        // class loads, ahead of onCreate.
        System.loadLibrary("native-lib");
    }


    /**
     * A hidden frameLayout means a paper is open, because the click handler hides it, so back
     * returns to the list instead of leaving; with the list showing, back finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Check if Question is open or note
        if (findViewById(R.id.frameLayout).getVisibility() == View.GONE) {

            // Asks the page to run its own saveTestData function before the WebView is hidden, so
            // the page can keep answers in progress.
            WebView wv = findViewById(R.id.webview);
            // evaluateJavascript exists only from KitKat on; older devices run the same call by
            // loading a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wv.evaluateJavascript("saveTestData();", null);
            } else
                wv.loadUrl("javascript:saveTestData();");

            // Restores the list state: list frame visible, WebView and progress bar hidden, and
            // the toolbar title back to the app name.
            findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.webview).setVisibility(View.GONE);
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            // Set Text of the Selected Question
            TextView tview = findViewById(R.id.appTitle);
            tview.setText(R.string.app_name);
        } else
            finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both ad flags are reset to true on every create, before the purchase checks further down
        // may turn ads off.
        KConstants.showads = true;
        KConstants.showInAds = true;
        // getPacker is native, so this depends on the library loaded by the static block.
        KConstants.packer = getPacker().toCharArray();

        //Work for Piracy Library
        int myhashvalue = 0;
        // Replaced in both branches below, after which its first entry is read.
        Signature[] packagesignatures = {};
        final Context context = this.getApplicationContext();

        try {
            // From Android P the SigningInfo API is used: with multiple signers the APK content
            // signers are taken, otherwise the signing certificate history; older versions read
            // the signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // New Signature Verifications Required
                SigningInfo signingInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                // Try to get sigantures
                if (signingInfo.hasMultipleSigners()) {
                    packagesignatures = signingInfo.getApkContentsSigners();
                } else {
                    packagesignatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                // Old usage working. No Need to Change
                packagesignatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }

            // Native check of the signing certificate's hash
            myhashvalue = packagesignatures[0].hashCode() * 1;
            // Only the hash code of the first signature is sent to the native check; multiplying
            // by 1 leaves it unchanged.
            KConstants.myapp = boolmethod(myhashvalue);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the check result is false.
            KConstants.myapp = false;
        }


        //Piracy End

        // Initialize the Group Items Here
        if (KConstants.GROUP_ITEMS.size() < 1) {

            // This block runs only while the static GROUP_ITEMS list is empty, so the catalog and
            // these KConstants values are set once per process and a recreated activity reuses
            // them.
            KConstants.realscore = false;
            KConstants.positive = 1.0;
            KConstants.negative = 0.0;

            // Three working variables reused for every Topic; the two answer fields stay empty for
            // each entry built here.
            String fileName = "";
            String answerFname = "";
            String answerSheetName = "";

            // Model Papers 1-5
            fileName = "grpd_md1";
            answerFname = "";
            answerSheetName = "";
            // Each Topic takes a title, a file name that the click handler later uses as the key
            // into KConstants.JSON_DATA_MAP and passes to MHelper.loadJSONDataFromFile, and two
            // answer values.
            ArrayList<KConstants.Topic> modelPapers1to5 = new ArrayList<>();
            modelPapers1to5.add(new KConstants.Topic("Model Paper 1", fileName, answerFname, answerSheetName));
            fileName = "grpd_md2";
            answerFname = "";
            answerSheetName = "";
            modelPapers1to5.add(new KConstants.Topic("Model Paper 2", fileName, answerFname, answerSheetName));
            fileName = "grpd_md3";
            answerFname = "";
            answerSheetName = "";
            modelPapers1to5.add(new KConstants.Topic("Model Paper 3", fileName, answerFname, answerSheetName));
            fileName = "grpd_md4";
            answerFname = "";
            answerSheetName = "";
            modelPapers1to5.add(new KConstants.Topic("Model Paper 4", fileName, answerFname, answerSheetName));
            fileName = "grpd_md5";
            answerFname = "";
            answerSheetName = "";
            modelPapers1to5.add(new KConstants.Topic("Model Paper 5", fileName, answerFname, answerSheetName));


            // Model Papers 6-10
            fileName = "grpd_md6";
            answerFname = "";
            answerSheetName = "";
            ArrayList<KConstants.Topic> modelPapers6to10 = new ArrayList<>();
            modelPapers6to10.add(new KConstants.Topic("Model Paper 6", fileName, answerFname, answerSheetName));
            fileName = "grpd_md7";
            answerFname = "";
            answerSheetName = "";
            modelPapers6to10.add(new KConstants.Topic("Model Paper 7", fileName, answerFname, answerSheetName));
            fileName = "grpd_md8";
            answerFname = "";
            answerSheetName = "";
            modelPapers6to10.add(new KConstants.Topic("Model Paper 8", fileName, answerFname, answerSheetName));
            fileName = "grpd_md9";
            answerFname = "";
            answerSheetName = "";
            modelPapers6to10.add(new KConstants.Topic("Model Paper 9", fileName, answerFname, answerSheetName));
            fileName = "grpd_md10";
            answerFname = "";
            answerSheetName = "";
            modelPapers6to10.add(new KConstants.Topic("Model Paper 10", fileName, answerFname, answerSheetName));


            // Paper 2013
            ArrayList<KConstants.Topic> paper2013 = new ArrayList<>();

            // Paper 01 Dec 2013    1st
            fileName = "rrb_gd_1_dec_2013_s1";
            answerFname = "";
            answerSheetName = "";
            paper2013.add(new KConstants.Topic("1-Dec-2013 S1 Paper", fileName, answerFname, answerSheetName));

            // Paper 08 Dec 2013    1st
            fileName = "rrb_gd_8_dec_2013_s1";
            answerFname = "";
            answerSheetName = "";
            paper2013.add(new KConstants.Topic("8-Dec-2013 S1 Paper", fileName, answerFname, answerSheetName));




            // Paper 2014
            ArrayList<KConstants.Topic> paper2014 = new ArrayList<>();

            // Paper 02 Nov 2014    1st
            fileName = "rrb_gd_2_nov_2014_s1";
            answerFname = "";
            answerSheetName = "";
            paper2014.add(new KConstants.Topic("2-Nov-2014 S1 Paper", fileName, answerFname, answerSheetName));

            // Paper 02 Nov 2014    2nd
            fileName = "rrb_gd_2_nov_2014_s2";
            answerFname = "";
            answerSheetName = "";
            paper2014.add(new KConstants.Topic("2-Nov-2014 S2 Paper", fileName, answerFname, answerSheetName));

            // Paper 09 Nov 2014    1st
            fileName = "rrb_gd_9_nov_2014_s1";
            answerFname = "";
            answerSheetName = "";
            paper2014.add(new KConstants.Topic("9-Nov-2014 S1 Paper", fileName, answerFname, answerSheetName));


            // September 2018 Papers
            ArrayList<KConstants.Topic> paperSep2018 = new ArrayList<>();

            // Sep 15 Shift 1
            fileName = "rrb_gd_15_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("15-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));

            // Sep 17 Shift 1
            fileName = "rrb_gd_17_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("17-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));

            // Sep 17 Shift 2
            fileName = "rrb_gd_17_sep_2018_s2";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("17-Sep-2018 Shift 2 Paper", fileName, answerFname, answerSheetName));

            // Sep 19 Shift 1
            fileName = "rrb_gd_19_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("19-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));

            // Sep 22 Shift 1
            fileName = "rrb_gd_22_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("22-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));

            // Sep 23 Shift 1
            fileName = "rrb_gd_23_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("23-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));

            // Sep 24 Shift 1
            fileName = "rrb_gd_24_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("24-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));

            // Sep 27 Shift 1
            fileName = "rrb_gd_27_sep_2018_s1";
            answerFname = "";
            answerSheetName = "";
            paperSep2018.add(new KConstants.Topic("27-Sep-2018 Shift 1 Paper", fileName, answerFname, answerSheetName));


            // October 2018 Papers
            ArrayList<KConstants.Topic> paperOct2018 = new ArrayList<>();

            // Oct 3
            fileName = "rrb_gd_3_oct_2018";
            answerFname = "";
            answerSheetName = "";
            paperOct2018.add(new KConstants.Topic("3-Oct-2018 Paper", fileName, answerFname, answerSheetName));

            // Oct 10
            fileName = "rrb_gd_10_oct_2018";
            answerFname = "";
            answerSheetName = "";
            paperOct2018.add(new KConstants.Topic("10-Oct-2018 Paper", fileName, answerFname, answerSheetName));

            // Oct 15
            fileName = "rrb_gd_15_oct_2018";
            answerFname = "";
            answerSheetName = "";
            paperOct2018.add(new KConstants.Topic("15-Oct-2018 Paper", fileName, answerFname, answerSheetName));

            // Oct 23
            fileName = "rrb_gd_23_oct_2018";
            answerFname = "";
            answerSheetName = "";
            paperOct2018.add(new KConstants.Topic("23-Oct-2018 Paper", fileName, answerFname, answerSheetName));

            // Oct 25
            fileName = "rrb_gd_25_oct_2018";
            answerFname = "";
            answerSheetName = "";
            paperOct2018.add(new KConstants.Topic("25-Oct-2018 Paper", fileName, answerFname, answerSheetName));

            // Oct 29
            fileName = "rrb_gd_29_oct_2018";
            answerFname = "";
            answerSheetName = "";
            paperOct2018.add(new KConstants.Topic("29-Oct-2018 Paper", fileName, answerFname, answerSheetName));


            // December 2018 Papers
            ArrayList<KConstants.Topic> paperDec2018 = new ArrayList<>();

            // Dec 3
            fileName = "rrb_gd_3_dec_2018";
            answerFname = "";
            answerSheetName = "";
            paperDec2018.add(new KConstants.Topic("3-Dec-2018 Paper", fileName, answerFname, answerSheetName));

            // Dec 10
            fileName = "rrb_gd_10_dec_2018";
            answerFname = "";
            answerSheetName = "";
            paperDec2018.add(new KConstants.Topic("10-Dec-2018 Paper", fileName, answerFname, answerSheetName));

            // Dec 13
            fileName = "rrb_gd_13_dec_2018";
            answerFname = "";
            answerSheetName = "";
            paperDec2018.add(new KConstants.Topic("13-Dec-2018 Paper", fileName, answerFname, answerSheetName));

            // Dec 17
            fileName = "rrb_gd_17_dec_2018";
            answerFname = "";
            answerSheetName = "";
            paperDec2018.add(new KConstants.Topic("17-Dec-2018 Paper", fileName, answerFname, answerSheetName));


            // Group D Model Papers 1 to 5
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D Model Papers 1-5", modelPapers1to5));

            // Group D Model Papers 6 to 10
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D Model Papers 6-10", modelPapers6to10));


            // Group D 2013 Papers
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D 2013 Papers", paper2013));

            // Group D 2014 Papers
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D 2014 Papers", paper2014));


            // Group D Sep 2018 Papers
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D Sep 2018 Papers", paperSep2018));

            // Group D Oct 2018 Papers
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D Oct 2018 Papers", paperOct2018));

            // Group D Dec 2018 Papers
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Group D Dec 2018 Papers", paperDec2018));


            // Free Apps
            ArrayList<KConstants.Topic> freeapps = new ArrayList<>();
            // Link topics store a URL in the file-name slot; the click handler sends any name that
            // MHelper.checkFileNameIsURL accepts to MHelper.openUrlInChrome, skipping the purchase
            // check and the paper loading.
            fileName = "market://details?id=com.example.aptitude";
            answerFname = "";
            answerSheetName = "";
            freeapps.add(new KConstants.Topic("Aptitude Practice Tests", fileName, answerFname, answerSheetName));
            fileName = "market://details?id=com.example.english";
            answerFname = "";
            answerSheetName = "";
            freeapps.add(new KConstants.Topic("English Practice Tests", fileName, answerFname, answerSheetName));
            fileName = "market://details?id=com.example.rrbntpcpapers";
            answerFname = "";
            answerSheetName = "";
            freeapps.add(new KConstants.Topic("RRB NTPC Practice Tests", fileName, answerFname, answerSheetName));
            // The order of groups in GROUP_ITEMS is the order the adapter shows, and the
            // groupPosition the click handler uses as an index.
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Free study apps", freeapps));


            // Our Website
            ArrayList<KConstants.Topic> website = new ArrayList<>();
            // The website group works the same way as the app links: a single URL topic.
            fileName = "https://www.studyportal.example";
            answerFname = "";
            answerSheetName = "";
            website.add(new KConstants.Topic("studyportal.example", fileName, answerFname, answerSheetName));
            KConstants.GROUP_ITEMS.add(new KConstants.Group("Our website", website));

        }


        // A final reference so the activity can be handed to the helpers below.
        final AppCompatActivity appcmp = this;

        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the items from onCreateOptionsMenu appear in it.
        setSupportActionBar(toolbar);

        // Initialize the Key Constants here.
        KConstants.PREV_RESULT_KEY = getResources().getString(R.string.previous_result_key);

        // InAppPurchase and Ads Status Check
        prefs = getSharedPreferences("IAP_SAVED_SETTING", MODE_PRIVATE);
        // The same preferences file is reopened in onCreateOptionsMenu, and all purchase flags
        // live in it.
        if (debugLogging) Log.e(logTag, "#### checkIAPValidityDuringLoad");

        // Three states: IAP_LOCK_PURCHASE set means ads off with no further checks; no KIAP_KYE
        // means ads on, plus a purchase query when online; KIAP_KYE without the lock means ads off
        // until validateBeforeProceed rechecks.
        if (prefs.getBoolean("IAP_LOCK_PURCHASE", false)) {
            // Locked . We dont care anything.Disable Ads.
            if (debugLogging) Log.e(logTag, "#### checkIAPValidityDuringLoad Item Already Locked.");
            setListBottomMargin(0);
            disableAds();
        } else if (!prefs.getBoolean("KIAP_KYE", false)) {

            // KIAP_KEY NOT IN Shared PRef . First time

            if (debugLogging)
                Log.e(logTag, "#### checkIAPValidityDuringLoad KIAP KEY NOT Found In Shared Pref.");

            // When offline no IAPHelper is made here, so iapHelper stays null.
            if (isNetworkAvailable(appcmp)) {

                // Network Available. Get Purchases

                if (debugLogging)
                    Log.e(logTag, "#### checkIAPValidityDuringLoad KIAP KEY NOT Found In Shared Pref. and NETWOKR Available");

                // The query answers later through onPurchasehistoryResponse, which may then
                // disable ads and store the purchase flags.
                iapHelper = new IAPHelper(appcmp, this, skuIds);
                iapHelper.getPurchasedItems();

            }

            // Runs right after the query starts, so ads show until a purchase result says
            // otherwise.
            enableAds();


        } else {
            if (debugLogging) Log.e(logTag, "#### checkIAPValidityDuringLoad KIAP KEY Found In Shared Pref.");

            // Purchase Enabled
            disableAds();
        }


        // The animations run only on a fresh start. The list is set up on every create, as a
        // recreated activity has a new list view.
        if (savedInstanceState == null) {

            MHelper.startAnimations(appcmp);

        }
        // An empty array expands no groups, so the list starts fully collapsed.
        setupGroupList(appcmp, new int[0]);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Read fresh each time the menu is built, so a stored KIAP_KYE hides the remove-ads item.
        prefs = getSharedPreferences("IAP_SAVED_SETTING", MODE_PRIVATE);
        if (debugLogging) Log.e(logTag, "Shared KIAP KEY status " + prefs.getBoolean("KIAP_KYE", false));

        if (prefs.getBoolean("KIAP_KYE", false)) {
            menu.findItem(R.id.no_ads).setVisible(false);
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call at the end, so even handled items
        // return what the superclass returns.
        int id = item.getItemId();

        if (id == R.id.menu_item_rate) {
            // Rate the app
            MHelper.rateActionCalled(this);

        } else if (id == R.id.menu_item_share) {
            // Share the App
            MHelper.shareActionCalled(this);

        } else if (id == R.id.no_ads) {
            // Remove ads purchase

            if (isNetworkAvailable(this)) {

                // Network Available. Get Purchases

                if (iapHelper == null) {
                    // Create a new instance and Win
                    iapHelper = new IAPHelper(this, this, skuIds);
                    // On the first tap the helper is only created and asked for purchases; the
                    // purchase screen opens on a later tap, once onSkuListResponse has filled
                    // skuDetailsMap.
                    iapHelper.getPurchasedItems();
                } else {
                    //Already exist. Launch Purchase UI
                    if (!skuDetailsMap.isEmpty()) {
                        // Launches only when some details have arrived; if the map lacks
                        // "nc_noads", null is what reaches IAPHelper.
                        iapHelper.launchBillingFLow(skuDetailsMap.get("nc_noads"));
                    }
                }

            } else {
                // An offline tap only shows a toast; no helper is created.
                Toast.makeText(getApplicationContext(), "Network Not Available", Toast.LENGTH_SHORT).show();
            }


        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when no purchase query was ever started, since the helper is created lazily.
        if (iapHelper != null)
            iapHelper.endConnection();
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the user's current state
    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsMap) {
        // Replaces the field with the helper's map rather than merging into it.
        this.skuDetailsMap = skuDetailsMap;

    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // We got the update from IAP Helper.
        String key = getPBkey();
        // The purchase data and its signature are checked against the native key first; an
        // unverified purchase only shows a toast and changes no flags and no ads.
        boolean verified = Security.verifyPurchase(key, purchase.getOriginalJson(), purchase.getSignature());
        if (verified) {
            Toast.makeText(getApplicationContext(), "Purchase Successful", Toast.LENGTH_SHORT).show();
            if (debugLogging) Log.e(logTag, "#### updatePurchase " + purchase);

            // A purchase state of 1, which the history handler logs as PURCHASED, counts as bought
            // for "nc_noads"; any other product or state turns ads on and clears the stored flags.
            if (purchase.getSku().equalsIgnoreCase("nc_noads") && purchase.getPurchaseState() == 1) {


                // The flags are stored before disableAds, so validateBeforeProceed sees KIAP_KYE
                // on the next paper tap.
                saveIapPurchaseTime(purchase.getPurchaseTime());

                disableAds();

            } else {
                //Item not purchase or failed. Show Ads
                enableAds();
                clearIapPrefs();
            }

        } else
            Toast.makeText(getApplicationContext(), "Purchase verification failed", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchases) {
        // A null list changes nothing; an empty list turns ads on and clears the stored flags.
        if (debugLogging) Log.e(logTag, "#### OnPurchaseHistoryResponse=" + purchases);
        // We got the update for alreay done purchases in IAP Helper.

        if (purchases != null) {
            if (purchases.size() > 0) {
                if (debugLogging) Log.e(logTag, "#### OnPurchaseHistoryResponse=" + purchases);
                // Entries are handled in list order and each one calls enableAds or disableAds, so
                // the last entry decides the ad state, and a non-matching entry also clears flags
                // that an earlier match stored.
                for (Purchase purchase : purchases) {
                    String skuname = purchase.getSku();
                    if (debugLogging)
                        Log.e(logTag, "#### OnPurchaseHistoryResponse purchase Status = " + purchase);
                    if (skuname.equalsIgnoreCase("nc_noads") && purchase.getPurchaseState() == 1) {
                        if (debugLogging) Log.e(logTag, "#### OnPurchaseHistoryResponse purchase Status = PURCHASED");


                        // Keeps the first recorded date, since saveIapPurchaseTime writes nothing
                        // once KIAP_KYE is set.
                        saveIapPurchaseTime(purchase.getPurchaseTime());

                        disableAds();

                    } else {
                        //Item not purchase or failed. Show Ads
                        if (debugLogging)
                            Log.e(logTag, "#### OnPurchaseHistoryResponse purchase Status = NOT PURCHASED");
                        enableAds();
                        clearIapPrefs();
                    }
                }

            } //else . Empty List of purchase.
            else {
                enableAds();
                clearIapPrefs();
            }
        }
    }


    /**
     * Called before a paper opens; it returns false only when no KIAP_KYE is stored and the
     * network is down, which makes the caller show the offline dialog. Every other path returns
     * true, some after changing ads or flags.
     */
    public boolean validateBeforeProceed() {

        if (debugLogging) Log.e(logTag, "#### validateBeforeProceed .");

        // Return 'true' if Item can be opened. 'false' otherwise.

        if (prefs.getBoolean("IAP_LOCK_PURCHASE", false)) {
            // Locked . We dont care anything.Disable Ads.

            if (debugLogging) Log.e(logTag, "#### validateBeforeProceed LOCKED Purchase.");

            // A locked purchase keeps ads off on every open, with no network or date check.
            setListBottomMargin(0);
            disableAds();
            return true;

        } else if (prefs.getBoolean("KIAP_KYE", false)) {

            if (debugLogging)
                Log.e(logTag, "#### validateBeforeProceed KIAP KEY found in Shared Pref");
            // Key Found In Shared Preferences
            // Check the date
            // If < 10 days, recheck the purchases
            long dt = MHelper.dateDifference(prefs.getString("KIAP_DATE", ""));

            // The stored KIAP_DATE goes through MHelper.dateDifference and is compared with 10: a
            // difference of 3 goes on to the network check, a difference of 12 falls to the lock
            // branch.
            if (dt < 10) {

                if (debugLogging)
                    Log.e(logTag, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days");

                // Network  Test
                if (!isNetworkAvailable(this)) {
                    // Dont know the status now
                    if (debugLogging)
                        Log.e(logTag, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days && NETWORK NOT available");

                    // Offline, the stored key is accepted as it is and the paper opens.
                    return true;
                }

                if (debugLogging)
                    Log.e(logTag, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days && NETWORK Available");

                // Network Available. Get Purchases
                if (iapHelper == null) {
                    // Create a new instance and Win
                    iapHelper = new IAPHelper(this, this, skuIds);
                    // Both branches fetch purchases; the result comes back later through
                    // onPurchasehistoryResponse, and the paper opens without waiting for it.
                    iapHelper.getPurchasedItems();
                } else {
                    //Already exist. Get Purchases.
                    iapHelper.getPurchasedItems();
                }

                return true;

            } else {

                if (debugLogging) Log.e(logTag, "#### validateBeforeProceed KIAP KEY Found && purchase date >10 days");

                // Lock the purchase
                SharedPreferences.Editor editor = prefs.edit();

                // After this the first branch above handles every later call; commit writes
                // synchronously before returning.
                editor.putBoolean("IAP_LOCK_PURCHASE", true);
                editor.commit();

                // Ads are not changed here; the next call to validateBeforeProceed, or the next
                // onCreate, disables them through the lock.
                return true;
            }


        } else {
            // No KEY . First Attempt

            // Network  Test
            if (isNetworkAvailable(this)) {

                if (debugLogging)
                    Log.e(logTag, "#### validateBeforeProceed KIAP KEY NOT Found and Newtwork Available");

                // With no stored key, ads are switched on before every paper opens.
                enableAds();
                return true;

            } else {
                // No Network . Tell User
                if (debugLogging)
                    Log.e(logTag, "#### validateBeforeProceed KIAP KEY NOT Found and Newtwork NOT Available");
            }
        }
        // Reached only when no key is stored and isNetworkAvailable returned false.
        return false;
    }

    /**
     * Clears the shared ad flag, lets MHelper hide the ads, and removes the bottom space kept for
     * them.
     */
    public final void disableAds() {

        if (debugLogging) Log.e(logTag, "#### disableAds Called. ");
        KConstants.enableAllAds = false;
        MHelper.triggerDisableAds(this);

        setListBottomMargin(0);
    }

    /**
     * The reverse of disableAds: sets the shared flag, reserves 50 dp below the list, then asks
     * MHelper to show ads.
     */
    public final void enableAds() {
        if (debugLogging) Log.e(logTag, "#### enableAds Called. ");
        KConstants.enableAllAds = true;

        setListBottomMargin(50);

        MHelper.triggerEnableAds(this);

    }

    /**
     * Static entry point, called from the dialog listener with MainActivity.this.
     */
    public static void enableAdsFor(MainActivity fromThis) {
        fromThis.enableAds();
    }

    // Save the Date . Will use it later.
    public final void saveIapPurchaseTime(long purchaseTime) {

        // Writes only when KIAP_KYE is not yet set, so a stored date is never overwritten by later
        // purchase reports.
        if (!prefs.getBoolean("KIAP_KYE", false)) {
            if (debugLogging) Log.e(logTag, "#### updateIAPKeyInPrefs purchase time = " + purchaseTime);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KIAP_KYE", true);
            // The purchase time in milliseconds is formatted with the pattern "dd/MM/yyyy
            // HH:mm:ss" in the device's default locale and time zone; this string is what
            // MHelper.dateDifference later reads.
            editor.putString("KIAP_DATE", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").
                    format(new Date(purchaseTime)));

            editor.commit();
        }
    }

    /**
     * Builds the adapter over the shared GROUP_ITEMS list and installs the child click handler;
     * groupsToExpand holds group positions, and a null or empty array expands nothing.
     */
    public void setupGroupList(final AppCompatActivity context, int[] groupsToExpand) {
        groupItemList = context.findViewById(R.id.group_item_list);
        CustomAdapter adapter = new CustomAdapter(context, KConstants.GROUP_ITEMS);
        groupItemList.setAdapter(adapter);


        groupItemList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // groupPosition and childPosition index straight into GROUP_ITEMS, matching the
                // order the adapter shows.
                KConstants.Topic topic = KConstants.GROUP_ITEMS.get(groupPosition).topics.get(childPosition);
                // The tapped view and the file name are recorded before branching, so a link tap
                // also overwrites CURRENT_TEST_NAME.
                KConstants.currentSelectedView = v;

                String fname = topic.fname;
                KConstants.CURRENT_TEST_NAME = fname;
                if (MHelper.checkFileNameIsURL(fname)) {
                    MHelper.openUrlInChrome(context, fname);
                } else {
                    // Contains the FileName


                    //Check The Sate of Purchase Before Proceeding

                    if (validateBeforeProceed()) {
                        // Proceed . Its Validated

                        if (debugLogging) Log.e(logTag, "#### Validation Before Proceed on CLick is success");

                        //Start the progress bar
                        context.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                        // Hiding the frame here is what onBackPressed tests to know that a paper
                        // is open.
                        context.findViewById(R.id.frameLayout).setVisibility(View.GONE);
                        // Set Text of the Selected Question
                        TextView tview = context.findViewById(R.id.appTitle);
                        tview.setText(topic.title);

                        // Load the JSON Data
                        if (KConstants.JSON_DATA_MAP.get(topic.fname) == null) {
                            // The JSON for a topic is loaded only while the map has no entry for
                            // its file name; later opens skip the load.
                            MHelper.loadJSONDataFromFile(topic.fname, context);
                        }

                        // Load The Questions
                        MHelper.loadNewWebViewHere(context);


                    } else {

                        if (debugLogging) Log.e(logTag, "#### Validation Before Proceed on CLick is Failed.showing Alert.");
                        // Shown only when validateBeforeProceed returned false; the paper is not
                        // opened.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
                        builder.setTitle(R.string.alert_offline_support);
                        builder.setMessage(R.string.alert_offline_support_msg);
                        builder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Dismissing through OK turns ads on.
                                enableAdsFor(MainActivity.this);
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                    }
                }

                // Returning true marks the click as handled in every branch.
                return true;
            }
        });

        // If groups to expand were given then expand those groups
        if (groupsToExpand != null && groupsToExpand.length > 0) {
            // Each position must be a valid group index in GROUP_ITEMS.
            for (int pos : groupsToExpand) {
                groupItemList.expandGroup(pos);
            }

        }
    }

    /**
     * Looks up the connectivity service through the activity passed in.
     */
    public final boolean isNetworkAvailable(AppCompatActivity context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, as when nothing is connected, counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }


    /**
     * Removes all three purchase flags together, but only when KIAP_KYE is set; otherwise nothing
     * is removed, including an IAP_LOCK_PURCHASE flag.
     */
    public final void clearIapPrefs() {

        if (prefs.getBoolean("KIAP_KYE", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("KIAP_KYE");
            editor.remove("KIAP_DATE");
            editor.remove("IAP_LOCK_PURCHASE");

            editor.commit();
        }
    }

    /**
     * Converts dp to pixels with the screen density and sets the bottom margin of the listlayout
     * view; its layout params must be margin params, or the cast throws.
     */
    public void setListBottomMargin(int marginInDp) {
        View listView = findViewById(R.id.listlayout);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        final float scale = getResources().getDisplayMetrics().density;
        // The cast truncates: 50 dp at density 2.0 gives 100 px, and at density 2.625 gives 131
        // (from 131.25); 0 dp always gives 0.
        params.bottomMargin = (int) (marginInDp * scale);
        listView.setLayoutParams(params);
    }

}
