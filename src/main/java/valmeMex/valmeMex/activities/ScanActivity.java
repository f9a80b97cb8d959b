/*
 * Forwards a scan request to any app that handles the scan action and turns that app's reply into
 * this activity's result. A successful reply carries "text" and echoes back the caller's
 * "callback" extra, so the caller can route the text. Every other outcome, including having no
 * scanner app, finishes with RESULT_CANCELED.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Hands the scanning to a barcode scanner app and returns its text together with the caller's
 * "callback" extra. Cancelled, or with no scanner app, it returns RESULT_CANCELED.
 */
public class ScanActivity extends Activity {
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT_EXTRA_KEY = "SCAN_RESULT";
    private static final int SCAN_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the scanner was already started before, and its result still arrives
        // in onActivityResult, so it must not be started a second time.
        if (savedInstanceState != null) {
            return;
        }

        Intent scanIntent = new Intent(SCAN_ACTION);
        // Checked first because startActivityForResult with no matching app would throw instead of
        // returning.
        if (scanIntent.resolveActivity(getPackageManager()) == null) {
            Logger.logDebug("no barcode scanner app installed");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply counts only when it is OK and carries the scan text; a missing Intent or extra
        // is treated the same as a cancel.
        if (resultCode == RESULT_OK && data != null && data.hasExtra(SCAN_RESULT_EXTRA_KEY)) {
            Intent result = new Intent();
            // Copied unchanged from the starting intent; it is null if the caller gave none.
            result.putExtra("callback", getIntent().getStringExtra("callback"));
            result.putExtra("text", data.getStringExtra(SCAN_RESULT_EXTRA_KEY));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
