package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A PackageCache obtains a list of {@link CachedPackage CachedPackages} that accept shared GIFs and updates it
 * asynchronously when packages change.
 */
class PackageCache {

    /**
     * The anonymous subclass keeps the generic HashMap<String, Long> type, which a plain class
     * literal would lose to erasure.
     */
    private static final Type scoreType = new TypeToken<HashMap<String, Long>>() {}.getType();
    private static final Set<String> ignoredPackages;

    static {
        // A capacity of 4 with load factor 1.0 holds exactly the four entries below without
        // rehashing.
        ignoredPackages = new HashSet<>(4, 1.0f);
        ignoredPackages.add("com.android.bluetooth"); // Bluetooth general
        ignoredPackages.add("com.android.nfc"); // NFC sharing
        ignoredPackages.add("com.google.android.apps.docs"); // Google Drive
        ignoredPackages.add("com.google.android.apps.translate"); // Google Translate
    }

    private final Handler handler;
    private final ArrayBlockingQueue<PackageRefreshTask> refreshers;
    private final ArrayBlockingQueue<FrecencyIncrementTask> incrementers;
    private final PackageManager packageManager;
    private final EventSerializer serializer;
    private final SharedPreferences preferences;
    private final Map<String, Long> frecencyScores;

    private volatile PackageSnapshot cache;


    PackageCache(final Context context, final EventSerializer serializer) {
        handler = Utils.createHandler("CachedPackageManager");
        frecencyScores = Collections.synchronizedMap(new HashMap<String, Long>());
        cache = new PackageSnapshot(new HashMap<String, CachedPackage>());
        // Holds at most one refresher. The task posted at the end of this constructor puts itself
        // here only when it finishes, so refresh requests made before then are logged and ignored.
        refreshers = new ArrayBlockingQueue<>(1);
        // Two slots, filled right below, so at most two frecency increments are outstanding at
        // once.
        incrementers = new ArrayBlockingQueue<>(2);
        packageManager = context.getPackageManager();
        this.serializer = serializer;
        preferences = Utils.getPreferences(context);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        // The receiver keeps a reference to this cache for as long as it stays registered with the
        // context.
        context.registerReceiver(new PackageChangeReceiver(this), intentFilter);
        incrementers.add(new FrecencyIncrementTask());
        incrementers.add(new FrecencyIncrementTask());
        // The initial full refresh. Its task becomes the single reusable refresher once it returns
        // itself to the queue.
        handler.post(new PackageRefreshTask());
    }

    /**
     * Loads the scores from the preferences if they haven't been loaded already. Subsequent calls with no changes in between
     * will be ignored
     */
    void loadScores() {
        String serializedScores;
        // Preferences are read only while the map is empty. Once any score is in memory, stored
        // scores are not reread.
        if (frecencyScores.isEmpty()) {
            // The empty-string default stands for "nothing saved yet".
            if (!(serializedScores = preferences.getString("PREF_GARLADOR_FRECENCY_SCORES", "")).isEmpty()) {
                frecencyScores.putAll(serializer.deserialize(serializedScores, scoreType));
            }
        }
    }

    /**
     * Saves the package -> frecency score map in preferences
     */
    void saveScores() {
        final String serializedScores = serializer.serialize(frecencyScores);
        // apply() writes asynchronously. Each call stores the whole map.
        preferences.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", serializedScores).apply();
    }

    /**
     * Retrieves a list of the currently cached packages
     *
     * @return The current cache
     */
    List<CachedPackage> getCachedPackages() {
        return cache.toList();
    }

    void refreshAll() {
        refresh(null, false);
    }

    /**
     * Queue a refresh for (a) given package(s).
     *
     * @param packageName The package or null for complete refresh
     * @param isRemove Whether or not this operation is a removal for packageName
     */
    void refresh(@Nullable final String packageName, boolean isRemove) {
        // poll() does not block. It returns null while the only refresher is queued or running.
        PackageRefreshTask refresher = refreshers.poll();
        if (refresher == null) {
            Logger.log("Package refresh already in progress, ignoring request");
        } else {
            // Removal needs a package name. A null name always means a full query.
            refresher.prepare(packageName, isRemove && packageName != null);
            handler.post(refresher);
        }
    }

