/*
 * Reads string settings from the private "config" preferences, using a string resource as the
 * fallback when the key was never saved. The pay test overrides wxpay_order_url this way.
 */
package com.fenbera.mall.util;

import android.content.Context;

import com.fenbera.mall.R;

public class SharedPrefUtils {

    public static String getString(Context context, String key, int defaultId) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, context.getString(defaultId));
    }

    public static String getWhiteList(Context context) {
        return getString(context, "white_list", R.string.white_list);
    }

    public static String getBlackList(Context context) {
        return getString(context, "black_list", R.string.black_list);
    }
}
