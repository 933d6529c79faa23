/*
 * Keeps a map of remote audio URIs to local cache entries and exposes it to bound clients through
 * CacheCallback, with every query and setter passed on to the map. Long work goes to other
 * services: FileDownloader fetches files, and AudioCacheSaver and AudioCacheLoader write and read
 * the map. Those services report back by broadcast. Three inner receivers, registered in onCreate,
 * update the map and the save/load bookkeeping, then send AudioCache.broadcast.* intents to the
 * rest of the app. Each status change in the map is broadcast and also passed to an optional
 * listener. switchCache, saveCache and loadCache share loadedFile, pendingFile, savingFile and
 * loadingFile, so the current cache is saved before another is loaded.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.selvanor.freepopularringtones.androidringtonesapk.koyal.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements CacheCallback
{
    // Audiocache data
    private String loadedFile = "";
    /**
     * Cache file that switchCache has queued to load once the current save ends; an empty string
     * means nothing is queued.
     */
    private String pendingFile = "";
    /**
     * Delegate that holds all entries. It is set to null in onDestroy and replaced wholesale when
     * a load completes, which is why every delegating method below checks it for null.
     */
    private CacheCallback cache = new AudioCacheMap();
    /**
     * Optional outside listener; it is told of each status change after that change has been
     * broadcast.
     */
    private CacheCallback.StatusListener statusListener;

    // Saver data
    private boolean saving;
    /**
     * Name of the save in progress. saveCache uses it to skip a second save of the same file, and
     * the saver receiver only acts on results whose file name matches it.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;

    // Loader data
    private boolean loading;
    /**
     * Name of the load in progress, used by loadCache and the loader receiver in the same way as
     * savingFile.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;

    // Downloader data
    private FileDownloaderReceiver downloaderReceiver;

    // Other data
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands bound clients a ServiceBinder built around this service instance, so they can call
        // the CacheCallback methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // Makes sure a usable map exists before the listener is attached; a null field or the
        // shared EMPTY instance is replaced by a fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Wraps the map's status changes so each one is broadcast first and then forwarded to
        // statusListener. The loader receiver installs the same wrapper again when a loaded map
        // replaces this one.
        cache.setStatusListener(new StatusListener()
        {
            @Override
            public void onStatusChanged(final String u, final CacheState s)
            {
                broadcastStatus(u, s);
                if (statusListener != null)
                    statusListener.onStatusChanged(u, s);
            }
        });

        // Downloader
        if (downloaderReceiver == null)
        {
            // Matches the four FileDownloader result actions in the DEFAULT category; the receiver
            // is created only once, even if onCreate runs again while it is still set.
            IntentFilter dlFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, dlFilter);
        }
        // Registers the saver receiver and starts the save bookkeeping in the idle state.
        if (saverReceiver == null)
        {
            IntentFilter sFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast.SAVED");
            sFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast.CANCELLED");
            sFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast.ERROR");
            sFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, sFilter);
                saving = false;
                savingFile = "";
            }
        }
        // Registers the loader receiver and starts the load bookkeeping in the idle state.
        if (loaderReceiver == null)
        {
            IntentFilter lFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast.LOADED");
            lFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast.CANCELLED");
            lFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast.ERROR");
            lFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, lFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * API 33 (TIRAMISU) and later take an export flag; RECEIVER_NOT_EXPORTED keeps these receivers
     * from getting broadcasts sent by other apps, while older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. START and SET_ITEM only get the service running,
        // SAVE_CACHE and LOAD_CACHE start a save or load, DOWNLOAD queues a fetch, and DELETE
        // removes a cached file.
        String action = intent.getAction();
        if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME extra falls back to the default cache file name, so a
            // bare SAVE_CACHE intent still saves somewhere.
            String cacheFile = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0)
                cacheFile = "com.selvanor.freepopularringtones.androidringtonesapk.koyal_cache.dat";
            saveCache(cacheFile);
        }
        else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.LOAD_CACHE"))
        {
            String cacheFile = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
            if (cacheFile == null || cacheFile.length() == 0)
                cacheFile = "com.selvanor.freepopularringtones.androidringtonesapk.koyal_cache.dat";
            loadCache(cacheFile);
        }
        else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE defaults to false, so by default an existing cached copy is reused instead
            // of being fetched again.
            String fromListener = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);
            requestDownload(fromListener, overwrite, autoplay);
        }
        else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE"))
        {
            String fromListener = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
            deleteCachedFile(fromListener);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result broadcast can reach the map once it is
        // dropped below.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means saveCache below will not skip the final save as a
            // duplicate of a save already in progress.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Persist the currently loaded cache
        saveCache(loadedFile);
        // Detaches the broadcasting wrapper before the map is released, so later changes on that
        // map are not forwarded.
        if (cache != null)
            cache.setStatusListener(null);
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Each query passes through to the map, and returns a neutral value (false, NONE, an empty
     * item or "") when there is no map, for example after onDestroy.
     */
    @Override
    public boolean contains(String uri)
    { return cache != null ? cache.contains(uri) : false; }

    @Override
    public boolean isCached(String uri)
    { return cache != null ? cache.isCached(uri) : false; }

    @Override
    public CacheState getStatus(String uri)
    { return cache != null ? cache.getStatus(uri) : CacheState.NONE; }

    @Override
    public CacheItem getItem(String uri)
    { return cache != null ? cache.getItem(uri) : CacheItem.empty(); }

    @Override
    public String getPath(String uri)
    { return cache != null ? cache.getPath(uri) : ""; }

    @Override
    public String getFileName(String uri)
    { return cache != null ? cache.getFileName(uri) : ""; }

    @Override
    public String getCacheDirPath()
    { return cache != null ? cache.getCacheDirPath() : ""; }

    @Override
    public String allocatePath(String fromPath)
    { return cache != null ? cache.allocatePath(fromPath) : ""; }

    /**
     * Only stores the outside listener; the map keeps its own broadcasting wrapper, which calls
     * this listener.
     */
    @Override
    public void setStatusListener(StatusListener value)
    { statusListener = value; }

    /**
     * Each setter is silently dropped when there is no map.
     */
    @Override
    public void setPriority(String uri, int priority)
    { if (cache != null) cache.setPriority(uri, priority); }

    @Override
    public void setStatusWithPriority(String uri, int priority, CacheState newStatus)
    { if (cache != null) cache.setStatusWithPriority(uri, priority, newStatus); }

    @Override
    public void setStatus(String uri, CacheState newStatus)
    { if (cache != null) cache.setStatus(uri, newStatus); }

    @Override
    public void setPath(String uri, String path)
    { if (cache != null) cache.setPath(uri, path); }

    @Override
    public void setDownloaded(String uri, boolean value)
    { if (cache != null) cache.setDownloaded(uri, value); }

    /**
     * Skips a null or empty name, a missing map, or a file already being saved. The map itself
     * travels as a parcelable extra to AudioCacheSaver, so it must be an AudioCacheMap for the
     * cast to succeed. The save's outcome is handled later by AudioCacheSaverReceiver.
     */
    private void saveCache(String file)
    {
        if (file == null || file.length() <= 0 || cache == null || file.equals(savingFile))
            return;

        Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        saver.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saver.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", file);
        saving = true;
        savingFile = file;
        startService(saver);
    }

    /**
     * Returns true whenever the URI is cached, even though the file deletion finishes later
     * through a callback and may still fail. It returns false for no map, an empty URI,
     * unavailable storage or an entry that is not cached. A cached entry with an empty path
     * returns true and changes nothing.
     */
    public boolean deleteCachedFile(final String uri)
    {
        if (cache == null || uri == null || uri.length() <= 0 || !AudioPreferences.isStorageAvailable())
            return false;

        boolean ret = false;
        if (cache.isCached(uri))
        {
            ret = true;
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // DeleteFileTask is given the path. On success its callback clears the
                    // downloaded flag, sets READY and broadcasts DELETED; on failure it broadcasts
                    // ERROR with a message naming the path.
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleted(boolean success)
                        {
                            if (success)
                            {
                                AudioCacheService.this.setDownloaded(uri, false);
                                AudioCacheService.this.setStatus(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                            {
                                final String err = getString(R.string.unable_to_delete_file, path);
                                broadcastError(err, uri);
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone from disk, so the entry is reset at once; listeners
                    // hear of it only through the status change.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
        }
        return ret;
    }

    /**
     * Example: with overwrite false, a cached URI whose file exists is set to READY,
     * ALREADY_IN_CACHE is broadcast, and the method returns true without a storage check. If that
     * file has been removed, it falls through and the URI is downloaded again.
     */
    public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // When not overwriting a previous download, the file is downloaded if it
        // wasn't previously downloaded or the previous file was deleted, otherwise,
        // the file is used from the user's cache
        if (!overwrite && cache.isCached(fromUri))
        {
            final String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists())
            {
                cache.setStatus(fromUri, CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath, autoplay);
                return true;
            }
        }

        // Returns false without touching the entry when storage is unavailable.
        if (!AudioPreferences.isStorageAvailable())
            return false;

        // Status becomes QUEUED before any path work, so listeners hear of the request at once.
        // The cache directory is created if needed, and the allocated path is stored in the entry
        // before it is read back as TO_PATH.
        cache.setStatus(fromUri, CacheState.QUEUED);
        new File(cache.getCacheDirPath()).mkdirs();
        String path = cache.allocatePath(fromUri);
        cache.setPath(fromUri, path);
        Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
        downloader.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", fromUri);
        downloader.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", cache.getPath(fromUri));
        // Asks the server for any audio type.
        downloader.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false; the overwrite argument only decides the
        // reuse check above.
        downloader.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.OVERWRITE", false);

        // Reject HTML responses
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloader.putStringArrayListExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloader);
        return true;
    }

    /**
     * Uses the same guards as saveCache, keyed on loadingFile. The map is only replaced when
     * AudioCacheLoaderReceiver gets LOADED for this file. If this file was the pending one,
     * pendingFile is cleared so a later save result does not load it a second time.
     */
    final void loadCache(String file)
    {
        if (file == null || file.length() <= 0 || cache == null || file.equals(loadingFile))
            return;

        Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loader.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", file);
        loading = true;
        loadingFile = file;
        startService(loader);
        if (file.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * newFile must not be null, since its length is read before any check. Example: with a.dat
     * loaded, switchCache("b.dat") sets pendingFile to b.dat and saves a.dat. When the saver
     * reports SAVED, CANCELLED or ERROR for a.dat, b.dat is loaded. With nothing loaded yet, b.dat
     * loads directly, and asking for a.dat again only clears pendingFile.
     */
    public void switchCache(String newFile)
    {
        if (newFile.length() <= 0)
            return;
        // No cache loaded yet: load the new one directly
        if (loadedFile == null || loadedFile.length() == 0)
            loadCache(newFile);
        else
        {
            if (!newFile.equals(loadedFile))
            {
                // Save the current cache first; the pending file is loaded once saving ends
                pendingFile = newFile;
                saveCache(loadedFile);
            }
            else
            {
                // Already loaded
                pendingFile = "";
            }
        }
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL request, and entries in any other state are left as
     * they are. The entry turns CANCELLED only when FileDownloader broadcasts CANCELLED back.
     */
    public void cancelDownload(String forUri)
    {
        if (cache == null || forUri == null || forUri.length() <= 0)
            return;

        CacheState status = cache.getStatus(forUri);
        if (status == CacheState.QUEUED)
        {
            // Queued items are left as they are
        }
        else if (status == CacheState.DOWNLOADING)
        {
            // Explicit intent to FileDownloader with the CANCEL action and no data URI; FROM_URI
            // says which download to stop.
            Intent canceller = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            canceller.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", forUri);
            startService(canceller);
        }
    }

    /**
     * Each broadcast helper sends an AudioCache.broadcast.* action in the DEFAULT category with
     * its payload in extras.
     */
    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Carries the same extras as DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY), so a receiver can treat
     * a cache hit like a finished download.
     */
    final void broadcastAlreadyInCache(String fromUri, String path, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", path);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastSuccess(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", toPath);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * All three ERROR forms share one action: this one adds ERROR_MESSAGE and puts the URI in
     * FILE, the next one sets only FILE, and the last one sends FILE as an empty string.
     */
    final void broadcastError(String errorMessage, String uri)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * STATUS holds the enum constant's name as a string, which a receiver can turn back into a
     * value with CacheState.valueOf.
     */
    final void broadcastStatus(String uri, CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATUS", state.name());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * For SAVED, CANCELLED and ERROR alike, a result ends the save only when its file name matches
     * savingFile; results for other files are ignored. Each of the three outcomes then loads any
     * pending file, so a cache switch goes on even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // The ERROR rebroadcast carries an empty FILE extra rather than the name of
                    // the file that failed to save.
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED for the file being loaded, the received map replaces the current one and becomes
     * loadedFile. CANCELLED and ERROR only reset the load bookkeeping and keep the previous map
     * and loadedFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The parcelled map replaces the old one outright; entries that were only in
                    // the old map are not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile))
                        pendingFile = "";

                    // The new map arrives without the broadcasting wrapper, so it is attached here
                    // in the same way as in onCreate.
                    cache.setStatusListener(new StatusListener()
                    {
                        @Override
                        public void onStatusChanged(final String u, final CacheState s)
                        {
                            broadcastStatus(u, s);
                            if (statusListener != null)
                                statusListener.onStatusChanged(u, s);
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles a result only when its URI is an entry in the current map; results for other URIs,
     * such as ones from a map replaced since the download started, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Moves the entry from QUEUED to DOWNLOADING and sends the app its own DOWNLOADING
            // broadcast with the target path.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH");
                    // The downloaded flag is set before the status change, so status listeners
                    // already see it when they are told of DOWNLOADED.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);
                    broadcastSuccess(fromUri, toPath, autoplay);
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
                // A cancelled download only changes status; apart from the STATUS_CHANGE
                // broadcast, nothing else is sent.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                    cache.setStatus(fromUri, CacheState.CANCELLED);
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    // Sends the downloader's message with the URI when one is given, and otherwise
                    // the bare ERROR broadcast with an empty FILE.
                    cache.setStatus(fromUri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        AudioCacheService.this.broadcastError(errorMessage, fromUri);
                    else
                        AudioCacheService.this.broadcastError();
                }
            }
        }
    }
}
