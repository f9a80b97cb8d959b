/*
 * Routes a WebView's traffic for MainActivity. shouldInterceptRequest serves responses from
 * OfflineCache or PhotoStorage instead of the network. shouldOverrideUrlLoading sends mailto, sms
 * and tel links to ShareManager, lets blacklisted URLs load normally, and dispatches URLs that
 * carry a method parameter to a map of handlers. onPageFinished clears history when asked to and
 * hides the loading view. Every path acts through the shared mainActivity reference, which owns
 * the spinner, the history flag and the launching of new activities.
 */
package valmeMex.valmeMex.web;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.activities.ExternalContentActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.Util;

public class MainWebViewClient extends WebViewClient {

    private static final String URL_PHOTO_INDICATOR = "jeenee_url";
    private static final String URL_METHOD_INDICATOR = "jeenee_method";
    /**
     * Each entry is matched as a substring of the lowercased URL, so entries must be lowercase. A
     * match lets the WebView load the URL itself. The photo indicator is listed so photo URLs load
     * normally and then reach shouldInterceptRequest.
     */
    private String[] blacklistedUrlOverrideSubstrings = {"_page=", URL_PHOTO_INDICATOR, "about:blank", "account/login"};
    /**
     * Keyed by the value of the method query parameter and filled once, in the constructor.
     */
    private Map<String, UrlOverrideHandler> overrideUrlHandlers;
    private PhotoStorage photoStorage;
    private OfflineCache offlineCache;
    private MainActivity mainActivity;

    public MainWebViewClient(MainActivity mainActivity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        // Running this before mainActivity is assigned works, because the handlers read the field
        // only when they run.
        initOverrideUrlHandlers();
        this.offlineCache = offlineCache;
        this.photoStorage = photoStorage;
        this.mainActivity = mainActivity;
    }

    private void initOverrideUrlHandlers() {
        overrideUrlHandlers = new HashMap<>();

        overrideUrlHandlers.put("StartSpinner", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                mainActivity.showLoadingView();
            }
        });

        overrideUrlHandlers.put("StopSpinner", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                mainActivity.hideLoadingView();
            }
        });

        // Opens the whole URL, method parameter included, in ExternalContentActivity instead of
        // this WebView.
        overrideUrlHandlers.put("TargetBlank", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String originalUrl) {

                Intent intent = new Intent(mainActivity, ExternalContentActivity.class);
                intent.putExtra("url", originalUrl);
                mainActivity.startActivity(intent);

            }
        });
    }

    private boolean isBlacklistedOverrideUrl(String url){
        boolean result = false;
        String lowerCaseUrl = url.toLowerCase();
        for (String s : blacklistedUrlOverrideSubstrings){
            if (lowerCaseUrl.contains(s)){
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The offline cache is checked before photo URLs. If the cache reports a URL but returns
        // no metadata, control falls through to the default handling at the end.
        if (offlineCache.containsCachedDataForUrl(url)){
            OfflineCache.CachedFileMetadata offlineCacheData = offlineCache.getCachedDataForUrl(url);
            FileInputStream fileInputStream = null;
            if (offlineCacheData != null){
                try {
                    fileInputStream = new FileInputStream(offlineCacheData.getFilePath());
                } catch (FileNotFoundException fnf){
                    Logger.logDebugException("failed to return cached resource for url: " + url, fnf);
                    // If the cached file cannot be opened, the request falls back to the normal
                    // network load.
                    return super.shouldInterceptRequest(view, url);
                }

                Logger.logDebug("intercepting request for url: " + url);

                return new WebResourceResponse(offlineCacheData.getMimeType(), "", fileInputStream);
            }
        } else if (url.contains(URL_PHOTO_INDICATOR)){
            // The photo is chosen by the path query parameter and is always served as image/jpeg.
            String photoPath = Uri.parse(url).getQueryParameter("path");
            InputStream requestedPhotoInputStream;
            try {
                requestedPhotoInputStream = photoStorage.openPhotoForToken(mainActivity, photoPath);
            } catch (FileNotFoundException fnfe)
            {
                Logger.logDebugException("failed to open photo file", fnfe);
                return super.shouldInterceptRequest(view, url);
            }
            return new WebResourceResponse("image/jpeg", "", requestedPhotoInputStream);
        }

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true tells the WebView that this client handled the URL. Only blacklisted URLs
        // and method URLs that fail to parse return false.
        boolean result = true;

        if (ShareManager.isMailtoUrl(url)){
            MailTo mailToUrl = MailTo.parse(url);
            ShareManager.shareWithEmail(mainActivity, mailToUrl.getTo(), mailToUrl.getSubject(), mailToUrl.getBody());
        }

        else if (ShareManager.isSmsUrl(url)){
            ShareManager.shareWithSms(mainActivity, url);
        }
        else if (ShareManager.isTelUrl(url)){
            ShareManager.shareWithTelephone(mainActivity, url);
        }
        else if (isBlacklistedOverrideUrl(url))
        {
            result = false;
        }
        else {
            if (url.contains(URL_METHOD_INDICATOR)){
                Map<String, String> methodParams;
                try {
                    methodParams = Util.getQueryStringParameters(url);
                } catch (Exception e){
                    result = false;
                    //swallow the exception
                    Logger.logDebugException("failed to get method params of url when during overriding for url=" + url, e);
                    return result;
                }

                // Without a method key, the URL is handed back to the WebView to load.
                if (!methodParams.containsKey("method")){
                    result = false;
                    Logger.logDebug("the url was in a format that should be overridden, but did not contain a method: " + url);
                    return result;
                }

                String methodName = methodParams.get("method");

                // A method URL keeps result true whether or not a handler exists or throws, so the
                // WebView never navigates to it.
                if (overrideUrlHandlers.containsKey(methodName))
                {
                    try
                    {
                        overrideUrlHandlers.get(methodName).OverrideUrl(url);
                    } catch (Exception e)
                    {
                        Logger.logDebugException("failed to override url=" + url + " with method=" + methodName, e);
                    }
                    Logger.logDebug("successfully overrode url=" + url + " with method=" + methodName);
                } else {
                    Logger.logDebug("did not contain a handler for method=" + methodName);
                }
                return result;
            }

            if (result) {
                // Any other URL is loaded in this same WebView and reported as handled.
                view.loadUrl(url);
            }
        }

        return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The flag is read and reset in one call, so each request clears history after exactly one
        // finished load.
        if (mainActivity.getAndResetShouldClearHistoryAfterLoad()){
            view.clearHistory();
        }

        // Runs on every finished page, so the spinner is hidden even if no StopSpinner call
        // arrives.
        mainActivity.hideLoadingView();
    }

    /**
     * Handlers receive the full original URL, so each one can read its own parameters from it.
     */
    private interface UrlOverrideHandler
    {
        void OverrideUrl(String originalUrl);
    }
}
