/*
 * Creates a home-screen launcher shortcut for an app id in the background and reports the outcome
 * through toasts. The public entry point queues a network-requiring job on the shared job manager.
 * The job fetches the shortcut name and icon URL from the service, downloads and decodes the icon,
 * scales it to 192 by 192 and broadcasts the launcher install action. The shortcut's target is an
 * appsheet URI carrying the app id, and the success or failure runnable runs when the job finishes
 * or is cancelled.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.data.ShortcutInfo;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager
{
    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager() {}

    /**
     * Needs GlobalJobManager.init to have run, since queuing goes through getManager.
     */
    public static void createHomescreenShortcutWithToast(@NotNull Context context, @NotNull String appId)
    {
        createHomescreenShortcut(context, appId,
            new Runnable() {
                @Override
                public void run() {
                    Toaster.displayToast("Successfully created shortcut");
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    Toaster.displayToast("Failed to create shortcut");
                }
            });
    }


    private static void createHomescreenShortcut(@NotNull Context context, @NotNull String appId, @Nullable Runnable onSuccess, @Nullable Runnable onFailure)
    {
        GlobalJobManager.getManager().addJobInBackground(new CreateHomescreenShortcutJob(appId, context, onSuccess, onFailure));
    }


    private static void createHomescreenShortcut(Context context, String title, String appId, Bitmap bitmap)
    {
        Intent shortcutIntent = new Intent();
        // The shortcut launches whatever handles the appsheet URI; only its data is set, with no
        // action or component.
        shortcutIntent.setData(createAppSheetUriToStartApp(appId));

        Intent createShortcutIntent = new Intent();
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        // Legacy launcher broadcast; the name, icon and target intent travel as extras.
        createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(createShortcutIntent);
    }

    private static Uri createAppSheetUriToStartApp(String appId) {
        // Uri.encode keeps the id from breaking the query: an id of "a b&c" becomes "a%20b%26c".
        // createShortcut=false is part of the launch URI itself.
        String uriString = "appsheet://?appId=" + Uri.encode(appId) + "&createShortcut=false";
        return Uri.parse(uriString);
    }


    private static class CreateHomescreenShortcutJob extends Job
    {
        private static int PRIORITY = 1;

        private String appId;
        private Context context;
        private Runnable onSuccess;
        private Runnable onFailure;

        CreateHomescreenShortcutJob(@NotNull String appId, @NotNull Context context, @Nullable Runnable onSuccess, @Nullable Runnable onFailure) {
            // requireNetwork holds the job until the device reports connectivity, since both steps
            // in onRun go over the network.
            super(new Params(PRIORITY).requireNetwork());
            this.appId = appId;
            this.context = context;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override public void onAdded() { }

        @Override
        public void onRun() throws Throwable
        {
            // fetch shortcut info
            ShortcutInfo info = Services.APPSHEET.getShortcutInfo(appId).execute().body();

            Response bitmapResponse = FileDownloader.downloadFileSync(info.IconUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the decoded pixels at the image's own size, so resizeBitmap
            // does the only resize.
            options.inScaled = false;
            Bitmap returnedBitmap = BitmapFactory.decodeStream(bitmapResponse.body().byteStream(), new Rect(0, 0, 0, 0), options);
            // The response is closed after decoding so that its connection is released.
            bitmapResponse.close();

            createHomescreenShortcut(context, info.HomescreenAppName, appId, BitmapUtil.resizeBitmap(returnedBitmap, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE));
            Logger.logDebug("successfully installed homescreen shortcut for app: " + info.HomescreenAppName);
            Util.run(onSuccess);
        }

        @Override
        protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
            // Runs on cancellation; it logs the cause and calls the failure callback.
            Logger.logDebugException("failed to install homescreen shortcut", throwable);
            Util.run(onFailure);
        }

        @Override
        protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
            return null;
        }
    }
}
