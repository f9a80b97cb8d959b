/*
 * Writes timestamped debug messages to a log file in the app's files directory and, when shouldLog
 * is set, also to logcat. init, guarded by lock, does its work once: it trims an oversized file to
 * its last 5 MB and then opens the file for appending. Until init has run, the file-writing
 * methods return without doing anything. Each write is flushed straight away, and
 * getLogFromBeginning flushes and reads the whole file back as text.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.util.Util;

public final class Logger
{
	public  static final  String  LOG_TAG             = "android-appsheet";
	private static final  String  LOG_FILE_NAME       = LOG_TAG + ".log";
	private static final  String  TEMP_LOG_FILE_NAME  = LOG_TAG + "-temp.log";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; the trim keeps this many bytes from the end of the file.
	 */
	private static final  int     MAX_LOG_FILE_SIZE   = 1024 * 1024 * 5; // 5 MB
	private static final  String  STARTUP_DELIMITER   = "**** application is starting ****";
	private static final Object  lock              = new Object();
    private static boolean       initialized       = false;
    /**
     * Controls only the logcat output; file logging depends on initialized instead.
     */
    private static boolean       shouldLog         = false;
	private static OutputStreamWriter	logWriter   = null;
    /**
     * Stored by init for getLogFromBeginning, which builds the file path from it and so needs init
     * to have run.
     */
    private static Context context;

    private Logger() {}


    private static String getPathToLogFile(Context context) {
		return Util.combinePaths(context.getFilesDir().getAbsolutePath(), LOG_FILE_NAME);
	}


	private static String getPathToTempLogFile(Context context) {
		return Util.combinePaths(context.getFilesDir().getAbsolutePath(), TEMP_LOG_FILE_NAME);
	}


	private static void ensureLogFileIsNotTooBig(Context context)
	{
		File logFile = new File(getPathToLogFile(context));
		if (!logFile.exists()) return;
		// A file at or under the limit is left untouched.
		if (logFile.length() <= MAX_LOG_FILE_SIZE) return;

        InputStream sourceInputStream;
        long i = 0;
        try {
			// The stream is advanced one byte at a time past the excess. Example: a 6 MB file
			// (6,291,456 bytes) skips 1,048,576 bytes and keeps the last 5,242,880, so the kept
			// part may begin in the middle of a line.
			sourceInputStream = new FileInputStream(getPathToLogFile(context));

			// skip everything but the last MAX_LOG_FILE_SIZE bytes
			for (i = 0; i < logFile.length() - (MAX_LOG_FILE_SIZE); i++)
            {
                sourceInputStream.read();
            }

		} catch (FileNotFoundException ex) {
			Log.d(LOG_TAG, "output log file not found");
			return;

		} catch (Exception ex) {
		    Log.d(LOG_TAG, "failed to skip bytes from beginning of log file");
		    return;
		}

        try {
            // Copies the remaining tail into a temp file; both streams are closed before the swap
            // so that the original can be deleted and the temp file moved into its place.
            try (InputStream source = sourceInputStream; OutputStream tempLog = new FileOutputStream(getPathToTempLogFile(context))) {
                IOUtils.copy(source, tempLog);
            }
            new File(getPathToLogFile(context)).delete();
			Files.move(new File(getPathToTempLogFile(context)), new File(getPathToLogFile(context)));

        } catch (IOException ex) {
            Log.d(LOG_TAG, "failed to swap temp file for real file");
        }
	}


    public static void init(Context context) throws FileNotFoundException {
        synchronized (lock)
        {
            // Repeated calls return here without reopening the writer or changing the stored
            // context.
            if (initialized) return;

            ensureLogFileIsNotTooBig(context);

            // true opens the file in append mode, so each start adds to the trimmed file rather
            // than replacing it.
            OutputStream out = new FileOutputStream(getPathToLogFile(context), true);
            logWriter = new OutputStreamWriter(out);

            Logger.context = context;
            initialized = true;
        }
    }


    public static void logStartupDelimiter()
    {

		if (shouldLog) Log.d(LOG_TAG, STARTUP_DELIMITER);
        logToFile("\n" + STARTUP_DELIMITER + "\n");
    }


    public static void logDebug(String message)
    {

        if (shouldLog) Log.d(LOG_TAG, message);
        logToFile(message);
    }


    public static void logDebugException(String message, Throwable ex)
    {
        if (shouldLog) Log.d(LOG_TAG, message + "\n" + ex.getMessage());
        if (shouldLog) Log.d(LOG_TAG, Util.getStackTrace(ex));
        logToFile(message, ex);
    }


    private static String getTimestamp() {
        Date date = new Date();
        String ts =  new Timestamp(date.getTime()).toString();
        return "[" + ts + "]";
    }


    private static void logToFile(String message) {
        if (!initialized) return;

        try {
            // Each message becomes one line with the timestamp in front, flushed at once so the
            // file is current when it is read back.
            logWriter.write(getTimestamp() + " " + message + "\n");
            flushLogFile();
        } catch (IOException ex) {
            Log.d(LOG_TAG, "failed to write to log file...");
        }
    }


    private static void logToFile(String message, Throwable exception)
    {
        if (!initialized) return;

        try {
            logToFile(message);
            logToFile(Util.getStackTrace(exception));
            flushLogFile();

        } catch (Exception ex) {
            Log.d(LOG_TAG, "failed to write to log file");
            return;
        }
    }


    static void flushLogFile() {
        if (!initialized) return;

        try {
            logWriter.flush();
        } catch (IOException ex) {
            Log.d(LOG_TAG, "failed to flush log file");
        }
    }


    public static String getLogFromBeginning() throws IOException
    {
        // Flushes pending writes first so the text read back includes every message logged so far.
        flushLogFile();
        try (FileInputStream is = new FileInputStream(getPathToLogFile(context))) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer);
            return writer.toString();
        }
    }

}
