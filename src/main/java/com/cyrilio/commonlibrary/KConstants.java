/*
 * Process-wide static state that the activity, the adapter and the test page all read and write:
 * flags, scoring weights, the list of groups and the loaded text of each paper. Values live as
 * long as the process, so a recreated activity sees whatever an earlier one set.
 */
package com.cyrilio.commonlibrary;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's shared state: ad and piracy flags, scoring settings, the paper groups and the papers'
 * loaded data.
 */
public class KConstants {

    public static boolean showads;
    public static boolean showInAds;
    public static boolean enableAllAds;
    public static boolean myapp;

    // Scoring: with realscore each right answer counts positive and each wrong one takes away
    // negative; without it the score is the number of right answers.
    public static boolean realscore;
    /**
     * Example: right 1 and wrong 1, with positive 1 and negative 0.25, gives 0.75.
     */
    public static double positive;
    public static double negative;

    public static char[] packer;

    /**
     * Prefix of a paper's stored result key in the TEST_RESULTS preferences; the full key is this
     * prefix plus CURRENT_TEST_NAME.
     */
    public static String PREV_RESULT_KEY = "";
    // The file name of the paper that is open.
    public static String CURRENT_TEST_NAME = "";
    public static View currentSelectedView;

    /**
     * Its order is the order of the list's headers, and each group's topics give the order of its
     * child rows.
     */
    public static final List<Group> GROUP_ITEMS = new ArrayList<>();
    // A paper's JSON text, by its file name.
    public static final HashMap<String, String> JSON_DATA_MAP = new HashMap<>();

    public static class Topic {
        public String title;
        public String fname;
        public String answerFname;
        public String answerSheetName;

        public Topic(String title, String fname, String answerFname, String answerSheetName) {
            this.title = title;
            this.fname = fname;
            this.answerFname = answerFname;
            this.answerSheetName = answerSheetName;
        }
    }

    public static class Group {
        public String title;
        public List<Topic> topics;

        public Group(String title, List<Topic> topics) {
            this.title = title;
            this.topics = topics;
        }
    }
}