    /**
     * Synchronously creates a map from the given list of packages, injecting old frecency scores where found.
     *
     * @param packages The list of packages to cache
     * @param updateExisting Whether the packages are a partial update of the existing cache
     */
    void cachePackages(final List<ResolveInfo> packages, boolean updateExisting) {
        // An empty result leaves the current cache as it is, even on a full refresh.
        if (packages.size() < 1) {
            Logger.log("No packages to cache. Aborting");
            return;
        }
        loadScores();
        final Map<String, CachedPackage> newCache;
        if (updateExisting) {
            newCache = cache.mutableCopy();
        } else {
            // A full refresh starts empty, so entries missing from packages are dropped.
            newCache = new HashMap<>();
        }
        CachedPackage cachedPackage;
        long frecencyScore;
        for (ResolveInfo resolveInfo : packages) {
            final String packageName = resolveInfo.activityInfo.packageName;
            if (!PackageCache.ignoredPackages.contains(packageName)) {
                final String className = resolveInfo.activityInfo.name;
                final String key = CachedPackage.key(packageName, className);
                // An existing entry is reused, so its label and icon are not reloaded. setFrecency
                // below changes this object, which the current snapshot also holds.
                cachedPackage = cache.get(key);
                if (cachedPackage == null) {
                    cachedPackage = new CachedPackage(className, resolveInfo.loadLabel(packageManager), resolveInfo.activityInfo.packageName, resolveInfo.icon);
                }
                try {
                    // get() returns a Long. Unboxing a missing key's null into long throws
                    // NullPointerException, which is caught below.
                    frecencyScore = frecencyScores.get(key);
                } catch (NullPointerException e) {
                    // No previous score -> 0 is the right default score
                    frecencyScore = 0L;
                }
                cachedPackage.setFrecency(frecencyScore);
                newCache.put(key, cachedPackage);
            }
        }
        // Assignment should be safe since we recreate the map rather than updating its contents
        cache = new PackageSnapshot(newCache);
    }

    /**
     * Attempts to remove the given package from the cache.
     *
     * @param packageName The name of the package to remove from the cache
     */
    void removePackage(final String packageName) {
        final Map<String, CachedPackage> cacheToUpdate = cache.mutableCopy();
        final Iterator<Map.Entry<String, CachedPackage>> it = cacheToUpdate.entrySet().iterator();
        int removed = 0;
        // The trailing "-" stops a prefix package from matching. For example, "com.a-" does not
        // match "com.ab-Main". This relies on keys from CachedPackage.key starting with the
        // package name and "-".
        final String packageNamePrepared = packageName + "-";
        while (it.hasNext()) {
            if (it.next().getKey().startsWith(packageNamePrepared)) {
                it.remove();
                removed++;
            }
        }
        // If nothing matched, the cache is not replaced.
        if (removed < 1) {
            Logger.log("No packages found in cache to remove for package %s", packageName);
            return;
        }
        // Assignment should be safe since we recreate the map rather than updating its contents
        cache = new PackageSnapshot(cacheToUpdate);
    }

    /**
     * Retrieves an unused incrementer and queues a job to update a frecency score by one by letting that incrementer process the request.
     * There is a limited amount of instances in the incrementers list, and working items are removed while running. This way we ensure we will not queue more work when
     * there are already 2 jobs scheduled.
     *
     * @param packageName The name of the package which has received an intent
     * @param className   The name of the Activity which handled the call
     */
    void queueIncrement(final String packageName, final String className) {
        FrecencyIncrementTask incrementer;
        try {
            // Blocks the calling thread for up to 2 seconds while both incrementers are busy.
            incrementer = incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.log("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.", packageName, className);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            return;
        }
        if (incrementer == null) {
            Logger.log("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.", packageName, className);
            return;
        }
        // The fields are volatile, so the handler thread sees these values when it runs the task.
        incrementer.setPackageName(packageName);
        incrementer.setClassName(className);
        handler.post(incrementer);
    }

