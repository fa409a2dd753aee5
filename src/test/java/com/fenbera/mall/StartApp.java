/*
 * Starts the app the way a launcher does, with Robolectric hosting Android. It looks up the
 * package's launch intent, builds and sets up whatever activity that intent names, then prints the
 * class name, the last URL its web view loaded, and the title text.
 */
package com.fenbera.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The launcher's part, with Robolectric as the Android host: start the app and print what its window shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenbera.mall");
        // The activity class comes from the manifest's launch component, not from a hard-coded
        // class.
        Class<?> main = Class.forName(launcher.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so onCreate has already
        // loaded its first URL.
        Activity activity = Robolectric.buildActivity(main.asSubclass(Activity.class), launcher).setup().get();
        WebView page = activity.findViewById(R.id.web_view);
        TextView title = activity.findViewById(R.id.tv_title);
        System.out.println(main.getSimpleName() + " shows " + shadowOf(page).getLastLoadedUrl() + ", title: " + title.getText());
    }
}
