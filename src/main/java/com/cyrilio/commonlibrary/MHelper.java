/*
 * Static helpers for the main screen and the test page. Outgoing actions such as links, rating and
 * sharing build ACTION_VIEW or ACTION_SEND intents, and fall back to another target when the first
 * one is not found. A paper opens in two steps. First, loadJSONDataFromFile puts its text into
 * KConstants.JSON_DATA_MAP. Then loadNewWebViewHere loads test.html, whose script calls
 * TestInterface. TestInterface finds the paper by KConstants.CURRENT_TEST_NAME, so that name must
 * be set and the data loaded before the page calls it.
 */
package com.cyrilio.commonlibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/** What the main screen does beside its list: links, sharing, ads and the test page. */
public class MHelper {

    /**
     * Used both for the rating fallback and in the share text; the package name is appended to it.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    public static void startAnimations(Activity activity) {
        activity.findViewById(R.id.group_item_list).startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
    }

    /** True for the link entries of the list: http, https and market addresses. */
    public static boolean checkFileNameIsURL(String fname) {
        return fname.startsWith("http://") || fname.startsWith("https://") || fname.startsWith("market://");
    }

    public static void openUrlInChrome(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Pinning one package makes startActivity throw ActivityNotFoundException when that
        // package is absent, which sends control to the catch below.
        intent.setPackage("com.android.chrome");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No Chrome: whatever app takes the address opens it.
            intent.setPackage(null);
            // This second call has no catch, so if no app at all handles the address, the
            // exception reaches the caller.
            activity.startActivity(intent);
        }
    }

    public static void rateActionCalled(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + packageName)));
        }
    }

    public static void shareActionCalled(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + ": " + STORE_PAGE + activity.getPackageName());
        // The chooser wraps the send intent so the user picks the app; the text is the app name, a
        // colon, a space and the store page address.
        activity.startActivity(Intent.createChooser(share, "Share"));
    }

    public static void triggerEnableAds(Activity activity) {
        // Showing the banner also needs KConstants.showads, while hiding it in triggerDisableAds
        // is unconditional.
        if (KConstants.showads) activity.findViewById(R.id.adView).setVisibility(View.VISIBLE);
    }

    public static void triggerDisableAds(Activity activity) {
        activity.findViewById(R.id.adView).setVisibility(View.GONE);
    }

    /** Whole days from date ("dd/MM/yyyy HH:mm:ss") to now; 0 when date does not parse. */
    public static long dateDifference(String date) {
        try {
            // The pattern is parsed in the default time zone, and parse may stop before the end of
            // the string, ignoring trailing text.
            long then = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date).getTime();
            // toDays truncates: 36 hours ago gives 1, 12 hours ahead gives 0 and 36 hours ahead
            // gives -1.
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - then);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Keeps the text of assets/fname.json in KConstants.JSON_DATA_MAP under fname. */
    public static void loadJSONDataFromFile(String fname, Activity activity) {
        try {
            InputStream in = activity.getAssets().open(fname + ".json");
            // With \A as the delimiter, next() returns the whole stream as one token; an empty
            // file has no token, hence the empty-string branch.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            KConstants.JSON_DATA_MAP.put(fname, scanner.hasNext() ? scanner.next() : "");
            // Closing the scanner also closes the asset stream it wraps.
            scanner.close();
        } catch (IOException e) {
            // No entry is added on this path, so a later getTestData for this name returns null.
            Toast.makeText(activity, "This paper is not available", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the test page of the paper KConstants.CURRENT_TEST_NAME in the web view. */
    public static void loadNewWebViewHere(final Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // JavaScript must be on for test.html to reach the object registered next under the name
        // Android.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new TestInterface(activity), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The web view is made visible only here, after the page has finished loading.
                activity.findViewById(R.id.progressbar).setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        // Each call registers a new interface and client on the same web view and reloads the page
        // from the app's assets.
        webView.loadUrl("file:///android_asset/test.html");
    }

    /** What test.html calls as "Android", for the paper KConstants.CURRENT_TEST_NAME. */
    public static class TestInterface {
        private final SharedPreferences results;

        TestInterface(Context context) {
            // One preferences file holds results for all papers; the keys differ by paper name.
            results = context.getSharedPreferences("TEST_RESULTS", Context.MODE_PRIVATE);
        }

        @JavascriptInterface
        public String getTestData() {
            // Returns null when the current paper was never loaded or its asset was missing.
            return KConstants.JSON_DATA_MAP.get(KConstants.CURRENT_TEST_NAME);
        }

        @JavascriptInterface
        public String getPreviousResult() {
            // Returns an empty string until a result for this paper has been saved.
            return results.getString(KConstants.PREV_RESULT_KEY + KConstants.CURRENT_TEST_NAME, "");
        }

        /** Scores answers (the chosen option of each question, -1 unanswered) and stores the result. */
        @JavascriptInterface
        public String saveTestData(String answers) throws JSONException {
            // The paper text must be a JSON array of objects, each with an int "answer"; otherwise
            // JSONException goes back to the page.
            JSONArray questions = new JSONArray(getTestData());
            JSONArray chosen = new JSONArray(answers);
            int right = 0;
            int wrong = 0;
            for (int i = 0; i < questions.length(); i++) {
                // optInt returns -1 for a missing or non-numeric entry, so a short answers array
                // leaves the remaining questions unanswered, and extra entries are ignored.
                int answer = chosen.optInt(i, -1);
                if (answer == questions.getJSONObject(i).getInt("answer")) right++;
                else if (answer != -1) wrong++;
            }
            // Example: answers [1,1] against keys 1 and 0 give right 1 and wrong 1. With
            // realscore, positive 1 and negative 0.25, the score is 0.75; without realscore it is
            // 1.
            double score = KConstants.realscore ? right * KConstants.positive - wrong * KConstants.negative : right;
            // The "0.##" format drops trailing zeros and keeps at most two decimals, so 1.0 prints
            // as 1. The denominator is the question count, not the highest possible score.
            String result = "Score: " + new DecimalFormat("0.##").format(score) + "/" + questions.length();
            // commit writes synchronously, so the result is stored before the page receives it;
            // each save replaces the previous one.
            results.edit().putString(KConstants.PREV_RESULT_KEY + KConstants.CURRENT_TEST_NAME, result).commit();
            return result;
        }
    }
}
