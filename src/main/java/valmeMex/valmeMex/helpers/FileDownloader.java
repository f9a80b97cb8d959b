/*
 * Downloads files over HTTP with OkHttp and writes them to local paths, one at a time or in
 * batches. downloadFileSync sends one request with up to three attempts. downloadSync turns that
 * response into a file on disk plus a result object, and download runs downloadSync on a fresh
 * thread. downloadMultipleFiles queues one task per request on a shared five-thread pool; the
 * tasks pull requests from a shared iterator and report each result to a progress listener, and
 * the task that finishes last reports the full list. A cancellation object lets a caller stop
 * tasks that have not yet started.
 */
package valmeMex.valmeMex.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

import valmeMex.valmeMex.generic.Status;

public class FileDownloader
{
    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // constants
    //--------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 5000;
    /**
     * Five threads is both the core and the maximum size of the pool, so at most five downloads
     * run at once across every batch.
     */
    private static final int DOWNLOADER_THREAD_COUNT = 5;
    /**
     * Counts total attempts in downloadFileSync, not extra retries after the first one.
     */
    private static final int STATIC_DOWNLOAD_RETRIES = 3;

    /**
     * With core and maximum sizes equal, this keep-alive only matters if core threads are allowed
     * to time out, and that is not enabled here.
     */
    private static final int                KEEP_ALIVE_TIME = 1;
    private static final TimeUnit           KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static final String ContentTypeHeaderName = "Content-Type";

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // fields
    //--------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final OkHttpClient client = newOkHttpClient();
    /**
     * Unbounded queue: tasks beyond the five that are running wait here instead of being rejected.
     */
    private static LinkedBlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<>();
    private static ThreadPoolExecutor downloadThreadPool =
            new ThreadPoolExecutor(
                    DOWNLOADER_THREAD_COUNT,
                    DOWNLOADER_THREAD_COUNT,
                    KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT,
                    downloadQueue);


    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // public functions
    //--------------------------------------------------------------------------------------------------------------------------------------------------------

    private FileDownloader() { }