    /**
     * Increments the frecency score of the given package by one. The frecencyScores will also be updated and a save will be started.
     *
     * @param packageName The name of the package which has received an intent
     * @param className   The name of the Activity which handled the call
     */
    void incrementFrecency(final String packageName, final String className) {
        final String key = CachedPackage.key(packageName, className);
        final CachedPackage cachedPackage = cache.get(key);
        // Only cached entries can be scored. Increments made before the first refresh has cached
        // the package are dropped.
        if (cachedPackage == null) {
            Logger.log("No cached package found to increment frecency for key: %s", key);
            return;
        }
        // Changes the entry in the live snapshot in place rather than publishing a new snapshot.
        cachedPackage.incrementFrecency();
        frecencyScores.put(key, cachedPackage.getFrecency());
        saveScores();
    }

    /**
     * Returns a list of all Activities that filter as shareable content.
     *
     * @param packageName The package to limit the search to
     * @return A list of all activities that filter for Intent.ACTION_SEND
     */
    private List<ResolveInfo> queryActivities(final @Nullable String packageName) {
        return packageManager.queryIntentActivities(buildShareIntent(packageName), 0);
    }

    private Intent buildShareIntent(final @Nullable String packageName) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        intent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        intent.setType("image/gif");
        // An empty name is treated like null, so every package is queried.
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    /**
     * PackageRefreshTask handles package changes and initial caching. It either removes a single package from the cache
     * or queries and caches the activities of one or all packages.
     */
    private class PackageRefreshTask implements Runnable {
        private String pendingPackage = null;
        private boolean removeMode = false;

        /**
         * Queries and caches the activities in a background Thread.
         *
         * @see PackageCache#queryActivities
         * @see PackageCache#cachePackages
         */
        @Override
        public void run() {
            // Synchronized together with prepare, so pendingPackage and removeMode are read as one
            // consistent pair.
            synchronized (this) {
                try {
                    final long start = System.nanoTime();
                    if (removeMode) {
                        removeMode = false;
                        removePackage(pendingPackage);
                        Logger.logTiming("CachedPackageManager.ct_remove", start);
                    } else {
                        // A non-null package means a partial update merged into the existing
                        // cache.
                        cachePackages(queryActivities(pendingPackage), pendingPackage != null);
                        Logger.logTiming("CachedPackageManager.ct_refresh", start);
                    }
                } catch (RuntimeException ex) {
                    Logger.log(ex);
                } finally {
                    // Runs even on a throw. Without it the single refresher would never return,
                    // and every later refresh request would be ignored.
                    refreshers.add(PackageRefreshTask.this);
                }
            }
        }

        /**
         * Prepares the {@link Runnable} for the next use.
         *
         * @param pendingPackage The package to use if this is a partial update
         * @param removeMode     True to execute a package removal, false otherwise
         */
        synchronized void prepare(final String pendingPackage, final boolean removeMode) {
            this.pendingPackage = pendingPackage;
            this.removeMode = removeMode;
        }
    }

    /**
     * FrecencyIncrementTask increments the score of a package on the handler's Thread. Only a fixed number of these exist;
     * they are reused through the incrementers queue.
     *
     * @see PackageCache#incrementFrecency
     */
    private class FrecencyIncrementTask implements Runnable {
        private volatile String packageName;
        private volatile String className;


        /**
         * Increments frecency by one using the {@link PackageCache#incrementFrecency} method and free's up this incrementer by re-inserting the task.
         */
        @Override
        public void run() {
            incrementFrecency(packageName, className);
            // Returns this task to the pool so queueIncrement can use it again.
            incrementers.add(this);
        }

        public void setPackageName(final String packageName) {
            this.packageName = packageName;
        }

        public void setClassName(final String className) {
            this.className = className;
        }
    }

    /**
     * PackageChangeReceiver schedules a package refresh in {@link PackageCache} when the OS sends a broadcast for package state changes.
     */
    static class PackageChangeReceiver extends BroadcastReceiver {
        private PackageCache owner;

        PackageChangeReceiver(PackageCache owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final long start = System.nanoTime();
                boolean isRemove = false;
                String packageName = null;
                // A broadcast without data falls back to a full refresh.
                if (intent != null && intent.getData() != null) {
                    packageName = intent.getData().getSchemeSpecificPart();
                    // Only a removal broadcast deletes entries. Added and replaced packages are
                    // queried again.
                    isRemove = Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
                }
                // Dropped if a refresh is already queued or running.
                this.owner.refresh(packageName, isRemove);
                Logger.logTiming("PackageChangeReceiver.onReceive", start);
            } catch (RuntimeException ex) {
                Logger.log(ex);
            }
        }
    }
}
