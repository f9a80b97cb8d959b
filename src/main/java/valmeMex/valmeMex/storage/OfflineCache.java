/*
 * Keeps a per-app-template set of URLs downloaded into a private "offline" directory, with each
 * entry stored as a row of the CachedFilesForTemplate table and mirrored in two in-memory maps
 * that share the same metadata objects. A caller hands over the full URL list for a template: the
 * list is diffed against what is stored, stale rows and their files are deleted, new rows are
 * inserted with no file, and every row still lacking a file is downloaded. Requests are queued so
 * that only one runs at a time, and each one starts the next when its downloads finish. Loading
 * from the database, diffing, writes and lookups all hold one shared lock. A debug command
 * listener can list, dump or clear the cache.
 */
package valmeMex.valmeMex.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class OfflineCache {
	/**
	 * Resolved lazily on first use from the app files directory; shared by all instances.
	 */
	@Nullable private static String offlineCachePath;

	private MainActivity mainActivity;
	/**
	 * Maps a template id to every entry stored for it, whether downloaded or not.
	 */
	private Map<String, List<CachedFileMetadata>> cachedFileMetadataMap;
	/**
	 * Keyed by template id joined with URL; the values are the same objects held in
	 * cachedFileMetadataMap, so setting a file path through one map is seen through the other.
	 */
	private Map<String, CachedFileMetadata> cachedUrlMetadataMap;
	private CacheProgressListener cacheProgressListener;
	private CacheCompletedListener cacheCompletedListener;
	/**
	 * Guards both maps and the database writes; every method that reads or changes them
	 * synchronizes on it.
	 */
	private final Object databaseAndInMemoryCacheLock;

	private Date lastUpdate;
	/**
	 * Pending requests; the head is the request currently running and stays queued until its
	 * downloads finish.
	 */
	private Queue<CacheRequest> requestQueue;
	private final Object requestQueueLocker;
	private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;
	private final OfflineCacheDumpAppPlugin.CacheCommandListener commandListener;

	/**
	 * One queued call to setCachedFilesForAppTemplate, held until earlier requests finish.
	 */
	private static class CacheRequest {
		private final String appId;
		private final String[] urls;
		private final Runnable callback;

		CacheRequest(String appId, String[] urls, Runnable callback) {
			this.appId = appId;
			this.urls = urls;
			this.callback = callback;
		}
	}

	public OfflineCache(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		requestQueue = new LinkedList<>();
		cachedFileMetadataMap = Collections.synchronizedMap(new HashMap<>());
		cachedUrlMetadataMap = Collections.synchronizedMap(new HashMap<>());
		databaseAndInMemoryCacheLock = new Object();
		requestQueueLocker = new Object();
		commandListener = generateCommandListener();
		// The orphan sweep must run after the maps are loaded, because it treats any file not
		// referenced by metadata as an orphan; swapping the two calls would delete every
		// downloaded file.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initializeInMemoryCachesFromDatabase();
				deleteOrphanedFilesFromCache();
			}
		}).start();
	}

	private OfflineCacheDumpAppPlugin.CacheCommandListener generateCommandListener() {
		return new OfflineCacheDumpAppPlugin.CacheCommandListener() {
			@Override
			public void doList(PrintStream writer) {
				synchronized (databaseAndInMemoryCacheLock) {
					// Names reach this set only once; each one referenced by metadata is removed
					// so that the leftovers can be reported as orphans below.
					Set<String> cachedFileNames = getCacheFileNames();
					for (String appGuid: cachedFileMetadataMap.keySet()) {
						writer.append(appGuid).append(":\n");

						List<CachedFileMetadata> items = cachedFileMetadataMap.get(appGuid);
						writer.append("\ttotal file count: ").append(String.valueOf(items.size())).append("\n");

						int cachedCount = 0;
						BigDecimal totalBytesUsed = new BigDecimal("0");
						for (CachedFileMetadata meta: items) {
							if (meta.filePath != null) {
								String fileName = new File(meta.filePath).getName();
								cachedCount++;

								if (cachedFileNames.contains(fileName)) {
									cachedFileNames.remove(fileName);
								}

								long bytes = new File(meta.filePath).length();
								totalBytesUsed = totalBytesUsed.add(new BigDecimal(String.valueOf(bytes)));
							}
						}
						// Rounds up to two decimals; for example, 1,572,864 bytes divided by
						// 1,048,576 gives "1.50", and a single extra byte gives "1.51".
						String megabytesUsed = totalBytesUsed.divide(new BigDecimal(String.valueOf(1024 * 1024)), 2, BigDecimal.ROUND_CEILING).toPlainString();

						writer.append("\tcached file count: ").append(String.valueOf(cachedCount)).append("\n");
						writer.append("\tspace used: ").append(megabytesUsed).append(" MB\n");
						writer.append("\n");
					}

					writer.append("there are ").append(String.valueOf(cachedFileNames.size())).append(" orphaned files\n");
					for (String orphan: cachedFileNames) {
						long fileSizeInBytes = new File(Util.combinePaths(OfflineCache.getOfflineCachePath(), orphan)).length();
						writer.append("\t").append(orphan).append(" ").append(String.valueOf(fileSizeInBytes / 1024f / 1024f)).append(" MB\n");
					}

					writer.append("\n");
				}
			}

			@Override
			public void doPrint(String arg, PrintStream writer) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(Util.combinePaths(OfflineCache.getOfflineCachePath(), arg));
					// Sends the whole file as a single Base64 line with no wrapping; any failure,
					// including a missing file, is written to the writer rather than thrown.
					writer.append(Base64.encodeToString(IOUtils.toByteArray(fis), Base64.NO_WRAP)).append("\n");
				} catch (Exception ex) {
					writer.append("failed to open file: ").append(arg).append("\n").append(ex.toString());
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void doClear(PrintStream writer) {
				writer.append("clearing cache (look in adb logcat for more detailed info) ...\n");
				clearCache();
				writer.append("cleared cache\n");
			}
		};
	}

	private Set<String> getOrphanedFilesInCache() {
		synchronized (databaseAndInMemoryCacheLock) {
			// Start with every file in the cache directory and drop those referenced by metadata
			Set<String> cachedFileNames = getCacheFileNames();

			// Only the file name is compared, because the directory listing gives bare names while
			// metadata holds full paths.
			for (String appGuid: cachedFileMetadataMap.keySet()) {
				for (CachedFileMetadata meta: cachedFileMetadataMap.get(appGuid)) {
					if (meta.filePath != null) {
						String fileName = new File(meta.filePath).getName();

						if (cachedFileNames.contains(fileName)) {
							cachedFileNames.remove(fileName);
						}
					}
				}
			}

			return cachedFileNames;
		}
	}

	/**
	 * Bare names from the orphan set are resolved against the cache directory by
	 * deleteFileFromCache.
	 */
	private void deleteOrphanedFilesFromCache() {
		synchronized (databaseAndInMemoryCacheLock) {
			Logger.logDebug("Starting to delete orphaned files");

			int totalDeleted = 0;
			int totalNotDeleted = 0;

			for (String orphan: getOrphanedFilesInCache()) {
				if (deleteFileFromCache(orphan)) {
					totalDeleted++;
				} else {
					totalNotDeleted++;
				}
			}

			Logger.logDebug("deleted " + totalDeleted + " orphaned cache files");
			Logger.logDebug(totalNotDeleted + " cache files were not able to be deleted");
		}
	}

	/**
	 * Ensures the directory exists first, so that File.list returns an array rather than null.
	 */
	private static Set<String> getCacheFileNames() {
		createCacheDirectoryIfNotExists();
		Set<String> cachedFileNames = new HashSet<>();
		cachedFileNames.addAll(Arrays.asList((new File(getOfflineCachePath())).list()));
		return cachedFileNames;
	}

	private static void createCacheDirectoryIfNotExists() {
		if (!new File(getOfflineCachePath()).exists()) {
			new File(getOfflineCachePath()).mkdir();
		}
	}

	static String getOfflineCachePath() {
		if (offlineCachePath == null) {
			// The result is the files directory with "/offline/" joined on; later calls return the
			// stored value without checking the directory again.
			offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(), "/offline/");
			createCacheDirectoryIfNotExists();
		}

		return offlineCachePath;
	}

	private void initializeInMemoryCachesFromDatabase() {
		synchronized (databaseAndInMemoryCacheLock) {
			AppSheetDatabaseOpenHelper dataLayer = new AppSheetDatabaseOpenHelper(mainActivity);
			SQLiteDatabase db = dataLayer.getReadableDatabase();
			// Ordering by TemplateId groups rows by template, and each row becomes one metadata
			// entry in both maps; a row with a null FileName is an entry that has not been
			// downloaded yet.
			Cursor cursor = db.rawQuery("Select * from CachedFilesForTemplate Order By TemplateId", new String[] {});

			while (cursor.moveToNext()) {
				String appTemplateId = cursor.getString(cursor.getColumnIndex("TemplateId"));

				if (!cachedFileMetadataMap.containsKey(appTemplateId)) {
					cachedFileMetadataMap.put(appTemplateId, Collections.synchronizedList(new ArrayList<>()));
				}

				// The constructor takes the mime type before the file path, so MimeType comes
				// before FileName here.
				CachedFileMetadata metadata = new CachedFileMetadata(cursor.getLong(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Url")), cursor.getString(cursor.getColumnIndex("MimeType")), cursor.getString(cursor.getColumnIndex("FileName")));

				cachedFileMetadataMap.get(appTemplateId).add(metadata);
				cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appTemplateId, metadata.url), metadata);
			}

			cursor.close();
			db.close();
		}
	}

	private String getLookupKeyFromUrlAndTemplate(String appTemplateId, String url) {
		return appTemplateId + url;
	}

	/**
	 * Relative names are taken as relative to the cache directory, while absolute metadata paths
	 * are used as given. Returns false instead of throwing when deletion fails or raises an
	 * exception.
	 */
	private boolean deleteFileFromCache(String fileName) {
		boolean deleted = false;

		try {
			if (!Util.isAbsolutePath(fileName)) {
				fileName = Util.combinePaths(getOfflineCachePath(), fileName);
			}
			if ((new File(fileName).delete())) {
				Logger.logDebug("deleted file " + fileName + " from offline cache");
				deleted = true;
			} else {
				Logger.logDebug("failed to deleted file " + fileName + " from offline cache");
			}
		} catch (Exception ex) {
			Logger.logDebugException("failed to delete file in offline cache", ex);
		}

		return deleted;
	}

	private void updateFilesInCacheForTemplate(String templateId, final Runnable callback) {
		Logger.logDebug("updating files in cache for template");
		synchronized (databaseAndInMemoryCacheLock) {
			lastUpdate = new Date();
			// Any entry whose filePath is still null counts as uncached, whether it was just added
			// or a previous download of it failed, so failed URLs are retried on the next update.
			List<CachedFileMetadata> uncachedFiles = new ArrayList<>();

			if (!cachedFileMetadataMap.containsKey(templateId)) {
				cachedFileMetadataMap.put(templateId, new ArrayList<>());
			}

			for (CachedFileMetadata metadata: cachedFileMetadataMap.get(templateId)) {
				if (metadata.filePath == null) {
					uncachedFiles.add(metadata);
				}
			}

			List<FileDownloader.DownloadRequest> requests = new ArrayList<>();
			final HashMap<String, CachedFileMetadata> urlToMetadataMap = new HashMap<>();

			for (CachedFileMetadata uncachedFile : uncachedFiles) {
				// A random UUID gives each download a unique file name in the cache directory, so
				// two downloads never write to the same file.
				String newFileName = UUID.randomUUID().toString();
				String newFilePath = (new File(Util.combinePaths(getOfflineCachePath(), newFileName))).getAbsolutePath();
				requests.add(new FileDownloader.DownloadRequest(uncachedFile.url, newFilePath));
				urlToMetadataMap.put(uncachedFile.url, uncachedFile);
			}

			// With nothing to download, the NoUpdate completion fires before the callback; when
			// files are downloaded, the callback runs first and CacheChanged follows.
			if (requests.size() == 0) {
				Logger.logDebug("no files to cache");

				if (cacheCompletedListener != null) {
					cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.NoUpdate));
				}

				callback.run();
			} else {
				Logger.logDebug("starting to cache files");
				final int totalFilesToCache = requests.size();
				final AtomicInteger filesCached = new AtomicInteger(0);

				currentCachingCancellation = FileDownloader.downloadMultipleFiles(
						requests,
						new FileDownloader.MultipleFileDownloadProgressListener() {
							@Override
							public void onProgress(FileDownloader.SingleFileDownloadResult singleFileDownloadResult) {
								if (cacheProgressListener != null) {
									// getAndIncrement reports the count before this file, so the
									// first result of three sends progress 0 of 3, while the log
									// line below, which reads the counter after the increment,
									// shows 1/3.
									cacheProgressListener.onProgress(new CachingProgressInfo(totalFilesToCache, filesCached.getAndIncrement()));
								}

								if (singleFileDownloadResult.getStatus() == Status.Success) {
									Logger.logDebug("cached url (" + String.valueOf(filesCached) + "/" + totalFilesToCache + ") : " + singleFileDownloadResult.getUrl());
									// The result URL maps back to the entry that requested it; a
									// failed download leaves filePath null in memory and FileName
									// null in the database.
									updateCacheForDownloadedFile(urlToMetadataMap.get(singleFileDownloadResult.getUrl()), singleFileDownloadResult.getFileName(), singleFileDownloadResult.getMimeType());
								} else {
									Logger.logDebug("did NOT cache url: " + singleFileDownloadResult.getUrl());
								}
							}
						},
						new FileDownloader.MultipleFileDownloadFinishedListener() {
							@Override
							public void onFinished(FileDownloader.MultipleFileDownloadResult multipleFileDownloadResult) {
								Logger.logDebug("finished caching offline content");
								// This is the wrapped callback from startCaching, which pops this
								// request and starts the next queued one.
								callback.run();

								if (cacheCompletedListener != null) {
									cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.CacheChanged));
								}
							}
						}
				);
			}
		}
	}

	private void updateCacheForDownloadedFile(CachedFileMetadata metadata, String fileName, String mimeType) {
		synchronized (databaseAndInMemoryCacheLock) {
			AppSheetDatabaseOpenHelper dataLayer = new AppSheetDatabaseOpenHelper(mainActivity);
			SQLiteDatabase db = dataLayer.getWritableDatabase();
			// The row is updated by its Id, the same id the in-memory metadata carries.
			SQLiteStatement updateFileAndMimeStatement = db.compileStatement("UPDATE CachedFilesForTemplate SET FileName = ?, MimeType = ? WHERE Id = ?");
			// A response without a Content-Type has no mime type; that parameter is left NULL.
			updateFileAndMimeStatement.bindString(1, fileName);
			if (mimeType != null) updateFileAndMimeStatement.bindString(2, mimeType);
			updateFileAndMimeStatement.bindLong(3, metadata.id);
			updateFileAndMimeStatement.execute();
			db.close();

			// The shared metadata object is updated only after the database write, so both maps
			// report the file only once it has been stored.
			metadata.filePath = fileName;
			metadata.mimeType = mimeType;
		}
	}

	/**
	 * Synchronized on the instance as well as the queue lock; wrappedCallback starts the next
	 * request through startCaching, past the queue.
	 */
	public synchronized void setCachedFilesForAppTemplate(String templateId, String[] urlsToCache, final Runnable callback) {
		// A queue size above one means another request is running; this one waits until that
		// request's wrapped callback starts it.
		synchronized (requestQueueLocker) {
			requestQueue.add(new CacheRequest(templateId, urlsToCache, callback));
			if (requestQueue.size() > 1) {
				return;
			}
		}
		startCaching(templateId, urlsToCache, callback);
	}

	private void startCaching(String templateId, String[] urlsToCache, final Runnable callback) {
		// Runs when the current request completes: drops it from the queue, starts the next queued
		// one, which stays at the head while it runs, then runs the caller's callback.
		Runnable wrappedCallback = new Runnable() {
			@Override
			public void run() {
				// A queue emptied by cancelCurrentCaching makes this a no-op, so the caller's
				// callback does not run then.
				synchronized (requestQueueLocker) {
					if (!requestQueue.isEmpty()) {
						requestQueue.poll();
						
						if (!requestQueue.isEmpty()) {
							CacheRequest request = requestQueue.peek();
							startCaching(request.appId, request.urls, request.callback);
						}
						
						callback.run();
					}
				}
			}
		};

		synchronized (databaseAndInMemoryCacheLock) {
			// Trim out empty strings first (empty URLs shouldn't be added to the cache)
			List<String> nonEmptyStrings = new ArrayList<>();
			for (String url : urlsToCache) {
				// Entries must be non-null; the regex also drops strings made only of whitespace,
				// such as tabs or newlines.
				if (!url.isEmpty() && !url.equals(" ") && !url.matches("^\\s+$")) {
					nonEmptyStrings.add(url);
				}
			}
			Logger.logDebug("filtered out empty urls from cache list, left with this many: " + nonEmptyStrings.size());

			// Remove duplicates before adding (lookups are keyed by URL, so duplicates
			// can't be handled)
			String[] uniqueUrls = Util.unique(nonEmptyStrings.toArray(new String[nonEmptyStrings.size()]));
			Logger.logDebug("filtered out duplicate urls from cache list, left with this many: " + uniqueUrls.length);

			// Basic idea here is to see what is intersected between what exists and what was
			// passed in
			List<CachedFileMetadata> deletionList;
			// Starts from a copy of all stored entries for the template, and every requested URL
			// that is already known is struck from it. For example, stored {a, b} with requested
			// {b, c} deletes a, inserts c and keeps b along with its downloaded file.
			if (cachedFileMetadataMap.containsKey(templateId)) {
				deletionList = new ArrayList<>(cachedFileMetadataMap.get(templateId));
			} else {
				deletionList = new ArrayList<>();
			}

			List<String> newCacheList = new ArrayList<>();

			for (String url : uniqueUrls) {
				if (cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(templateId, url))) {
					// Removal relies on object identity, which holds because both maps share the
					// same metadata instances.
					deletionList.remove(cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(templateId, url)));
				} else {
					newCacheList.add(url);
				}
			}

			for (int i = 0; i < deletionList.size(); i++) {
				removeCachedItem(templateId, deletionList.get(i));
			}

			for (String url : newCacheList) {
				addCachedItem(templateId, url);
			}

			// Downloads cover every entry that still lacks a file, not only the entries inserted
			// just above.
			updateFilesInCacheForTemplate(templateId, wrappedCallback);
		}
	}

	public boolean containsCachedDataForUrl(String url) {
		synchronized (databaseAndInMemoryCacheLock) {
			// Lookups use the current app's long name as the template id, so only the active app's
			// entries are found.
			String key = getLookupKeyFromUrlAndTemplate(
					mainActivity.getCurrentAppLongName(),
					url
			);
			if (cachedUrlMetadataMap.containsKey(key)) {
				CachedFileMetadata metadata = cachedUrlMetadataMap.get(key);
				// Both a stored path and the file on disk are needed, so an entry whose file was
				// removed outside this class reports false.
				return !Util.isNullOrEmpty(metadata.filePath) && new File(metadata.filePath).exists();
			}

			return false;
		}
	}

	@Nullable
	public CachedFileMetadata getCachedDataForUrl(String url) {
		synchronized (databaseAndInMemoryCacheLock) {
			// Takes the same lock again through containsCachedDataForUrl, which Java monitors
			// allow, so the check and the fetch see one consistent state.
			return (containsCachedDataForUrl(url)) ? cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(mainActivity.getCurrentAppLongName(), url)) : null;
		}
	}

	public void setCacheCompletedListener(CacheCompletedListener cacheCompletedListener) {
		this.cacheCompletedListener = cacheCompletedListener;
	}

	public void setCacheProgressListener(CacheProgressListener cacheProgressListener) {
		this.cacheProgressListener = cacheProgressListener;
	}

	public void clearCacheCompletedListener() {
		this.cacheCompletedListener = null;
	}

	public void clearCacheProgressListener() {
		this.cacheProgressListener = null;
	}

	public void clearCache() {
		synchronized (databaseAndInMemoryCacheLock) {
			// In-flight downloads are cancelled and queued requests are dropped before any rows or
			// files are deleted.
			cancelCurrentCaching();

			for (String templateId : cachedFileMetadataMap.keySet()) {
				removeAllCachedItemsForAppTemplate(templateId);
			}
		}
	}

	private void removeAllCachedItemsForAppTemplate(String templateId) {
		synchronized (databaseAndInMemoryCacheLock) {
			List<CachedFileMetadata> cachedItems = cachedFileMetadataMap.get(templateId);
			if (cachedItems != null) {
				// One writable connection serves every deletion for the template and is closed
				// once they are all done.
				SQLiteDatabase db = getWriteableDb();

				// removeCachedItem removes each entry from this same list, so the loop always
				// takes index 0 until the list is empty; a for-each loop over it would throw
				// ConcurrentModificationException.
				while (!cachedItems.isEmpty()) {
					removeCachedItem(templateId, cachedItems.get(0), db);
				}

				db.close();
			}
		}
	}

	private SQLiteDatabase getWriteableDb() {
		AppSheetDatabaseOpenHelper dataLayer = new AppSheetDatabaseOpenHelper(mainActivity);
		return dataLayer.getWritableDatabase();
	}

	private void removeCachedItem(String templateId, CachedFileMetadata metadata) {
		SQLiteDatabase db = getWriteableDb();
		removeCachedItem(templateId, metadata, db);
		db.close();
	}

	private void removeCachedItem(String templateId, CachedFileMetadata metadata, SQLiteDatabase writeableDb) {
		synchronized (databaseAndInMemoryCacheLock) {
			// The entry is dropped from both maps, then its row is deleted, and finally its file
			// is removed if it has one.
			cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(templateId, metadata.url));
			cachedFileMetadataMap.get(templateId).remove(metadata);

			SQLiteStatement delete = writeableDb.compileStatement("DELETE FROM CachedFilesForTemplate WHERE ID = ?");
			// The Id is bound as a string, and SQLite's type affinity matches it against the
			// integer column.
			delete.bindString(1, String.valueOf(metadata.id));
			delete.execute();

			// Only items that have been downloaded have a file to delete
			if (!Util.isNullOrEmpty(metadata.filePath)) {
				deleteFileFromCache(metadata.filePath);
			}
		}
	}

	private void addCachedItem(String templateId, String url) {
		synchronized (databaseAndInMemoryCacheLock) {
			SQLiteDatabase db = getWriteableDb();

			// FileName and MimeType are left NULL, which marks the row as not yet downloaded.
			SQLiteStatement add = db.compileStatement("INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)");
			add.bindAllArgsAsStrings(new String[] {templateId, url});
			add.execute();

			// last_insert_rowid is per connection, so it must run on this same db before the
			// connection closes for it to return the new row's Id.
			SQLiteStatement getLastRow = db.compileStatement("SELECT last_insert_rowid() FROM CachedFilesForTemplate");
			long newId = getLastRow.simpleQueryForLong();

			// A null file path makes updateFilesInCacheForTemplate pick this entry up for
			// download.
			CachedFileMetadata newMetadata = new CachedFileMetadata(newId, url, null, null);

			if (!cachedFileMetadataMap.containsKey(templateId)) {
				cachedFileMetadataMap.put(templateId, Collections.synchronizedList(new ArrayList<>()));
			}

			cachedFileMetadataMap.get(templateId).add(newMetadata);
			cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(templateId, url), newMetadata);
			db.close();
		}
	}

	/**
	 * Clearing the queue also stops the running request's wrapped callback from starting another
	 * request.
	 */
	private void cancelCurrentCaching() {
		if (currentCachingCancellation != null) {
			currentCachingCancellation.cancel();
			currentCachingCancellation = null;
		}

		synchronized (requestQueueLocker) {
			requestQueue.clear();
		}
	}

	public OfflineCacheDumpAppPlugin.CacheCommandListener getCommandListener() {
		return commandListener;
	}

	/**
	 * Called once per finished download with the total and the count reached so far.
	 */
	public interface CacheProgressListener {
		void onProgress(CachingProgressInfo info);
	}

	/**
	 * Called once per update, with NoUpdate when nothing needed downloading or CacheChanged after
	 * downloads finish.
	 */
	public interface CacheCompletedListener {
		void onCachingComplete(CachingCompletionInfo info);
	}

	/**
	 * Holds one cached URL: id is its row Id, while filePath and mimeType stay null until a
	 * download succeeds.
	 */
	public static class CachedFileMetadata {
		private final long id;
		private @Nullable String filePath;
		private final String url;
		private @Nullable String mimeType;

		CachedFileMetadata(long id, String url, @Nullable String mimeType, @Nullable String filePath) {
			this.id = id;
			this.url = url;
			this.mimeType = mimeType;
			this.filePath = filePath;
		}

		@Nullable
		public String getFilePath() {
			return filePath;
		}

		@Nullable
		public String getMimeType() {
			return mimeType;
		}
	}
}
