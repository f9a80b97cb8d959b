/*
 * Handles a broadcast carrying a "referrer" extra. If the extra is a non-empty UUID string, it
 * hands the extra to HomescreenShortcutManager and then starts MainActivity with it as "appid".
 * Otherwise it logs and returns without acting.
 */
package valmeMex.valmeMex.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    private static final String REFERRER_EXTRA_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String appId = intent.getStringExtra(REFERRER_EXTRA_KEY);
        if(Util.isNullOrEmpty(appId)) {
            Logger.logDebug("referrer extra is null or empty - not automatically creating a shortcut");
            return;
        }

        try {
            // Parsed only as a check and the result is discarded; any exception, e.g. for "abc",
            // ends handling before a shortcut or launch.
            UUID.fromString(appId);
        } catch(Exception ex) {
            Logger.logDebug("referrer extra is not a guid, but: "+ appId);
            return;
        }

        HomescreenShortcutManager.createHomescreenShortcutWithToast(context, appId);

        //also, open the app
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra("appid", appId);
        // The receiver's context is not an activity, so starting one from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(launchIntent);

    }
}
