/*
 * Boots the app's launcher activity in Robolectric by running this class through JUnit, so the one
 * test method does the work. main prints each failure's stack trace to standard error and exits
 * with 0 only when every test passed. launch gets the launch intent from the package manager and
 * loads the activity class it names. It then drives that activity through create, start and
 * resume, and prints the WebView's last loaded URL and the permissions it last requested.
 */
package com.example.newbookcity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start under Robolectric, its host here: launches what the manifest names, as Android would. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        var intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.newbookcity");
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        var launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).create().start().resume().get();
        WebView webView = activity.findViewById(R.id.wb_view);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("permissions requested: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