    public static void download(
            final String url,
            final String path,
            final SingleDownloadFinishedListener finishedListener) {
        // Starts a new thread for each call, outside the pool, so the listener is called on that
        // background thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                finishedListener.onFinished(FileDownloader.downloadSync(url, path));
            }
        }).start();
    }


    @Nullable
    public static Response downloadFileSync(String url) throws Exception {
        // Builds a GET for the url; OkHttp throws IllegalArgumentException for a malformed URL
        // here, before any attempt is made.
        Request request = new Request.Builder()
                .url(url)
                .build();

        int tries = 0;
        // Only thrown exceptions, such as connection failures or timeouts, lead to another
        // attempt. An HTTP error status comes back as a normal response and is returned at once.
        // Three throws in a row end in the exception below.
        while (tries < STATIC_DOWNLOAD_RETRIES) {
            try {
                return client.newCall(request).execute();
            }
            catch (Exception ex) {
                Logger.logDebug("failed to download url " + url + ", retrying (" + (STATIC_DOWNLOAD_RETRIES - tries) + " tries left)");
                tries++;
            }
        }
        throw new Exception("ran out of retries downloading from url: " + url);
    }


    /**
     * Downloads url into the file at path. Download errors, an HTTP error status and write errors
     * come back as a failure result carrying only the url, instead of being thrown.
     */
    public static SingleFileDownloadResult downloadSync(String url, String path) {
        Response            response = null;
        FileOutputStream    downloadedFileOutput = null;

        try {
            try {
                response = downloadFileSync(url);
            } catch (IOException ex) {
                Logger.logDebugException("failed to download file from url due to exception: " + url, ex);
                return SingleFileDownloadResult.newFailureResult(url);

            } catch (Exception ex) {
                Logger.logDebug("failed to download file from url: " + url);
                return SingleFileDownloadResult.newFailureResult(url);
            }

            // A completed request with a status outside 200-299, such as 404, is treated as a
            // failure and no file is written.
            if (!response.isSuccessful()) {
                Logger.logDebug("failed to download file from url: " + url + ", status " + response.code());
                return SingleFileDownloadResult.newFailureResult(url);
            }

            try {
                // Creates or truncates the file at path, then streams the whole body into it.
                downloadedFileOutput = new FileOutputStream(path);
                IOUtils.copy(response.body().byteStream(), downloadedFileOutput);

            } catch (IOException ex) {
                Logger.logDebugException("failed to write pdf to output file", ex);
                return SingleFileDownloadResult.newFailureResult(url);
            }

            // size is the body's declared content length, which OkHttp reports as -1 when the
            // server sends none; it is not a count of the bytes written. The mime type is null
            // when the header is missing.
            return new SingleFileDownloadResult(Status.Success, response.header(ContentTypeHeaderName), url, path, response.body().contentLength());

        } finally {
            // Runs on every return path above and closes whichever of the response and file stream
            // were opened; a close error on the file is only logged.
            if (response != null) response.close();
            if (downloadedFileOutput != null) {
                try {
                    downloadedFileOutput.close();
                } catch (IOException ex) {
                    Logger.logDebug("failed to close the output stream of a cached file: " + path);
                }
            }
        }
    }


    public static MultipleFileDownloadCancellation downloadMultipleFiles(
            Collection<DownloadRequest> downloadRequests,
            final MultipleFileDownloadProgressListener progressListener,
            final MultipleFileDownloadFinishedListener finishedListener) {

        // State shared by every task in this batch: the cancellation flag, the result list, and
        // one iterator that hands each task the next request.
        final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();
        final ArrayList<SingleFileDownloadResult> results = new ArrayList<>();
        final Iterator<DownloadRequest> iterator = downloadRequests.iterator();
        final Object collectionLocker = new Object();

        // Exactly one task is queued per request, so each iterator.next call under
        // collectionLocker gets a distinct request. Example: three requests queue three tasks, and
        // the task that adds the third result sees size 3 and calls onFinished.
        final int downloadTasks = downloadRequests.size();
        for (int i = 0; i < downloadTasks; i++) {
            downloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A task that starts after cancel has run returns before taking a request, so
                    // it adds no result and reports no progress; tasks already past this check
                    // keep downloading.
                    synchronized (cancellation.locker) {
                        if (cancellation.isCancelled) {
                            Logger.logDebug("offline caching cancelled");
                            return;
                        }
                    }

                    DownloadRequest request;
                    synchronized (collectionLocker) {
                        request = iterator.next();
                    }

                    SingleFileDownloadResult result = downloadSync(request.url, request.pathToStoreFile);
                    // Called from pool threads, possibly several at once, and outside any lock.
                    progressListener.onProgress(result);

                    boolean done = false;
                    synchronized (collectionLocker) {
                        results.add(result);
                        // finished only once every request has produced a result
                        done = results.size() == downloadTasks;
                    }

                    // Called outside the lock on whichever pool thread added the last result; the
                    // list passed is the same one the tasks filled.
                    if (done)  finishedListener.onFinished(new MultipleFileDownloadResult(results));
                }
            });
        }
        // Returned at once; the downloads continue on the pool after this method returns.
        return cancellation;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // classes
    //--------------------------------------------------------------------------------------------------------------------------------------------------------

    public interface SingleDownloadFinishedListener {
        void onFinished(
                SingleFileDownloadResult singleResult);
    }

    /**
     * Outcome of one download; the failure form carries only the url, with a null mime type and
     * file name and a size of 0.
     */
    public static class SingleFileDownloadResult {

        public SingleFileDownloadResult(
                Status status,
                String mimeType,
                String url,
                String fileName,
                long size) {
            this.status = status;
            this.mimeType = mimeType;
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        private Status status;
        private String mimeType;
        private String url;
        /**
         * Holds the local path the body was written to, as passed to downloadSync.
         */
        private String fileName;
        private long                size;

        public static SingleFileDownloadResult newFailureResult(String url) {
            return new SingleFileDownloadResult(Status.Failure, null, url, null, 0);
        }

        public Status getStatus() {
            return status;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() { return url; }

        public String getFileName() { return fileName; }
    }

    // client download classes

    public interface MultipleFileDownloadProgressListener {
        void onProgress(
                SingleFileDownloadResult singleResult);
    }

    public interface MultipleFileDownloadFinishedListener {
        void onFinished(
                MultipleFileDownloadResult multipleResult);
    }

    /**
     * One url and the local path its body should be written to; downloadMultipleFiles reads the
     * fields directly.
     */
    public static class DownloadRequest {

        public DownloadRequest(
                String url,
                String pathToStoreFile) {
            this.url = url;
            this.pathToStoreFile = pathToStoreFile;
        }

        private String url;
        private String pathToStoreFile;

        public String getUrl() { return url; }

        public String getPathToStoreFile() { return pathToStoreFile; }
    }

    public static class MultipleFileDownloadResult {

        public MultipleFileDownloadResult(
                ArrayList<SingleFileDownloadResult> singleFileDownloadResults) {
            this.singleFileDownloadResults = singleFileDownloadResults;
        }

        private ArrayList<SingleFileDownloadResult> singleFileDownloadResults;

        public ArrayList<SingleFileDownloadResult> getSingleFileDownloadResults() {
            return singleFileDownloadResults;
        }
    }

    /**
     * Shared flag that each batch task checks before it takes a request; locker guards the flag
     * when cancel and the checks run concurrently.
     */
    public static class MultipleFileDownloadCancellation {

        private boolean isCancelled = false;
        private final Object locker = new Object();

        public void cancel() {
            synchronized (locker) {
                if (isCancelled) {
                    // Cancelling twice is treated as a caller error and throws.
                    throw new IllegalStateException("already cancelled");
                }

                isCancelled = true;
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    // helper functions
    //--------------------------------------------------------------------------------------------------------------------------------------------------------

    private static OkHttpClient newOkHttpClient() {
        // Applied separately to connect and to each read.
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }


}
