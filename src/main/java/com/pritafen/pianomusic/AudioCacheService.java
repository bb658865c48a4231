/*
 * Keeps an in-memory map of downloaded audio items, keyed by source URI, and coordinates the
 * separate services FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * through local broadcasts. Requests arrive as start intents in onStartCommand or as direct calls
 * from bound clients. The service delegates the work by starting the matching service, and inner
 * receivers take the result broadcasts to update item status, the set of running downloads and the
 * foreground notification, then send AudioCache broadcasts of their own. A static map of cache
 * maps, keyed by file name, lets the service switch between files; currentFilename names the
 * active one. Comparing lastChangeTime with lastSaveTime decides whether a save is due.
 */
package com.pritafen.pianomusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also answers CacheObserver queries (getProgress, getStatus) by delegating to the active map.
 */
public class AudioCacheService extends Service implements CacheObserver {
    /**
     * The four receivers are created and registered in onCreate and unregistered in onDestroy;
     * null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download holds a foreground count. It is set to null whenever it empties and is
     * rebuilt lazily by addDownload, so null and empty mean the same thing.
     */
    private Set<String> downloads;
    /**
     * loadingFilename and savingFilename hold the file handed to the loader or saver and not yet
     * answered, or "" when idle; onCreate sets them to "". currentFilename names the file the
     * active map belongs to, and "" means none is chosen yet.
     */
    private String loadingFilename, savingFilename, currentFilename = "";
    /**
     * A load deferred until the running save ends; each saver outcome starts it and then clears
     * it.
     */
    private String pendingLoadFilename = "";

    /**
     * Shared by every instance of the service. putCache creates it lazily as a ConcurrentHashMap,
     * so it stays null until the first map is stored.
     */
    private static Map<String, AudioCacheMap> cachemaps;

    /**
     * The active map. switchCache and mergeAndDelete replace it, and onDestroy sets it to null,
     * which is why the accessors below check for null.
     */
    private AudioCacheMap cache;

    /**
     * Number of startForegroundWith calls not yet matched by decrementForeground; the notification
     * is removed when it reaches zero.
     */
    private int foregroundCount;

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Both are System.currentTimeMillis values and both start at 0, so a fresh instance reports no
     * changes until a status change or a load sets lastChangeTime.
     */
    private long lastSaveTime, lastChangeTime;
    /** When the running save started: changes after it are not in the file it writes. */
    private long saveStartTime;

    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheObserver.StateListener externalStateListener;

    /**
     * Capacity given to each AudioCacheMap this class creates, in onCreate and in switchCache.
     */
    static int defaultCacheSize(){
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service itself through the binder and call its public methods
        // directly, on the same instance the receivers update.
        return new ServiceBinder<>(this);
    }

