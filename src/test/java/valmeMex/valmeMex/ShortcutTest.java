/*
 * Checks home-screen shortcut creation against a local HTTP server that runs on HOST's port for
 * the whole class. A shortcut is requested in three ways: by a page call, by an appsheet deep
 * link, or by an install referrer broadcast. Each success is detected first by its toast and then
 * by the INSTALL_SHORTCUT broadcast, whose name, icon and launch intent are checked.
 */
package valmeMex.valmeMex;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.stubs.ShortcutServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    /**
     * The tests expect shortcuts for this id to be named "Field Inspections".
     */
    private static final String FIELD_APP = "0b9a8b36-1f4e-4c53-9a4f-2d7f3e5c6a10";
    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The port is whatever follows HOST's last colon, so HOST must end in its port; a HOST
        // ending in ":8080" gives 8080.
        server = ShortcutServer.start(Integer.parseInt(App.HOST.replaceAll(".*:", "")));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    /**
     * Waits for the success toast, then returns the first INSTALL_SHORTCUT among all of the
     * application's broadcasts; get() throws if there is none.
     */
    private static Intent installedShortcut() throws InterruptedException {
        App.waitFor(() -> "Successfully created shortcut".equals(ShadowToast.getTextOfLatestToast()));
        List<Intent> broadcasts = shadowOf(App.application()).getBroadcastIntents();
        return broadcasts.stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
    }

    @Test
    public void shortcutIsMadeFromTheHostsInfoAndOpensTheApp() throws Exception {
        MainActivity activity = App.launch();
        App.js(activity, "createShortcut", App.APP_GUID);

        Intent install = installedShortcut();
        assertEquals("valmeMex", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The icon is 192 by 192.
        assertEquals(192, icon.getWidth());
        assertEquals(192, icon.getHeight());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The launch intent is a deep link with createShortcut=false, so opening it does not ask
        // for another shortcut.
        assertEquals("appsheet://?appId=" + App.APP_GUID + "&createShortcut=false", shortcut.getDataString());

        MainActivity opened = App.open(shortcut);
        // Opening the shortcut loads the start URL for this app's id.
        assertTrue(App.page(opened).getLastLoadedUrl().contains("&from=" + App.APP_GUID + "&"));
    }

    @Test
    public void deepLinkAsksForAShortcut() throws Exception {
        App.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("appsheet://?appId=" + FIELD_APP + "&createShortcut=true")));
        assertEquals("Field Inspections", installedShortcut().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void unknownAppFailsWithAToast() throws Exception {
        // An id that the server does not know ends in the failure toast.
        App.js(App.launch(), "createShortcut", "no-such-app");
        App.waitFor(() -> "Failed to create shortcut".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void installReferrerWithAGuidMakesTheShortcutAndOpensTheApp() throws Exception {
        App.application().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "not-a-guid"));
        App.application().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        // Runs the pending broadcasts so that nothing could still be about to start; neither a
        // non-guid nor an empty referrer starts an activity.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(App.application()).getNextStartedActivity());

        // A guid referrer both installs the shortcut and starts MainActivity with that id in the
        // appid extra.
        App.application().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", FIELD_APP));
        assertEquals("Field Inspections", installedShortcut().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent started = shadowOf(App.application()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FIELD_APP, started.getStringExtra("appid"));
    }
}
