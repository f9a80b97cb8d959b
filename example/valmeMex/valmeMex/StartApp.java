/*
 * Starts the app in Robolectric the way a launcher would and prints the URL its WebView was asked
 * to load. The launch intent comes from the manifest through the package manager. The activity
 * class is taken from that intent rather than named in the test, so the test follows whichever
 * activity the manifest marks as the entry point. After setup, the main looper is drained so that
 * loads posted during startup are recorded before the URL is read.
 */
package valmeMex.valmeMex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part only. Robolectric plays Android; the app is opened the way the
 * launcher opens it, and the URL its WebView was asked to load is printed.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The package manager answers with the manifest's launcher activity; if the manifest
        // declares none, this is null and the next line throws.
        Intent launchIntent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, so a
        // wrong manifest entry fails here.
        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, the same states a real
        // launch reaches.
        Activity activity = Robolectric.buildActivity(launcher, launchIntent).setup().get();
        // Runs the tasks the activity posted to the main looper, so a load requested from a posted
        // task is seen below.
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.appsheet_webview);
        // getLastLoadedUrl is null when nothing was loaded, and the printout then shows "null".
        System.out.println("WebView loads: " + Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
