/*
 * Keeps a static list of MainActivity instances in the order they were added, so callers can
 * finish them all or, through changeMainView, switch the newest one into main view.
 */
package com.fenbera.mall.activity;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityController {

    private static ArrayList<MainActivity> activities = new ArrayList<>();

    public static void add(MainActivity activity) {
        activities.add(activity);
    }

    /**
     * With zero or one activity this does nothing; otherwise the last-added activity gets
     * setMainView(true) and the first-added one is finished.
     */
    public static void changeMainView() {
        if (activities.size() > 1) {
            activities.get(activities.size() - 1).setMainView(true);
            activities.get(0).finish();
        }

    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

}
