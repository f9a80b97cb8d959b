/*
 * Base for activities that host one JavaScript-enabled WebView. Subclasses provide the view and
 * the bridge object. They register activity result handlers when onCreate calls
 * initializeActivityResultHandlers. Results and permission answers are routed by request code to a
 * handler map and a one-shot callback map. Scripts and dialogs are helpers that subclasses call
 * from bridge methods, which may run off the UI thread.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;

/**
 * An activity around one WebView with a JavaScript interface. Activity and permission results are
 * handed to the handler registered for their request code.
 */
public abstract class WebViewActivity extends Activity {
    /**
     * Handlers keyed by request code; they live as long as the activity and are used for every
     * result with their code.
     */
    private final Map<Integer, ActivityResultHandler> activityResultHandlers = new HashMap<>();
    /**
     * Callbacks waiting for a permission answer; each is removed when its answer arrives.
     */
    private final Map<Integer, PermissionResultCallback> permissionResultCallbacks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so that handlers exist before any result can be delivered,
        // including a result after recreation.
        initializeActivityResultHandlers();
    }

    protected abstract void initializeActivityResultHandlers();

    protected abstract WebView getWebView();

    protected abstract Object getJavascriptInterface();

    protected abstract String getJavascriptInterfaceName();

    /**
     * One handler per code; registering the same code again replaces the earlier handler.
     */
    protected void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        activityResultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for codes with no handler are ignored without error.
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        if (handler != null) {
            handler.onActivityResult(resultCode, data);
        }
    }

    /**
     * Subclasses must call this once getWebView returns the real view; until then the page has no
     * bridge and no JavaScript.
     */
    protected void setupWebView() {
        WebView webView = getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(getJavascriptInterface(), getJavascriptInterfaceName());
    }

    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * May be called from any thread; the script runs in the WebView on the UI thread.
     */
    protected void executeJavascript(final String javascript) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null callback discards whatever value the script returns.
                getWebView().evaluateJavascript(javascript, null);
            }
        });
    }

    protected void displayErrorDialog(String title, String message, String okText) {
        displayErrorDialog(title, message, okText, null);
    }

    /**
     * With a null onOk the button only closes the dialog.
     */
    protected void displayErrorDialog(String title, String message, String okText, DialogInterface.OnClickListener onOk) {
        getAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, onOk)
                .create()
                .show();
    }

    /**
     * A process-wide static switch that affects every WebView in the app, not only this one.
     */
    protected void makeWebviewDebuggable() {
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * The callback gets Success only when every permission is granted; when all already are, it
     * runs at once.
     */
    protected void explicitlyRequestPermission(List<String> permissions, int requestCode, PermissionResultCallback callback) {
        // Example: with CAMERA granted and LOCATION denied, granted holds GRANTED and DENIED,
        // allGranted ends false, and the request goes to the system.
        String[] requested = permissions.toArray(new String[0]);
        int[] granted = new int[requested.length];
        boolean allGranted = true;
        for (int i = 0; i < requested.length; i++) {
            granted[i] = checkSelfPermission(requested[i]);
            allGranted &= granted[i] == PackageManager.PERMISSION_GRANTED;
        }

        if (allGranted) {
            // Runs synchronously inside this call with the current check results, so the caller
            // must be ready to be called back before the method returns.
            callback.onPermissionResult(granted, Status.Success);
        } else {
            // Stored before the request so the answer can find it; a second request with the same
            // code replaces a callback still waiting.
            permissionResultCallbacks.put(requestCode, callback);
            requestPermissions(requested, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each callback one-shot; an answer with an unknown or already used code is
        // dropped.
        PermissionResultCallback callback = permissionResultCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }

        // An empty result counts as Failure. Otherwise any denied entry turns Success into
        // Failure: GRANTED, GRANTED gives Success, and GRANTED, DENIED gives Failure.
        Status overall = grantResults.length > 0 ? Status.Success : Status.Failure;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                overall = Status.Failure;
            }
        }
        callback.onPermissionResult(grantResults, overall);
    }
}
