/*
 * Holds one process-wide job queue manager; init must run before getManager, which otherwise
 * throws IllegalStateException.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

public class GlobalJobManager
{
    private static JobManager manager;

    private GlobalJobManager() { }

    public static void init(Context context) {
        // A second call replaces the existing manager with a new one.
        manager = new JobManager(new Configuration.Builder(context).build());
    }

    public static JobManager getManager() {
        if (manager == null) throw new IllegalStateException("using job manager before it had a chance to init");
        return manager;
    }

}
