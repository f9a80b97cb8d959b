/*
 * Test helpers that stand in for Android and for the page. launch and open start MainActivity
 * through the manifest and drain the main looper. js finds the bridge object registered on the
 * WebView and calls one of its methods by reflection, as page script would. waitFor and
 * scriptsUntil step the main looper while polling a condition. Both fail the test after 15
 * seconds, so background work posted back to the main thread gets to run.
 */
package valmeMex.valmeMex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import valmeMex.valmeMex.activities.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: starts the app as Android would and calls the page's
 * JavaScript interface as the WebView bridge would.
 */
final class App {
    /**
     * The guid value the tests use; tests compare what the app stores or sends against it.
     */
    static final String APP_GUID = "YOUR_APPSHEET_APP_GUID";
    /**
     * Read from MainActivity so the tests build URLs with the same host the app checks.
     */
    static final String HOST = MainActivity.getAppSheetHost();

    private App() {}

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's start: the launch intent the package manager resolves from the manifest. */
    static MainActivity launch() {
        Application app = application();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** An intent resolved through the manifest's filters, as startActivity would. */
    static MainActivity open(Intent intent) {
        // Resolution through the manifest fails if no activity matches the intent, just as a real
        // start would.
        ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
        // Makes the intent explicit, as startActivity would deliver it after resolution, before
        // MainActivity is built with it.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work posted during startup, such as the first page load, before the caller
        // inspects the activity.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.appsheet_webview);
    }

    static ShadowWebView page(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** A call on the JeeneeAndroid interface, by method name, as the page makes it. */
    static Object js(Activity activity, String name, Object... args) throws Exception {
        // The bridge object registered under the name the page uses; it is null if setupWebView
        // has not run.
        Object bridge = page(activity).getJavascriptInterface("JeeneeAndroid");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // The first declared method with a matching name and argument count is called;
            // argument types are not checked, so a wrong type fails inside invoke.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Needed because the bridge class or method may not be public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each poll step runs all tasks that are ready on the main looper, so results posted from
        // worker threads get handled.
        poll(() -> {
            ShadowLooper.idleMainLooper();
            return condition.getAsBoolean();
        });
    }

    private static void poll(BooleanSupplier step) throws InterruptedException {
        // A 15-second deadline from the first call; the assertion fails the test once it has
        // passed.
        long end = System.currentTimeMillis() + 15000;
        while (!step.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets worker threads make progress between polls.
            Thread.sleep(10);
        }
    }

    /** Runs main looper tasks one by one, collecting each script the page is given, until one equals last. */
    static List<String> scriptsUntil(Activity activity, String last) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        // The main looper's shadow lets tasks run one at a time, so each script evaluated by a
        // task can be read before the next task replaces it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        poll(() -> {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = page(activity).getLastEvaluatedJavascript();
                // Compared by identity: a task that evaluates nothing leaves the same object and
                // adds nothing, while a fresh evaluation of equal text is still recorded.
                if (script != null && (scripts.isEmpty() || script != scripts.get(scripts.size() - 1))) {
                    scripts.add(script);
                }
            }
            // Uses equals, so the wait ends once any recorded script has exactly the text of last.
            return scripts.contains(last);
        });
        return scripts;
    }
}
