/*
 * Shows short toasts from anywhere through a static context. init must run before show, which
 * MainActivity.onCreate does.
 */
package com.fenbera.mall.util;

import android.content.Context;
import android.widget.Toast;

public class XUtils {

    private static Context context;

    public static void init(Context context) {
        // Holding the application context keeps the static field from pinning an activity.
        XUtils.context = context.getApplicationContext();
    }

    public static void show(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
