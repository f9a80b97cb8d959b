/*
 * Robolectric tests of how the app hands links and actions to other activities and apps. Each test
 * launches MainActivity through App and drives the page bridge or the WebViewClient. It then reads
 * the next started intent from the activity's shadow. An activity such as the PDF viewer is also
 * built from that intent. A MockWebServer serves the PDF; it is shut down early to make a download
 * fail.
 */
package valmeMex.valmeMex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.activities.MissingBrowserActivity;
import valmeMex.valmeMex.activities.PdfViewerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalTest {
    /**
     * A two-page PDF. Page 3 inherits the 200 by 100 MediaBox from its Pages node, and page 4 sets
     * its own 300 by 150.
     */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 100] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 150] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    /**
     * One server per test instance, shut down in tearDown; calling shutdown twice after
     * viewPdf(null) is allowed.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Intent started(Activity activity, Class<?> expected) {
        // Pops the next started intent, so each call checks the next start in order; a test with
        // no start left gets null and fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** With no body the server is down. */
    private PdfViewerActivity viewPdf(String body) throws Exception {
        // The URL is taken before any shutdown, so it points at a port where nothing answers any
        // more.
        String url = server.url("/doc.pdf").toString();
        if (body == null) {
            server.shutdown();
        } else {
            server.enqueue(new MockResponse().setBody(body));
        }
        MainActivity activity = App.launch();
        App.js(activity, "externalLink", url);
        // The intent that externalLink started is used to build the viewer, the way the system
        // would open it.
        return Robolectric.buildActivity(PdfViewerActivity.class, started(activity, PdfViewerActivity.class)).setup().get();
    }

    @Test
    public void pdfLinksAreDownloadedAndShownPageByPage() throws Exception {
        PdfViewerActivity pdf = viewPdf(PDF);
        // The content view's first child is the ScrollView, and its first child is the column of
        // pages.
        ViewGroup pages = (ViewGroup) ((ViewGroup) ((ViewGroup) pdf.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The render happens after the download returns on the UI thread, so the test waits until
        // both pages are in the column.
        App.waitFor(() -> pages.getChildCount() == 2);
        BitmapDrawable second = (BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable();
        // 300 by 150 is the second page's own MediaBox, which shows that each bitmap keeps its
        // page's size.
        assertEquals(300, second.getBitmap().getWidth());
        assertEquals(150, second.getBitmap().getHeight());
        // 200 comes from the inherited MediaBox of the first page.
        assertEquals(200, ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void failedPdfDownloadIsToldToTheUser() throws Exception {
        PdfViewerActivity pdf = viewPdf(null);
        // With the server down the download fails, and the viewer's failure toast text is the
        // condition the test waits for.
        App.waitFor(() -> pdf.getString(R.string.pdf_download_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherLinksOpenInTheAppOrTheBrowserOrMaps() throws Exception {
        MainActivity activity = App.launch();
        // An https link that is not a PDF goes to ExternalContentActivity instead of the viewer.
        App.js(activity, "externalLink", "https://example.com/page");
        ExternalContentActivity external = Robolectric.buildActivity(ExternalContentActivity.class,
                started(activity, ExternalContentActivity.class)).setup().get();
        // ExternalContentActivity sets a bare WebView as its content, so it is the first child of
        // the content frame.
        WebView externalView = (WebView) ((ViewGroup) external.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/page", shadowOf(externalView).getLastLoadedUrl());

        String targetBlank = App.HOST + "/jeenee_method?method=TargetBlank";
        // true means the main WebView does not load this URL itself; the app handles it instead.
        assertTrue(App.page(activity).getWebViewClient().shouldOverrideUrlLoading(App.webView(activity), targetBlank));
        // The whole intercepted URL, query included, is passed on as the "url" extra.
        assertEquals(targetBlank, started(activity, ExternalContentActivity.class).getStringExtra("url"));

        App.js(activity, "openInNativeBrowser", "example.com/x");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/x", browser.getDataString());

        App.js(activity, "openMap", "geo:0,0?q=harbour");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("geo:0,0?q=harbour", map.getDataString());
        // Map links are sent to a fixed maps package, not to whichever app the user would pick.
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
    }

    @Test
    public void shareAndContactLinksGoToTheirApps() throws Exception {
        MainActivity activity = App.launch();
        App.js(activity, "shareText", "Subject", "Text");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));

        WebViewClient client = App.page(activity).getWebViewClient();
        // Saved so the final assertion can show that none of the links below were loaded into the
        // page.
        String loaded = App.page(activity).getLastLoadedUrl();
        assertTrue(client.shouldOverrideUrlLoading(App.webView(activity), "mailto:a@b.c?subject=S&body=B"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto address, subject and body are split into the extras that shareWithEmail puts
        // on the intent.
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(App.webView(activity), "sms:12345"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:12345", sms.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(App.webView(activity), "tel:12345"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());
        // All three links were taken over by other apps, so the page's last loaded URL is still
        // the one from before.
        assertEquals(loaded, App.page(activity).getLastLoadedUrl());
    }

    @Test
    public void signInOpensABrowserOrOffersToInstallOne() throws Exception {
        MainActivity activity = App.launch();
        App.js(activity, "GoogleSignIn", "https://accounts.example/login");
        // With no browser installed, sign-in first hides the page's loading view and then offers
        // the install screen.
        assertEquals("JeeneeAndroid.hideLoadingView();", App.page(activity).getLastEvaluatedJavascript().trim());
        MissingBrowserActivity missing = Robolectric.buildActivity(MissingBrowserActivity.class,
                started(activity, MissingBrowserActivity.class)).setup().get();
        missing.findViewById(R.id.install_browser_button).performClick();
        // The store URL the install button views is checked by its exact text.
        assertEquals("market://details?id=com.android.chrome", shadowOf(missing).getNextStartedActivity().getDataString());
        // The page can also trigger the install screen directly through the bridge.
        App.js(activity, "triggerChromeInstall");
        started(activity, MissingBrowserActivity.class);

        // A fake browser is installed so that an http or https view intent can resolve to an app.
        PackageInfo browserPackage = new PackageInfo();
        browserPackage.packageName = "org.example.browser";
        browserPackage.signatures = new Signature[] {new Signature("0123")};
        shadowOf(activity.getPackageManager()).installPackage(browserPackage);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        // The filter matches what a browser declares: VIEW, BROWSABLE and DEFAULT for http and
        // https.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        App.js(activity, "GoogleSignIn", "https://accounts.example/login");
        Intent login = shadowOf(activity).getNextStartedActivity();
        // Once a browser is found, sign-in targets that package directly instead of leaving the
        // choice to the system.
        assertEquals("org.example.browser", login.getPackage());
        assertEquals("https://accounts.example/login", login.getDataString());
        // The extra is set to 0, and -1 as the default tells a missing extra apart from that
        // value.
        assertEquals(0, login.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", -1));
    }
}
