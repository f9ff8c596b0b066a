/*
 * Robolectric tests of opening a paper. They cover loading its JSON into KConstants.JSON_DATA_MAP,
 * showing test.html with the Android interface, going back with the back button, scoring answers
 * through MHelper.TestInterface, and the toast for a missing asset. setUp clears the static
 * JSON_DATA_MAP so that papers loaded by earlier tests do not carry over.
 */
package com.cyrilio.rrbgroupd;

import static com.cyrilio.rrbgroupd.MainActivityTest.clickChild;
import static com.cyrilio.rrbgroupd.MainActivityTest.start;
import static com.cyrilio.rrbgroupd.MainActivityTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrilio.commonlibrary.KConstants;
import com.cyrilio.commonlibrary.MHelper;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PaperTest {

    @Before
    public void setUp() throws IOException {
        Start.installCertificate();
        KConstants.JSON_DATA_MAP.clear();
    }

    @Test
    public void paperOpensItsTestPageAndBackSavesAndShowsTheList() {
        MainActivity activity = start();
        TextView title = activity.findViewById(R.id.appTitle);

        // Group 0, child 0 is the paper grpd_md1, titled Model Paper 1; tapping it hides the list
        // and loads the paper's text.
        clickChild(0, 0);
        assertEquals("Model Paper 1", title.getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.frameLayout));
        // The progress bar shows until the web view client reports that the page has loaded.
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressbar));
        assertTrue(KConstants.JSON_DATA_MAP.get("grpd_md1").contains("sodium"));

        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/test.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof MHelper.TestInterface);
        // Robolectric does not load the page, so onPageFinished is called by hand to check that
        // the web view replaces the progress bar.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, visibility(activity, R.id.progressbar));

        activity.onBackPressed();
        // The first back press asks the page to save, then returns to the list and restores the
        // app title. The second back press, with no paper open, finishes the activity.
        assertEquals("saveTestData();", shadow.getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, visibility(activity, R.id.frameLayout));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersAreScoredAndKeptAsThePreviousResult() throws JSONException {
        MainActivity activity = start();
        clickChild(0, 0);
        // The interface is taken from the web view, so it reads the CURRENT_TEST_NAME that the
        // click set.
        MHelper.TestInterface page = (MHelper.TestInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
        assertEquals("", page.getPreviousResult());

        // grpd_md1's answers are options 1 and 0.
        assertEquals("Score: 1/2", page.saveTestData("[1,1]"));
        KConstants.realscore = true;
        KConstants.negative = 0.25;
        // With realscore and negative 0.25, the score is 1 times positive minus 0.25, which gives
        // 0.75, so positive is 1 here.
        assertEquals("Score: 0.75/2", page.saveTestData("[1,1]"));
        // For [-1,0], the first question is unanswered and the second right, so nothing is
        // deducted and the score is 1.
        assertEquals("Score: 1/2", page.saveTestData("[-1,0]"));
        // The static settings are put back so that tests run after this one score by count again.
        KConstants.realscore = false;
        KConstants.negative = 0.0;
        // The last save wins; it is stored under the previous_result_key string plus the paper
        // name, as the direct read below confirms.
        assertEquals("Score: 1/2", page.getPreviousResult());
        assertEquals("Score: 1/2", activity.getSharedPreferences("TEST_RESULTS", 0)
                .getString(activity.getString(R.string.previous_result_key) + "grpd_md1", null));
    }

    @Test
    public void paperWithoutDataFileShowsToastAndStoresNothing() {
        MainActivity activity = start();

        // No asset named no_such_paper.json exists, so the IOException path shows the toast and
        // adds no map entry.
        MHelper.loadJSONDataFromFile("no_such_paper", activity);
        assertEquals("This paper is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(KConstants.JSON_DATA_MAP.containsKey("no_such_paper"));
    }
}
