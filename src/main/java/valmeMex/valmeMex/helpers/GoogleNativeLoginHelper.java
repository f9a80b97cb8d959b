/*
 * Opens a login request URI in an external browser, falling back to MissingBrowserActivity when no
 * browser can be used. The browser comes from AppAuth's BrowserSelector with a matcher that
 * accepts every candidate, and the VIEW intent is pinned to that browser's package.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

public class GoogleNativeLoginHelper
{
    public static void initiateExternalBrowserLogin(Context context, Uri requestUri) {
        try {
            BrowserDescriptor browser = BrowserSelector.select(context, new BrowserMatcher() {
                @Override
                public boolean matches(@NonNull BrowserDescriptor browserDescriptor) {
                    return true;
                }
            });

            // A null selection and any exception from selection or launch both end in the same
            // fallback screen.
            if (browser == null) {
                handleNoSuitableBrowser(context);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Setting the package sends the intent only to the chosen browser rather than to
                // any app that can open the URI.
                intent.setPackage(browser.packageName);
                intent.setData(requestUri);
                Logger.logDebug("logging in to google using external webview");

                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);

                context.startActivity(intent);
            }
        } catch (Exception ex) {
            handleNoSuitableBrowser(context);
        }
    }

    private static void handleNoSuitableBrowser(Context context) {
        Intent intent = new Intent(context, MissingBrowserActivity.class);
        context.startActivity(intent);
    }

}
