/*
 * Shows short toasts from any thread by posting them to the main looper, using a Context stored
 * once by init.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread; they are posted to the main thread. init must run first.
 */
public final class Toaster
{
    private static Context context;

    private Toaster() {}

    public static void init(Context context) {
        // The application context outlives every activity, so holding it statically keeps no
        // activity alive.
        Toaster.context = context.getApplicationContext();
    }

    public static void displayToast(final String message) {
        // The message is posted, not shown at once, so a toast requested off the main thread
        // appears only after the main looper reaches it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
