/*
 * Hosts one web app inside a WebView and connects its page script to native features. onCreate
 * wires the offline cache, photo storage and notification store, then sends the launching intent
 * through handleIntent and falls back to loading the start URL for APP_GUID. Page script calls the
 * JeeneeAndroid bridge to pick photos, scan codes, cache files, navigate or style the window. The
 * activity answers by running JavaScript whose "{0}" placeholder is filled with the result. The
 * photo flow passes currentPhotoToken and currentJavascriptPhotoCallback from the permission
 * request to the picker dialog, then the activity result handlers, then returnPhoto, so those
 * steps must run in that order.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.GoogleNativeLoginHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.storage.NotificationSubscriptionStore;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

public class MainActivity extends WebViewActivity {
    public static final String APP_ID_EXTRA_KEY = "appid";
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";

    private static final String DEFAULT_APP_TEMPLATE = "default";
    private static final String DEFAULT_APP_LONG_NAME = "";
    private static final String DEFAULT_APP_VERSION = "";

    /**
     * The only guid startApp will load; every startApp overload silently ignores any other guid
     * and leaves currentAppGuid unchanged.
     */
    private static final String APP_GUID = "YOUR_APPSHEET_APP_GUID";

    public static final String OPEN_URL_EXTRA_KEY = "url";
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";

    /**
     * Activity request codes, each bound to its result handler in
     * initializeActivityResultHandlers; PERMISSION_REQUEST_FOR_CAMERA is a permission request
     * code, a separate channel, so sharing the value 0 with TAKE_PHOTO_REQUEST_CODE does not
     * collide.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 0;

    /**
     * Width handed to getBitmapForToken when resizing a photo for getBase64Photo;
     * setMaxImageResolution replaces it for the rest of the activity's life.
     */
    private static final int DEFAULT_PHOTO_WIDTH = 600;

    private OfflineCache offlineCache;
    private PhotoStorage photoStorage;
    private NotificationSubscriptionStore subscriptionStore;
    private WebView webView;

    private String currentAppGuid;
    private String currentAppLongName;

    private String backButtonJavascript;
    /**
     * Set by getTakePhotoIntent or handleChoosePhotoResult, read by
     * executeJavascriptPhotoCallback, and cleared only by returnPhoto.
     */
    private String currentPhotoToken;
    /**
     * Stored only after the photo permissions succeed and never cleared, so a later camera or
     * gallery result reuses the last callback the page supplied.
     */
    private String currentJavascriptPhotoCallback;
    private int photoWidth;
    private View loadingView;
    /**
     * Raised when an intent's URL extra is loaded; getAndResetShouldClearHistoryAfterLoad reads it
     * once and lowers it.
     */
    private boolean clearHistoryAfterLoad;
    private String cachedAppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated and webView looked up before super.onCreate, so the field is
        // already set if the base class reaches getWebView during its own onCreate.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.appsheet_webview);
        super.onCreate(savedInstanceState);
        offlineCache = new OfflineCache(this);
        OfflineCacheDumpAppPlugin.setListener(offlineCache.getCommandListener());
        photoStorage = new PhotoStorage(this);
        subscriptionStore = new NotificationSubscriptionStore(this);
        loadingView = findViewById(R.id.loading_view);
        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;
        photoWidth = DEFAULT_PHOTO_WIDTH;
        // From here currentAppGuid equals APP_GUID, so handleIntent restarts only when an intent
        // carries a different guid.
        currentAppGuid = APP_GUID;
        setupWebView();

        // Loaded once here and run on every back press instead of the default back behaviour.
        backButtonJavascript = AssetHelper.getAsset(this, "back.js");
        // Cache completion and progress are forwarded to page script; both listeners are removed
        // again in onDestroy.
        offlineCache.setCacheCompletedListener(new OfflineCache.CacheCompletedListener() {
            @Override
            public void onCachingComplete(CachingCompletionInfo info) {
                sendCachingComplete(info);
            }
        });
        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(CachingProgressInfo info) {
                sendCachingProgress(info);
            }
        });
        // Falls back to the default start URL whenever handleIntent started no load. For example,
        // an intent carrying APP_GUID returns false because that guid is already current, so this
        // call loads it. An intent carrying another guid also returns false, because startApp
        // ignores that guid, so the default app still opens.
        if (!handleIntent(getIntent())) {
            startApp(currentAppGuid);
        }
        // Initial colour only; page script can change it through the bridge's setStatusBarColor.
        setStatusBarColor(Color.BLACK);
    }

    @Override
    protected void initializeActivityResultHandlers() {
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });
        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });
    }

    /**
     * The return value is ignored here, so an intent that loads nothing leaves the current page in
     * place rather than restarting the app.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Checks, in order: a URL extra, a template extra, an appid extra, then the intent's data URI.
     * Returns true only when a load was started: a URL extra on the host, a login return ticket,
     * or APP_GUID when it differs from currentAppGuid.
     */
    private boolean handleIntent(Intent intent) {
        String startingAppGuid;
        boolean createShortcut;

        if (intent.hasExtra(OPEN_URL_EXTRA_KEY)) {
            String url = intent.getStringExtra(OPEN_URL_EXTRA_KEY);
            // Only URLs whose scheme and host match the configured host are loaded; any other URL
            // extra falls through to the guid checks below.
            if (isAppSheetUrl(url)) {
                clearHistoryAfterLoad = true;
                webView.loadUrl(url);
                return true;
            }
        }

        if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            startingAppGuid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            createShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        }
        else if (intent.hasExtra(APP_ID_EXTRA_KEY)) {
            startingAppGuid = intent.getStringExtra(APP_ID_EXTRA_KEY);
            createShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        }
        else if (intent.getData() != null) {
            Uri startingUri = intent.getData();

            // A data URI whose host is "login" carries a returnticket query value, which is loaded
            // only if it points at the configured host.
            if(startingUri.getHost().equals("login")){
                String returnTicket =  startingUri.getQueryParameter("returnticket");

                if (returnTicket != null && isAppSheetUrl(returnTicket)) {
                    webView.loadUrl(returnTicket);
                    return true;
                }
            }
            // The test looks for the name anywhere in the whole URI string, so getQueryParameter
            // can still return null; the null case falls back to the template extra just below.
            if(startingUri.toString().contains(APP_ID_QUERY_PARAMETER_NAME)){
                startingAppGuid = startingUri.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                createShortcut = startingUri.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);
            }
            else {
                startingAppGuid = null;
                createShortcut = false;
            }
            if(startingAppGuid == null){
                startingAppGuid = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }
        else{
            startingAppGuid = null;
            createShortcut = false;
        }

        // Null or empty guids do nothing at all, not even the shortcut.
        if (!Util.isNullOrEmpty(startingAppGuid)) {
            if (createShortcut) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, startingAppGuid);
            }

            // Equal guids cause no reload, so re-sending the running app keeps its current page
            // and returns false.
            if (!currentAppGuid.equals(startingAppGuid)) {
                startApp(startingAppGuid);
                // Returns true only for APP_GUID, because startApp loaded nothing for any other
                // guid and the caller must still start the default.
                return APP_GUID.equals(startingAppGuid);
            }
        }

        return false;
    }

    /**
     * Reads versionName once and caches it; on failure DEFAULT_APP_VERSION is cached too, so the
     * package lookup is attempted at most once per instance.
     */
    private String getAppVersion(){
        if (cachedAppVersion != null){
            return cachedAppVersion;
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            cachedAppVersion = pInfo.versionName;
        }
        catch (Exception ex){
            Logger.logDebugException("failed to get version name", ex);
            cachedAppVersion = DEFAULT_APP_VERSION;
        }

        return cachedAppVersion;
    }

    /**
     * The system property "valmeMex.host" points the app at another host, such as a stand-in on
     * this machine.
     */
    public static String getAppSheetHost() {
        // A set system property overrides the built-in default host; every start URL and the
        // isAppSheetUrl check follow this value.
        return System.getProperty("valmeMex.host", "https://www.appsheet.com");
    }

    /**
     * Compares only scheme and host, case-insensitively; path, port and query are ignored. A URL
     * with any path on the same host passes, while the same host over a different scheme fails. A
     * null URL yields false.
     */
    private static boolean isAppSheetUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri base = Uri.parse(getAppSheetHost());
        Uri candidate = Uri.parse(url);
        return base.getScheme().equalsIgnoreCase(candidate.getScheme())
                && base.getHost().equalsIgnoreCase(candidate.getHost());
    }

    /**
     * Builds the query after the host, with the hash appended last. For appGuid G and hash "#h"
     * the result is the host, then "?appver=", the version,
     * "&android=true&from=G&closeAfterSync=false" and the remaining fixed parameters, ending
     * "&whitelabel=true#h". The wlg value always uses APP_GUID, whatever appGuid is.
     */
    private String getStartUrlForApp(String appGuid, String hash, boolean closeAfterSync) {
        String startUrl = "?appver=" + getAppVersion() + "&android=true&from=" + appGuid + "&closeAfterSync=" + closeAfterSync + "&a=1t&osv=" + Build.VERSION.RELEASE;
        startUrl = startUrl + "&wlg=appsheet-" + APP_GUID;

        startUrl = startUrl + "&whitelabel=true";

        return getAppSheetHost() + startUrl + hash;
    }

    private String getStartUrlForApp(String appGuid) {
        return getStartUrlForApp(appGuid, "", false);
    }

    /**
     * Also called from the bridge, whose methods run on a WebView background thread, so the view
     * change is posted to the UI thread.
     */
    public void hideLoadingView() {
        // ensure this is run on the UI Thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        // Replaces the client set by the base setup with one that has access to the offline cache
        // and photo storage.
        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    private void startApp(String appGuid) {
        if(appGuid.equals(APP_GUID)) {
            currentAppGuid = appGuid;
            webView.loadUrl(getStartUrlForApp(appGuid));
        }
    }

    private void startApp(String appGuid, String hash) {
        if(appGuid.equals(APP_GUID)) {
            currentAppGuid = appGuid;
            webView.loadUrl(getStartUrlForApp(appGuid, hash, false));
        }
    }

    private void startApp(String appGuid, String hash, boolean closeAfterSync){
        if(appGuid.equals(APP_GUID)) {
            currentAppGuid = appGuid;
            webView.loadUrl(getStartUrlForApp(appGuid, hash, closeAfterSync));
        }
    }

    @Override
    @NotNull
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    public String getCurrentAppLongName() {
        return this.currentAppLongName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        offlineCache.clearCacheCompletedListener();
        offlineCache.clearCacheProgressListener();
    }

    /**
     * Item 0 launches the camera and item 1 the gallery; item 2 (cancel) matches no case, so the
     * dialog just closes and no result handler runs.
     */
    private void openPhotoPickerDialog() {
        Resources r = getResources();
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(r.getString(R.string.select_photo_source_title));
        builder.setItems(
                new String[] {
                        r.getString(R.string.take_photo_source),
                        r.getString(R.string.choose_existing_source),
                        r.getString(R.string.cancel)
                },
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case 0:
                                startActivityForResult(getTakePhotoIntent(), TAKE_PHOTO_REQUEST_CODE);
                                break;
                            case 1:
                                startActivityForResult(getChoosePhotoIntent(), CHOOSE_PHOTO_REQUEST_CODE);
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * The target file and its token are created before the camera starts, because the camera
     * writes to EXTRA_OUTPUT and handleTakePhotoResult finds the file only through
     * currentPhotoToken.
     */
    private Intent getTakePhotoIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PhotoStorage.FileTokenPair photoFile = photoStorage.createUniqueFile();
        currentPhotoToken = photoFile.getToken();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile.getFile()));
        return intent;
    }

    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The callback template comes back through the result intent, as set by scanCode. Backslashes
     * are escaped first so the backslashes added by later replacements are not doubled again. For
     * example, the text a'b becomes a\'b, and "f('{0}')" becomes "f('a\'b')".
     */
    private void handleScanResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            String callback = data.getStringExtra("callback");
            String barcode = data.getStringExtra("text").replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
            String filledCallback = callback.replace("{0}", barcode);
            executeJavascript(filledCallback);
        }
    }

    /**
     * Broadcasts a media scan for the new file, then fixes its orientation in place. A rotation
     * failure is only logged, and the page callback still runs with the unrotated file.
     */
    private void handleTakePhotoResult(int resultCode, Intent data){
        if (resultCode == RESULT_OK){
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String photoPath = photoStorage.getFilePathOrUriForToken(currentPhotoToken);
            mediaScanIntent.setData(Uri.parse(photoPath));
            sendOrderedBroadcast(mediaScanIntent, null);

            try {
                BitmapUtil.rotateToCorrectOrientation(photoPath);
            }
            catch (IOException e){
                Logger.logDebug("failed to rotate bitmap to correct orientation");
            }

            executeJavascriptPhotoCallback();
        }
        else {
            Logger.logDebug("did not successfully take a photo");
        }
    }

    /**
     * A gallery pick has no file created in advance, so its content URI string is stored under a
     * fresh random token. The page then uses the same token flow as the camera.
     */
    private void handleChoosePhotoResult(int resultCode, Intent data){
        if (resultCode == RESULT_OK){
            String path = data.getDataString();
            String token = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(token, path);
            currentPhotoToken = token;
            executeJavascriptPhotoCallback();
        }
        else {
            Logger.logDebug("did not succesfully choose a photo");
        }
    }

    /**
     * The token is wrapped in single quotes: a callback "onPhoto({0})" with token t1 runs as
     * "onPhoto('t1')".
     */
    private void executeJavascriptPhotoCallback(){
        if (currentJavascriptPhotoCallback != null) {
            String filledCallback = currentJavascriptPhotoCallback.replace("{0}", "'" + currentPhotoToken + "'");
            Logger.logDebug("evaluating following javascript as photo callback: " + filledCallback);
            executeJavascript(filledCallback);
        }
        else {
            Logger.logDebug("no javascript callback for current photo");
        }
    }

    /**
     * The suffix test covers the whole string, so a URL with a query after ".pdf" goes to
     * ExternalContentActivity rather than the PDF viewer.
     */
    private void resolveAndStartExternalUrl(String url) {
        if (url.endsWith(".pdf")) {
            Intent intent = new Intent(this, PdfViewerActivity.class);

            intent.putExtra("pdf_url", url);

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ExternalContentActivity.class);

            intent.putExtra("url", url);

            startActivity(intent);
        }
    }

    private void startIntentUri(String intentUri){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        startActivity(i);
    }

    /**
     * Back handling is left to back.js; page script can reach goBack below through the bridge's
     * goBack.
     */
    @Override
    public void onBackPressed() {
        executeJavascript(backButtonJavascript);
    }

    /**
     * Posted to the UI thread because it is reached from the bridge. History is used only when the
     * caller allows it and some exists; otherwise a dialog offers to leave, and OK moves the task
     * to the background instead of finishing the activity.
     */
    private void goBack(final boolean useBrowserBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useBrowserBack && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // nothing left to go back to, offer to leave the app
                    displayErrorDialog(getString(R.string.close_dialog_title),
                            getString(R.string.close_dialog_subtitle),
                            getString(R.string.close_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            });
                }
            }
        });
    }

    /**
     * Exposed to page script under NAME; its methods run off the UI thread, so those that touch
     * the WebView or views post their work with runOnUiThread.
     */
    private class JeeneeAndroidJavascriptInterface {
        public static final String NAME = "JeeneeAndroid";

        @JavascriptInterface
        public void GoogleSignIn(String loginUrl) {
            // onLogin.js runs right after the external login is started, without waiting for that
            // login to finish.
            GoogleNativeLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(loginUrl));
            executeJavascript(AssetHelper.getAsset(MainActivity.this, "onLogin.js"));
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            startActivity(new Intent(MainActivity.this, MissingBrowserActivity.class));
        }

        @JavascriptInterface
        public void openInNativeBrowser(String url){
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
        @JavascriptInterface
        public void navigateToApp(final String appGuid, final String hash) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appGuid, hash);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String hash){
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, hash, true);
                }
            });
        }

        @JavascriptInterface
        public void pushToWearable() {
            Logger.logDebug("JeeneeAndroid - pushToWearable");
            Logger.logDebug("wearable is not yet enabled");
        }

        @JavascriptInterface
        public void subscribeToApps(String currentAppGalleryOrApp, String appGuidList) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");
            // does nothing
        }

        @JavascriptInterface
        public void setImageActionToGalleryPicker() {
            Logger.logDebug("JeeneeAndroid - setImageActionToGalleryPicker");
            // does nothing
        }

        @JavascriptInterface
        public void createShortcut(String appGuid) {
            Logger.logDebug("JeeneeAndroid - createShortcut");
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appGuid);
        }

        @JavascriptInterface
        public void scanCode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanCode");
            Intent scanIntent = new Intent(MainActivity.this, ScanActivity.class);
            scanIntent.putExtra("callback", callback);
            startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void goBack(boolean useBrowserBack) {
            Logger.logDebug("JeeneeAndroid - goBack");
            MainActivity.this.goBack(useBrowserBack);
        }

        @JavascriptInterface
        public void takePhoto(final String callback) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            MainActivity.this.getPhotoFromUser(callback);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            MainActivity.this.makeWebviewDebuggable();
        }

        @JavascriptInterface
        public String getBase64Photo(String token){
            Logger.logDebug("JeeneeAndroid - getBase64Photo");
            Bitmap bitmap;
            try {
                bitmap = photoStorage.getBitmapForToken(MainActivity.this, token, photoWidth);
            }
            catch (IOException e){
                Logger.logDebugException("failed to resize photo", e);
                return "";
            }

            return BitmapUtil.bitmapToBase64(bitmap);
        }

        @JavascriptInterface
        public String returnPhoto(){
            Logger.logDebug("JeeneeAndroid - returnPhoto");
            String lastPhotoToken = currentPhotoToken;
            currentPhotoToken = null;
            return lastPhotoToken;
        }

        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            resolveAndStartExternalUrl(url);
        }

        public void externalIntent(String intentUri) {
            Logger.logDebug("JeeneeAndroid - externalIntent");
            startIntentUri(intentUri);
        }

        @JavascriptInterface
        public void shareText(String subject, String text) {
            Logger.logDebug("JeeneeAndroid - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, subject, text);
        }

        @JavascriptInterface
        public void openMap(String url) {
            Logger.logDebug("JeeneeAndroid - openMap");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }

        @JavascriptInterface
        public void clearCache() {
            offlineCache.clearCache();
        }

        @JavascriptInterface
        public void cacheFiles(final String urls, final String templatename, final String callback) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("parsing encoded url caching list of character length: " + urls.length()) ;
                    JSONArray array;
                    try {
                        array = new JSONArray(urls);
                    } catch (JSONException e) {
                        Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + urls, e);
                        return;
                    }

                    Logger.logDebug("parsed url caching list, it contained this many urls: " + array.length());

                    ArrayList<String> urlsToCache = new ArrayList<>();
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            urlsToCache.add(array.get(i).toString());
                        }
                    }
                    catch (Exception e){
                        Logger.logDebugException("failed to interpret json array", e);
                    }

                    Logger.logDebug("starting to cache files");
                    offlineCache.setCachedFilesForAppTemplate(templatename, urlsToCache.toArray(new String[urlsToCache.size()]), new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug("finished caching, running callback");
                            // use this to ensure that executing javascript happens on UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeJavascript(callback);
                                }
                            });
                        }
                    });
                }
            });
            thread.start();


        }

        @JavascriptInterface
        public void setCurrentTemplate(String templateName) {
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate");
            currentAppLongName = templateName;
        }

        @JavascriptInterface
        public void setCurrentAppGuid(String guid) {
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid");
            subscriptionStore.subscribeForNotifications(guid);
            currentAppGuid = guid;
        }

        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");
            // removeAllCookies exists only from API 21; on older versions nothing is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {}
                });
            }
        }

        @JavascriptInterface
        public void setMaxImageResolution(String width) {
            Logger.logDebug("JeeneeAndroid - setMaxImageResolution");
            // Integer.parseInt accepts only a plain decimal integer string; any other text throws
            // NumberFormatException from this call and photoWidth keeps its value.
            photoWidth = Integer.parseInt(width);
        }

        @JavascriptInterface
        public void setAuthCookie(String cookie) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
            // does nothing
        }

        @JavascriptInterface
        public void closeAppSheet(String url) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");
            finish();
        }

        @JavascriptInterface
        public void setStatusBarColor(String color){
            int parsedColor;
            try {
                parsedColor = Color.parseColor(color);
            } catch (Exception e) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + color + "\"", e);
                return;
            }

            final int finalColor = parsedColor;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(finalColor);
                }
            });
        }
    }

    /**
     * Asks for storage and camera permission together. On Failure an explanation dialog is shown,
     * and neither the callback nor the picker is set up. Otherwise the page callback is stored
     * before the picker opens, so the result handlers can fill it later.
     */
    public void getPhotoFromUser(final String callback) {
        explicitlyRequestPermission(
                Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                PERMISSION_REQUEST_FOR_CAMERA,
                new PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(int[] result, Status overallResult) {
                        if (overallResult == Status.Failure) {
                            displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                                    getResources().getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                                    getResources().getString(R.string.permission_not_granted_ok_text));
                        } else {
                            currentJavascriptPhotoCallback = callback;
                            MainActivity.this.openPhotoPickerDialog();
                        }
                    }
                });
    }

    /**
     * Passes total first, then cached: with 10 total and 3 cached the page runs
     * "onCachingProgress(10, 3);".
     */
    private void sendCachingProgress(CachingProgressInfo info) {
        executeJavascript("onCachingProgress(" + info.getTotal() + ", " + info.getCached() + ");");
    }

    /**
     * The completion type is inserted inside single quotes as a string argument.
     */
    private void sendCachingComplete(CachingCompletionInfo info) {
        executeJavascript("onCachingComplete('" + info.getType() + "');");
    }

    /**
     * Reading lowers the flag, so history is cleared for only one load after a URL extra.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean temp = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return temp;
    }
}
