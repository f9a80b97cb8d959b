/*
 * Checks with Robolectric how MainActivity drives its WebView: the URL it loads on launch and for
 * each kind of incoming intent, how the loading view follows spinner URLs and page loads, how back
 * presses go through the page, and what the JeeneeAndroid interface methods do. Each test builds a
 * fresh activity through App and then inspects the WebView's shadow, the window or the latest
 * dialog. Effects expected later are polled with App.waitFor, while direct client calls are
 * asserted at once.
 */
package valmeMex.valmeMex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.storage.NotificationSubscriptionStore;
import valmeMex.valmeMex.web.MainWebViewClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmeMex.valmeMex.App.APP_GUID;
import static valmeMex.valmeMex.App.HOST;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed prefix of the start URL, up to the closeAfterSync value. Tests append "false&" for a
     * plain launch or "true&" for a sync-and-close navigation, and match only the prefix where the
     * rest of the query may vary.
     */
    private static final String START_URL_START = HOST + "?appver=1.0&android=true&from=" + APP_GUID + "&closeAfterSync=";

    @Test
    public void startLoadsTheStartUrlWithTheInterfaceAndClient() {
        MainActivity activity = App.launch();
        WebView webView = App.webView(activity);
        ShadowWebView page = shadowOf(webView);

        assertNotNull(page.getJavascriptInterface("JeeneeAndroid"));
        assertTrue(page.getWebViewClient() instanceof MainWebViewClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Only the ends of the start URL are pinned: closeAfterSync is false after a launch, and
        // the query ends with a wlg value built from APP_GUID and whitelabel=true.
        assertTrue(page.getLastLoadedUrl().startsWith(START_URL_START + "false&"));
        assertTrue(page.getLastLoadedUrl().endsWith("&wlg=appsheet-" + APP_GUID + "&whitelabel=true"));
        // The loading view is visible from the start, before any page has finished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void intentsLoadHostUrlsAndAppsAndRefuseOthers() {
        // A url extra on HOST is loaded exactly as given.
        MainActivity activity = App.open(new Intent(Intent.ACTION_MAIN).setPackage("valmeMex.valmeMex")
                .putExtra("url", HOST + "/page"));
        ShadowWebView page = App.page(activity);
        assertEquals(HOST + "/page", page.getLastLoadedUrl());
        // Finishing that page clears the history, so Back cannot return to a page from before the
        // intent.
        page.getWebViewClient().onPageFinished(App.webView(activity), HOST + "/page");
        assertTrue(page.wasClearHistoryCalled());

        // A url extra on another host is not loaded; the activity falls back to the start URL.
        activity = App.open(new Intent(Intent.ACTION_MAIN).setPackage("valmeMex.valmeMex")
                .putExtra("url", "https://elsewhere.example/page"));
        assertTrue(App.page(activity).getLastLoadedUrl().startsWith(START_URL_START));

        // The returnticket parameter is encoded inside the login deep link and must come out
        // decoded to HOST + "/ticket" before it is loaded.
        activity = App.open(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://login?returnticket=" + Uri.encode(HOST + "/ticket"))));
        assertEquals(HOST + "/ticket", App.page(activity).getLastLoadedUrl());

        // An appId other than this app's, here and as a template extra below, also falls back to
        // the start URL.
        activity = App.open(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://?appId=other-app&createShortcut=false")));
        assertTrue(App.page(activity).getLastLoadedUrl().startsWith(START_URL_START));

        activity = App.open(new Intent(Intent.ACTION_MAIN).setPackage("valmeMex.valmeMex").putExtra("template", "other-app"));
        assertTrue(App.page(activity).getLastLoadedUrl().startsWith(START_URL_START));
    }

    @Test
    public void loadingViewFollowsSpinnerMethodsAndPageLoads() throws Exception {
        MainActivity activity = App.launch();
        WebView webView = App.webView(activity);
        WebViewClient client = App.page(activity).getWebViewClient();
        View loadingView = activity.findViewById(R.id.loading_view);
        String loaded = App.page(activity).getLastLoadedUrl();

        // jeenee_method URLs are consumed (true is returned) and act on the loading view, whose
        // change is awaited rather than asserted at once.
        assertTrue(client.shouldOverrideUrlLoading(webView, HOST + "/jeenee_method?method=StopSpinner"));
        App.waitFor(() -> loadingView.getVisibility() == View.INVISIBLE);
        assertTrue(client.shouldOverrideUrlLoading(webView, HOST + "/jeenee_method?method=StartSpinner"));
        App.waitFor(() -> loadingView.getVisibility() == View.VISIBLE);
        // An unknown method loads nothing: the last loaded URL stays the same.
        client.shouldOverrideUrlLoading(webView, HOST + "/jeenee_method?method=Unknown");
        assertEquals(loaded, App.page(activity).getLastLoadedUrl());

        App.js(activity, "hideLoadingView");
        App.waitFor(() -> loadingView.getVisibility() == View.INVISIBLE);
        App.js(activity, "navigateToApp", APP_GUID, "");
        App.waitFor(() -> loadingView.getVisibility() == View.INVISIBLE);
        client.shouldOverrideUrlLoading(webView, HOST + "/jeenee_method?method=StartSpinner");
        // A finished page hides the loading view even after a StartSpinner call.
        client.onPageFinished(webView, loaded);
        App.waitFor(() -> loadingView.getVisibility() == View.INVISIBLE);

        // Other HOST URLs are also consumed, but they are loaded into this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, HOST + "/other"));
        assertEquals(HOST + "/other", App.page(activity).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseOffersToClose() throws Exception {
        MainActivity activity = App.launch();
        ShadowWebView page = App.page(activity);

        // Back is not handled natively; it evaluates JeeneeAndroid.goBack(true) so the page
        // decides, and the page's goBack call is then simulated below.
        activity.onBackPressed();
        assertEquals("JeeneeAndroid.goBack(true);", page.getLastEvaluatedJavascript().trim());

        page.setCanGoBack(true);
        App.js(activity, "goBack", true);
        // With history available, goBack steps the WebView back exactly once.
        App.waitFor(() -> page.getGoBackInvocations() == 1);

        page.setCanGoBack(false);
        App.js(activity, "goBack", true);
        // Without history, goBack shows the close dialog instead.
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.close_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.close_dialog_subtitle), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button moves the task to the back rather than finishing the activity.
        App.waitFor(() -> shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void appLevelCalls() throws Exception {
        MainActivity activity = App.launch();
        ShadowWebView page = App.page(activity);

        App.js(activity, "navigateToApp", APP_GUID, "#view");
        // The hash is appended after the whitelabel flag, e.g. "#view" gives
        // "...&whitelabel=true#view".
        App.waitFor(() -> page.getLastLoadedUrl().endsWith("&whitelabel=true#view"));
        App.js(activity, "navigateToAppAndCloseAfterSync", APP_GUID, "#sync");
        App.waitFor(() -> page.getLastLoadedUrl().startsWith(START_URL_START + "true&"));

        // setCurrentAppGuid writes to the same preference set that NotificationSubscriptionStore
        // uses, so both guids appearing shows that neither write replaces the other's entry.
        App.js(activity, "setCurrentAppGuid", "guid-1");
        new NotificationSubscriptionStore(activity).subscribeForNotifications("guid-2");
        Set<String> subscribed = activity.getSharedPreferences("notification_subscriptions", 0).getStringSet("subscribed_app_guids", null);
        assertTrue(subscribed.contains("guid-1") && subscribed.contains("guid-2"));

        CookieManager.getInstance().setCookie(HOST, "a=b");
        // Cookie clearing is checked straight after the call, with no waiting.
        App.js(activity, "clearCookies");
        assertNull(CookieManager.getInstance().getCookie(HOST));

        App.js(activity, "setStatusBarColor", "#336699");
        App.waitFor(() -> activity.getWindow().getStatusBarColor() == Color.parseColor("#336699"));
        // An unparsable colour is ignored: the bar keeps #336699.
        App.js(activity, "setStatusBarColor", "not a colour");
        App.waitFor(() -> activity.getWindow().getStatusBarColor() == Color.parseColor("#336699"));

        App.js(activity, "enableWebViewDebugging");
        // closeAppSheet with an empty argument finishes the activity, checked without waiting.
        App.js(activity, "closeAppSheet", "");
        assertTrue(activity.isFinishing());
    }
}
