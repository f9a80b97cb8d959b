/*
 * A one-button screen whose button asks the system to view a fixed store URL, so the user can
 * install a browser.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import valmeMex.valmeMex.R;

/**
 * Shown when no browser can open the sign-in page; its button opens a browser's store page.
 */
public class MissingBrowserActivity extends Activity {
    private static final String BROWSER_STORE_URL = "market://details?id=com.android.chrome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);
        findViewById(R.id.install_browser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with a market: URI is resolved by whichever installed app handles
                // that scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER_STORE_URL)));
            }
        });
    }
}
