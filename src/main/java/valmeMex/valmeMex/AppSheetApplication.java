/*
 * Runs once per process, before any activity, and prepares the shared helpers in order. The files
 * directory path is cached first. The file log opens next, so later startup steps can already log
 * to it. The job manager and toasts follow. Stetho's dumpapp is given two plugins, one for the log
 * and one for the offline cache.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.util.Log;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.FileNotFoundException;
import java.util.Arrays;

import valmeMex.valmeMex.debug.LogDumpAppPlugin;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.helpers.GlobalJobManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Sets up what the whole process shares: the file log, the job manager, toasts and the Stetho
 * dumpapp plugins.
 */
public class AppSheetApplication extends Application
{
    /**
     * Static so helpers without a Context can read it; it stays null until onCreate has run.
     */
    private static String filesDirPath;

    @Override
    public void onCreate() {
        super.onCreate();
        filesDirPath = getFilesDir().getAbsolutePath();

        // A log file that cannot be opened does not stop startup; only a logcat line records it.
        try {
            Logger.init(this);
        } catch (FileNotFoundException ex) {
            Log.d(Logger.LOG_TAG, "failed to open the log file");
        }
        // Called even when init failed, so the delimiter call must cope with a log that never
        // opened.
        Logger.logStartupDelimiter();

        GlobalJobManager.init(this);
        Toaster.init(this);

        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(new DumperPluginsProvider() {
                    @Override
                    public Iterable<DumperPlugin> get() {
                        // The offline cache plugin is a shared singleton instance, while a new log
                        // plugin is made each time dumpapp asks for the list.
                        return Arrays.<DumperPlugin>asList(new LogDumpAppPlugin(), OfflineCacheDumpAppPlugin.getInstance());
                    }
                })
                .build());
    }

    public static String getFilesDirPath() {
        return filesDirPath;
    }
}