    /**
     * Each of the three outcomes matters only for the file in savingFilename, so a late answer for
     * an earlier save cannot clear a newer one. Every outcome frees the saver slot and then starts
     * any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.pianomusic.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    // The save start time is used rather than the finish time, so changes made
                    // while the save ran still count. Example: save starts at 1000, a change at
                    // 1500, SAVED at 2000 gives lastSaveTime 1000 < lastChangeTime 1500, and
                    // hasChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared before the deferred load starts, so a save requested from within
                    // that path is not blocked by the finished one.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0){
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }else if ("com.pritafen.pianomusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0){
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }else if ("com.pritafen.pianomusic.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    // A save error has no matching SAVED, so lastSaveTime stays put and the same
                    // changes will be saved again on the next saveIfChanged.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0){
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * With a live instance the save runs in-process. Otherwise the service is started with
     * SAVE_CACHE, ONLY_IF_CHANGED and no file name, so onStartCommand falls back to
     * currentFilename. A freshly created instance has currentFilename "" and both times at 0, so
     * nothing is written.
     */
    static void requestSave(Context context, AudioCacheService service){
        if (service != null){
            service.saveIfChanged();
        }else {
            Intent saveIntent = new Intent("com.pritafen.pianomusic.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.pritafen.pianomusic.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Handles two kinds of load. Loads started by loadAndMerge carry MERGE_AND_DELETE and fold
     * another file into the active map. Plain loads take effect only if their file is still the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.pianomusic.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                if (filename != null && filename.length() > 0){
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.pianomusic.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete){
                        // Success is only reported when mergeAndDelete finds a map registered
                        // under the name; otherwise the broadcast is dropped.
                        if (mergeAndDelete(filename)){
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }else if (filename.equals(currentFilename)) {
                        // If no map is registered under the name, switchCache makes an empty one,
                        // and its loadFile call is skipped because loadingFilename still equals
                        // this name.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // A load counts as a change, so the merged result will be written by the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }else if ("com.pritafen.pianomusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                // Only the load still in flight is cancelled; answers for a name that loadFile has
                // since replaced are ignored.
                if (filename != null && filename.equals(loadingFilename)){
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }else if ("com.pritafen.pianomusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.pianomusic.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences so loadAndMerge does not ask
                // for it again. A missing plain load is reported as an error if it is the load in
                // flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }else if ("com.pritafen.pianomusic.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.pianomusic.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are not recorded, so loadAndMerge may try that file again
                // later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Set on every map the service adopts, so deletions the map performs are reported as DELETED,
     * or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success){
                broadcastDeleted(fromUri, toPath);
            }else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * One builder is made lazily and reused, so the foreground start and the progress updates all
     * change the same notification. The "audio_cache" channel id matches the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null){
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call must be matched by one decrementForeground. The notification id is the one the
     * PROGRESS handler posts to, so progress replaces this notification's content.
     */
    private void startForegroundWith(Notification notification){
        foregroundCount ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * At zero, pending changes are saved before the notification goes. A surplus call drives the
     * count to -1, which is reset to 0, and the save check and stopForeground simply run again.
     */
    private void decrementForeground(){
        foregroundCount--;
        if (foregroundCount <= 0){
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Set on each adopted map. Every status change stamps lastChangeTime, so any edit makes the
     * next saveIfChanged write the file.
     */
    private CacheObserver.StateListener stateListener = new CacheObserver.StateListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (externalStateListener != null){ externalStateListener.onStatusChanged(fromUri, status); }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel has to exist before
        // notifications are posted to it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced as well, so the active map here is always
        // one this service created.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Without this the map's status changes would neither be broadcast nor stamp
        // lastChangeTime.
        cache.stateListener = stateListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.ERROR");
            // Each broadcast this class sends adds CATEGORY_DEFAULT too; the filters carry the
            // same category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pritafen.pianomusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pritafen.pianomusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" rather than null keeps the equals checks in startSaving and the
                // saver receiver working before the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pritafen.pianomusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pritafen.pianomusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pritafen.pianomusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.pritafen.pianomusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pritafen.pianomusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pritafen.pianomusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.pritafen.pianomusic.AudioCache.action.START")){
            // nothing to do
        }else if (action.equals("com.pritafen.pianomusic.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
            // An empty or absent name falls back to the current file. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0){ filename = currentFilename; }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pritafen.pianomusic.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always writes.
            if (!onlyIfChanged){ saveCache(filename); }
            else {
                if (hasChanges()){ saveCache(filename); }
            }
        }else if (action.equals("com.pritafen.pianomusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // This does not make the file current; the LOADED handler adopts the result only if
            // the name equals currentFilename by then.
            loadFile(filename);
        }else if (!action.equals("com.pritafen.pianomusic.AudioCache.action.SET_ITEM")){
            if (action.equals("com.pritafen.pianomusic.AudioCache.action.DOWNLOAD")){
                String url = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.pritafen.pianomusic.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.pritafen.pianomusic.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.pianomusic.extra.AUTOPLAY_INTENT");
                download(url, overwrite, autoplay, autoplayIntent);
            }else if (action.equals("com.pritafen.pianomusic.AudioCache.action.DELETE")){
                String url = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                deleteCache(url);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true; // return rebindable
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result broadcast runs against the state being torn down.
        if (downloaderReceiver!= null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver =null;
            savingFilename = "";
        }
        if (loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before cache is nulled: saveCache hands the active map to startSaving,
        // which ignores a null map.
        saveIfChanged();
        if (cache != null){
            // The map may live on in the static cachemaps, so its callbacks are detached and
            // cannot reach this destroyed service.
            cache.stateListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * The AUDIO_CACHE_FILENAME extra names the file that was current when the download started.
     * Events apply to the active map when that file is still current or when the map already
     * tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.AUDIO_CACHE_FILENAME");
            boolean currentcachefile = filename != null && filename.equals(currentFilename);
            if ("com.pritafen.pianomusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING adds the URI to downloads but takes no foreground count;
                    // download() already took one.
                    if (currentcachefile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pritafen.pianomusic.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.pritafen.pianomusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentcachefile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pritafen.pianomusic.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners told of
                        // DOWNLOADED already see the file as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.pritafen.pianomusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.pianomusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // The autoplay request is fired at most once here; a cancelled
                                    // PendingIntent is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before removeDownload, since removing the URI would make
                        // isDownloading false and the foreground count would never drop.
                        boolean decrementforeground = (currentcachefile || isDownloading(fromUri));
                        removeDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementforeground) {
                            decrementForeground();
                        }
                    }
                    // The download belongs to another file, so AudioCacheUpdater is asked to
                    // record it there. This runs even when the active map also holds the URI. A
                    // null file name makes startUpdater return early.
                    if (!currentcachefile){
                        String toPath = intent.getStringExtra("com.pritafen.pianomusic.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }else if ("com.pritafen.pianomusic.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0){
                    if (currentcachefile || cache.contains(fromUri)) {
                        // Missing extras default to 0; both values are cast to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("com.pritafen.pianomusic.extra.PROGRESS_BYTES", 0);
                        long goal = intent.getLongExtra("com.pritafen.pianomusic.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.pritafen.pianomusic.extra.TO_PATH");
                        String toFilename = "";
                        if (toPath != null) {
                            // Only the last path segment is shown as the notification text.
                            toFilename = extractFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder().setContentText(toFilename).setProgress((int)goal, (int)progress, false).build();
                        // Same id as the foreground notification, so this updates it rather than
                        // adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }else if ("com.pritafen.pianomusic.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0){
                    if (currentcachefile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads that still hold a count, or those of the current file,
                        // release the foreground count, so a repeated CANCELLED does not decrement
                        // twice.
                        if (currentcachefile || isDownloading(fromUri)) {
                            removeDownload(fromUri);
                            decrementForeground();
                        }
                    }
                }
            }else if ("com.pritafen.pianomusic.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0){
                    if (currentcachefile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE");
                        // The downloader's own message is passed through when present; otherwise
                        // the generic ERROR without a message is sent.
                        if (errorMessage != null && errorMessage.length() > 0){
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }else {
                            broadcastError();
                        }
                        if (currentcachefile || isDownloading(fromUri)) {
                            removeDownload(fromUri);
                            decrementForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads handed to AudioCacheUpdater, where the KEY extra is the source
     * URI. The foreground count is released only if the key is still in downloads. The downloader
     * receiver may already have removed it, in which case only the broadcast goes out.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.pritafen.pianomusic.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.pritafen.pianomusic.extra.KEY");
                if (key != null && key.length() > 0){
                    String toPath = intent.getStringExtra("com.pritafen.pianomusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.pritafen.pianomusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.pianomusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    if (isDownloading(key)) {
                        removeDownload(key);
                        // DOWNLOADED is broadcast whether or not a count was held, so listeners
                        // hear of each recorded download.
                        broadcastDownloaded(key, toPath);
                        decrementForeground();
                    } else { broadcastDownloaded(key, toPath); }
                }
            }else if ("com.pritafen.pianomusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.pritafen.pianomusic.extra.KEY");
                if (key != null && key.length() > 0){
                    if (isDownloading(key)) {
                        removeDownload(key);
                        decrementForeground();
                    }
                }
            }else if ("com.pritafen.pianomusic.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.pritafen.pianomusic.extra.KEY");
                if (key != null && key.length() > 0){
                    if (isDownloading(key)) {
                        removeDownload(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * An emptied set is dropped, so isDownloading falls back to its null check.
     */
    private void removeDownload(String fromUri){
        if (downloads != null){
            downloads.remove(fromUri);
            if (downloads.isEmpty()){ downloads = null; }
        }
    }

    private void addDownload(String fromUri){
        // ArraySet ignores a second add of the same URI; the DOWNLOADING broadcast re-adds URIs
        // that download() already added.
        if (downloads == null){ downloads = new ArraySet<>(); }
        downloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the argument; false means no foreground count is held for the
     * URI.
     */
    final boolean isDownloading(String fromUri){
        if (downloads != null && fromUri != null){ return downloads.contains(fromUri); }
        return false;
    }

    /**
     * Returns null for an empty or null name, or before any map has been stored.
     */
    public static AudioCacheMap findCache(String filename){
        if (filename == null || filename.length() <= 0 ||
                cachemaps == null){ return null; }
        return cachemaps.get(filename);
    }

    /**
     * A null map removes the entry. Empty names are ignored, which also keeps null keys and values
     * out of the ConcurrentHashMap, which rejects them.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap){
        if (filename == null || filename.length() <= 0){ return; }
        if (cachemaps == null){ cachemaps = new ConcurrentHashMap<>(); }
        if (cachemaps != null){
            if (cacheMap != null){ cachemaps.put(filename, cacheMap); }
            else { cachemaps.remove(filename); }
        }
    }

    /**
     * Writes the flag "notfound_" + filename into the private "AudioCacheService" preferences,
     * which loadAndMerge reads. apply() writes to disk in the background, and nothing in this
     * class clears the flag.
     */
    private static void markNotFound(Context context, String filename){
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the map registered under filename, folds the old active map into it and registers it
     * under currentFilename. It then deletes the source file, flags it not found and drops its
     * entry. Example: current "b", merge "a": map "a" becomes active under "b", file "a" is
     * deleted and "notfound_a" is set. Returns false when the name is current or no map is
     * registered.
     */
    private boolean mergeAndDelete(String filename){
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadCache = findCache(filename);
            if (loadCache != null) {
                if (loadCache != null) {
                    loadCache.deleteCallback = deleteCallback;
                    loadCache.stateListener = stateListener;
                    // merge is called on the adopted map with the previous active map as its
                    // argument, and only when they differ.
                    if (loadCache != cache && cache != null){ loadCache.merge(cache); }
                    cache = loadCache;
                    // Registered under the current name, so later saves of the current file write
                    // the merged map; with no current file, putCache ignores it.
                    putCache(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs in the background and its result is not used; the entry is
                    // dropped whatever the outcome.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // do nothing
                        }
                    });
                    deleteTask.execute(path);
                }
                // Flagged so loadAndMerge will not ask the loader for this file again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0){
                    if (cachemaps != null) {
                        cachemaps.remove(filename);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The last '/' wins, and '\' counts only when there is no '/'. Examples: "dir/a.mp3" gives
     * "a.mp3", "a\b/c.mp3" gives "c.mp3", "dir\x.mp3" gives "x.mp3", and a path ending in '/'
     * gives "".
     */
    private static String extractFileName(String path){
        if (path == null){ return ""; }
        int forward = path.lastIndexOf('/');
        int back = path.lastIndexOf('\\');
        int slash = (forward >= 0) ? forward : ((back >= 0) ? back : -1);
        if (slash >= 0){ path = path.substring(slash + 1); }
        return path;
    }

    /**
     * If the name has a registered map, it becomes active, optionally after merging the previous
     * map into it. If not, an empty map is created, registered and loaded from disk, and the
     * previous map's entries are not carried over.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap switchCache = findCache(filename);
        if (switchCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.stateListener = stateListener;
            putCache(filename, cache);
            // currentFilename is set just below; the loader answers later, so the LOADED handler
            // finds the name current.
            loadFile(filename);
        } else {
            switchCache.deleteCallback = deleteCallback;
            switchCache.stateListener = stateListener;
            if (merge && cache != null && switchCache != cache) {
                switchCache.merge(cache);
            }
            cache = switchCache;
        }
        currentFilename = filename;
    }

    /**
     * Strictly greater, so with both values at 0 there is nothing to save.
     */
    private boolean hasChanges(){ return lastChangeTime > lastSaveTime; }

    /**
     * Saves under the current name; with no current file, startSaving ignores the call.
     */
    private void saveIfChanged(){
        if (hasChanges()){
            long stamp = System.currentTimeMillis();
            saveCache(currentFilename);
        }
    }

    private void saveCache(String filename){ startSaving(filename, cache); }

    /**
     * A repeat request for the file already loading is skipped. A different name replaces
     * loadingFilename, so cancel and error answers for the earlier load are then ignored.
     */
    final void loadFile(String filename){
        if (filename == null || filename.length() <= 0){ return; }
        if (!filename.equals(loadingFilename)) {
            Intent loadintent = new Intent(this, AudioCacheLoader.class);
            loadintent.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadintent);
            // A pending load for the same name is now running, so the deferred copy is cleared.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * One save per name at a time: a second request for the name in savingFilename is dropped.
     * Registering the map first makes findCache(filename) return it while the save runs.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap){
        if (filename != null && filename.length() > 0 && cacheMap != null){
            if (!filename.equals(savingFilename)) {
                Intent saveintent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cacheMap);
                saveintent.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded so a successful save can set lastSaveTime to the start time, not the
                // finish time.
                saveStartTime = System.currentTimeMillis();
                // startForegroundService lets the save start while the app is in the background;
                // from Android O the saver must then call startForeground promptly.
                ContextCompat.startForegroundService(this, saveintent);
            }
        }
    }

    /**
     * All three values must be non-empty. The original download extras are copied, including any
     * autoplay settings, and then the file name, key and path are overridden.
     */
    private void startUpdater(String filename, String key, String toPath, Intent intent){
        if (filename == null || filename.isEmpty() ||
                key == null || key.isEmpty() ||
                toPath == null || toPath.isEmpty()){ return; }
        Intent updateIntent = new Intent("com.pritafen.pianomusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) { updateIntent.putExtras(intent.getExtras()); }
        updateIntent.putExtra("com.pritafen.pianomusic.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.pritafen.pianomusic.extra.KEY", key);
        updateIntent.putExtra("com.pritafen.pianomusic.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Generic error: FILE is empty and there is no message, so receivers cannot tell which item
     * failed.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deletion failures with a localized message and the failing URI in FILE.
     */
    final void broadcastError(String fromUri, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pritafen.pianomusic.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the target file already exists and overwrite is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritafen.pianomusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritafen.pianomusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritafen.pianomusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name string, not as a serialized enum.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.STATUS", status.name());
        intent.putExtra("com.pritafen.pianomusic.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; only the FILENAME extra tells the two apart.
     */
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.pritafen.pianomusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritafen.pianomusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another file with MERGE_AND_DELETE set. Files flagged not found and
     * the current file are skipped. loadingFilename is not touched, so this runs alongside a plain
     * load without affecting how its answers are matched.
     */
    public final void loadAndMerge(String filename){
        if (filename.length() > 0){
            boolean isnotfound = false;
            if (filename.length() > 0){
                SharedPreferences sharedPreferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    isnotfound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isnotfound && !filename.equals(currentFilename)) {
                Intent loadintent = new Intent(this, AudioCacheLoader.class);
                loadintent.putExtra("com.pritafen.pianomusic.extra.FILENAME", filename);
                loadintent.putExtra("com.pritafen.pianomusic.extra.MERGE_AND_DELETE", true);
                startService(loadintent);
            }
        }
    }

    public final boolean isTracked(String url){ return cache != null && cache.contains(url); }

    /**
     * Without an active map, CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getCacheItem(String url){
        if (cache != null){ return cache.getCacheItem(url); }
        return CacheItem.empty();
    }

    public final boolean hasFile(String fromUri){
        return cache != null && cache.hasFile(fromUri);
    }

    public final String getFilePath(String fromUri){
        if (cache != null){ return cache.getFilePath(fromUri); }
        return "";
    }

    public final String getCacheName(String fromUri){
        if (cache != null){ return cache.getCacheName(fromUri); }
        return "";
    }

    @Override
    public final int getProgress(String fromUri){
        if (cache != null) {
            return cache.getProgress(fromUri);
        }
        return -1;
    }

    public final void setProgress(String fromUri, int progress){
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status){
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status){
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri){
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    public final void setCached(String fromUri, boolean cached){
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    public final String getCacheDirectory(){
        if (cache != null) { return cache.getDirectory(); }
        return "";
    }

    /**
     * Choosing the same file does nothing. Choosing the first file merges the entries collected so
     * far into it, while switching from another file saves that file first and then switches
     * without merging. Example: current "a", setCurrentFile("b") saves "a" and activates "b"
     * alone. Empty names are ignored.
     */
    public final void setCurrentFile(String filename){
        if (filename.length() > 0){
            if (cache != null){
                if (filename.equals(currentFilename)){ return; }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFilename, cache);
                // The old map is registered before saving, so switching back later finds it in
                // cachemaps instead of reloading it.
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    public final boolean download(String fromUri, boolean autoplay){
        return download(fromUri, false, autoplay, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        // A download already holding a count returns true without taking another.
        if (isDownloading(fromUri)){ return true; }
        // A count is taken first; each path below that starts no download gives it back, and a
        // started download keeps it until a downloader or updater result releases it.
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        if (cache != null && fromUri != null && fromUri.length() > 0){
            // The overwrite argument only decides whether an existing file ends the call here; the
            // downloader itself is always told OVERWRITE false.
            if (!overwrite && cache.hasFile(fromUri)){
                String toPath = cache.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()){
                    // The file exists, so the item is marked READY and listeners get
                    // ALREADY_IN_CACHE rather than a download.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    decrementForeground();
                    return true;
                }
            }
            // With no network nothing is queued and the call falls through to release the count
            // and return false.
            if (NetworkState.isAvailable()){
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheFolder = new File(cache.getDirectory());
                // Creates the cache directory if needed; the result is not checked.
                cacheFolder.mkdirs();
                // The path is stored on the item first, so TO_PATH below reads back the same value
                // the map holds.
                String toPath = cache.createFilePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.pritafen.pianomusic.extra.FROM_URI", fromUri);
                download.putExtra("com.pritafen.pianomusic.extra.TO_PATH", cache.getFilePath(fromUri));
                download.putExtra("com.pritafen.pianomusic.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY", autoplay);
                // Lets the receivers tell whether the current file changed while the download ran.
                download.putExtra("com.pritafen.pianomusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.pritafen.pianomusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.pritafen.pianomusic.extra.OVERWRITE", false);
                // MIME types the downloader is asked to reject, here text/html.
                ArrayList<String> unacceptableMimetypes = new ArrayList<>();
                unacceptableMimetypes.add("text/html");
                download.putStringArrayListExtra("com.pritafen.pianomusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
                startService(download);
                // Added after starting the downloader so repeat calls return early at the
                // isDownloading check.
                addDownload(fromUri);
                return true;
            }
        }
        decrementForeground();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * updates the status and releases the foreground count.
     */
    public final void cancelDownload(String fromUri){
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancel = new Intent("com.pritafen.pianomusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.pritafen.pianomusic.extra.FROM_URI", fromUri);
                cancel.putExtra("com.pritafen.pianomusic.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.pritafen.pianomusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true whenever the map reports a file for the URI, even if the path is empty or the
     * deletion is still pending. The outcome is reported asynchronously as DELETED or ERROR.
     */
    public final boolean deleteCache(final String fromUri){
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.hasFile(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File toFile = new File(toPath);
                    if (toFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // After deletion the item stays tracked as READY but no longer
                                    // cached.
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        // The file is already gone, so the flags are reset without a DELETED
                        // broadcast.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
