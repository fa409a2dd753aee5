/*
 * Treats a click as too fast if it comes within one second of the last accepted click. Rejected
 * clicks do not move the timestamp, and one static timestamp is shared by every caller.
 */
package com.fenbera.mall.util;

import android.os.SystemClock;

public class ClickUtils {

    private static final long MIN_DELAY = 1000;
    private static long lastClickTime;

    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_DELAY) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
