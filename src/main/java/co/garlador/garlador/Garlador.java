/*
 * Gives the host app one static facade over a single lazily built instance that wires recording
 * capture, share management, event queueing and network dispatch. start() creates the instance
 * once and replays any deep link saved before it; resetIdentity only takes effect if called before
 * that first start(). Most recording and sharing calls forward to the instance's components, time
 * themselves with Logger and log RuntimeExceptions rather than throw. The instance also receives
 * callbacks from the dispatcher and activity tracker: session start enqueues a heartbeat and
 * flushes, resume enqueues a link event, pause pauses recording, and referral replies are
 * persisted to SharedPreferences.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Implements the tracker and dispatcher listener roles so that lifecycle, session, event and
 * referral callbacks all reach the one shared instance.
 */
public class Garlador implements ActivityTracker.Listener, EventDispatcher.SessionListener,
        EventDispatcher.EventsListener, EventDispatcher.ReferralListener {
    /**
     * Volatile so that the double-checked locking in start() hands other threads a fully
     * constructed instance.
     */
    private static volatile Garlador instance;

    /**
     * Set by resetIdentity and read once by the constructor, which resets the session and clears
     * the flag again.
     */
    private static boolean identityReset = false;

    private Context appContext;

    private Session session;

    private CaptureManager captureManager;
    private SharingManager sharingManager;

    private EventSerializer eventSerializer;
    private RecordingPersistentStore recordingStore;
    private ActivityTracker activityTracker;
    private StatsTracker statsTracker;

    private EventDispatcher apiClient;
    private EventQueue queue;

    private OnEventsReceivedListener eventsListener;

    private SharedPreferences prefs;
    /**
     * Path from the start() link, returned by getSharingUrlPath when no path is stored in the
     * preferences.
     */
    private String defaultSharingPath;

    /**
     * Overwritten from each deep link handled after start().
     */
    private ReferralCode referralCode;

    /**
     * One-shot: onReferralLinkReceived calls it once and then clears it.
     */
    private OnUserIdReceivedListener userIdListener;

    /**
     * Makes non-forced link events go out at most once per session; onSessionStart clears it and
     * handleLink sets it.
     */
    private boolean deepLinkHandled;

    // Deep link received before start(); handled once start() has created the instance.
    private static Uri pendingDeepLink;

    /**
     * Wiring order matters: storage and trackers come first, the dispatcher's listeners and
     * retrier are registered before lifecycle callbacks fire, and the app version is set before
     * the first event is built.
     */
    private Garlador(@NonNull Context context, @NonNull String link,
                     @Nullable OnEventsReceivedListener eventsListener) {
        Logger.init();

        // The link supplies the app id and key for the dispatcher and the default sharing path.
        LinkConfig config = LinkConfig.create(link);
        defaultSharingPath = config.getUrlPath();

        appContext = context.getApplicationContext();
        eventSerializer = Utils.createEventSerializer(appContext);

        recordingStore = new RecordingPersistentStore(appContext, eventSerializer);
        captureManager = new CaptureManager(appContext, recordingStore);

        prefs = Utils.getPreferences(context);
        statsTracker = new StatsTracker(prefs);

        activityTracker = new ActivityTracker(appContext,
                new SchedulerWrapper(Executors.newSingleThreadScheduledExecutor()));

        session = new Session(context);

        if (identityReset) {
            session.reset();
            identityReset = false;
        }

        // Restores the clock offset saved by earlier session starts and referral replies; a first
        // run starts at 0.
        Clock.setOffset(prefs.getLong("garlador-local-time-offset", 0));
        // The endpoint can be overridden through the garlador.baseUrl system property.
        apiClient = new EventDispatcher(config.getAppId(), config.getAppKey(), session,
                                        System.getProperty("garlador.baseUrl", "https://api.sharing-service.example"), eventSerializer);

        apiClient.setEventsListener(this);
        apiClient.setReferralListener(this);
        apiClient.setSessionListener(this);

        Logger.setDispatcher(apiClient);

        queue = new EventQueue(context, apiClient, eventSerializer);
        sharingManager = new SharingManager(appContext, statsTracker, recordingStore, captureManager,
                                            apiClient, eventSerializer, new PackageCache(context, eventSerializer));

        this.eventsListener = eventsListener;

        activityTracker.setListener(this);

        // On a network retry, saved shares are reloaded from files, pending uploads are retried,
        // and a session is started if the queue needs one.
        apiClient.setRetrier(new NetworkReceiver(appContext, new NetworkReceiver.NetworkRetryListener() {
            @Override public void onRetry() {
                sharingManager.restoreSharesFromFiles();
                sharingManager.uploadPendingShares();
                queue.startSessionIfNeeded();
            }
        }));

        Logger.setPackageName(appContext.getPackageName());

        // Set before the callbacks below, whose session start builds the first event.
        String version = getAppVersion(context);
        if (version != null) {
            NetworkEvent.setAppVersion(version);
        }

        // Setup the lifecycle callback.
        LifecycleCallbacks callback = new LifecycleCallbacks(activityTracker);
        ((Application) appContext).registerActivityLifecycleCallbacks(callback);

        // In case #start was called from an activity, manually invoke the same callbacks.
        if (context instanceof Activity) {
            // The calling activity has already passed these stages before the callback was
            // registered, so they are replayed with no saved state to start tracking it now.
            callback.onActivityCreated((Activity) context, null);
            callback.onActivityStarted((Activity) context);
            callback.onActivityResumed((Activity) context);
        }

        // The share-selected receiver is registered only on API 22 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            appContext.registerReceiver(new ShareReceiver(sharingManager),
                    new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }

        // Installs the process-wide controller that shares this instance's queue, tracker and
        // sharing manager.
        ShareController.setInstance(
                new ShareController(queue, activityTracker, sharingManager));
    }

    /**
     * Returns the host package's versionName, or null after logging a warning if the package
     * lookup fails.
     */
    @Nullable private String getAppVersion(@NonNull Context context) {
        String result = null;

        PackageManager packageManager = context.getPackageManager();

        try {
            result = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w("Garlador", "Could not retrieve host application version: %s", ex);
        }

        return result;
    }

    /**
     * Reads through the singleton, so start() must already have created it.
     */
    @Nullable static StatsTracker getStatsTracker() {
        return instance.statsTracker;
    }

    // =============================================================================================
    // Public API
    // =============================================================================================

    @Keep public static void start(@NonNull Context context, @NonNull String link) {
        start(context, link, null);
    }

    @Keep public static void start(
            @NonNull Context context, @NonNull String link,
            @Nullable OnEventsReceivedListener eventsListener) {
        long startTime = System.nanoTime();
        try {
            // The second check inside the lock stops two racing threads from building two
            // instances. Later calls with another link or listener are ignored once an instance
            // exists.
            if (instance == null) {
                synchronized (Garlador.class) {
                    if (instance == null) {
                        instance = new Garlador(context, link, eventsListener);
                    }
                }
            }

            // Runs on every start() call. handleDeepLink now finds an instance, so it processes
            // the saved link instead of saving it again.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                // Done, so it is only handled the one time
                pendingDeepLink = null;
            }

            Logger.logTiming("start", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * Returns true only for a recognised Uri handled after start(). Null, foreign Uris, pre-start
     * Uris (which are saved) and runtime failures all give false.
     */
    @Keep public static boolean handleDeepLink(@Nullable Uri uri) {
        long handleTime = System.nanoTime();

        boolean result = false;

        if (uri == null) {
            result = false;
        } else {
            try {
                if (!Utils.isGarladorUri(uri)) {
                    Log.d("Garlador", String.format(Locale.ENGLISH,
                            "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
                } else {
                    if (instance == null) {
                        // Only the latest pre-start link is kept; each new one overwrites the
                        // last.
                        pendingDeepLink = uri;
                        Logger.log("Saving pre-start() url for later");
                    } else {
                        // Built before handleLink, which may consume the new-session flag, so this
                        // event still sees it.
                        Event link = new Event(EventType.LINK_CLICKED, instance.activityTracker.isNewSession(), uri);

                        instance.referralCode = (ReferralCode) link.getData().get("referralCode");

                        // Forced, so it is enqueued even if a link was already handled this
                        // session.
                        instance.handleLink(uri, true);

                        if (instance.eventsListener != null) {
                            instance.eventsListener.onEventsReceived(
                                    Collections.singletonList(link));
                        }

                        Logger.logTiming("handleDeepLink", handleTime);
                        result = true;
                    }
                }
            } catch (RuntimeException e) {
                Logger.error(e);
            }
        }

        return result;
    }

    @Keep public static void startRecording(@Nullable View clipTo) {
        startRecording(clipTo, null);
    }

    @Keep public static void startRecording(@Nullable View clipTo, @Nullable RecordingConfig configuration) {
        long startTime = System.nanoTime();
        try {
            // Before start() the instance is null; the NullPointerException is a RuntimeException,
            // so it is logged here instead of reaching the caller.
            instance.captureManager.startRecording(clipTo, configuration);
            Logger.logTiming("startRecording", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void stopRecording() {
        long startTime = System.nanoTime();
        try {
            // The pre-API-26 branch only stops capture and does not refresh share packages.
            instance.captureManager.stopRecording();
            // Share targets are refreshed only above API 25.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                instance.sharingManager.maybeRefreshPackages();
            }
            Logger.logTiming("stopRecording", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void registerScoreChange() {
        // Counts one point.
        registerScoreChange(1);
    }

    @Keep public static void registerScoreChange(int delta) {
        long startTime = System.nanoTime();
        instance.captureManager.registerScoreChange(delta);
        Logger.logTiming("registerScoreChange", startTime);
    }

    @Keep @Nullable public static GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("default");
    }

    @Keep @Nullable public static GifImageView renderPreviewOfGif(@Nullable String id) {
        // Pause recording before rendering the preview
        pauseRecording();

        GifImageView result = null;

        long startTime = System.nanoTime();
        try {
            // Null when the recording has no frames, in which case no view is built and null is
            // returned.
            PreviewData previewData = getPreviewDataForRecording(id);

            if (previewData != null) {
                String[] frames = previewData.getFramePaths();
                int lastFrameDelayMs = previewData.getLastFrameDelayMs();
                int playbackFrameRate = previewData.getPlaybackFrameRate();
                GifImageView view = new GifImageView(instance.appContext);

                for (int i = 0; i < frames.length; ++i) {
                    // Every frame but the last lasts 1000 / playbackFrameRate ms with integer
                    // division. For example, 30 fps gives 33 ms and 10 fps gives 100 ms; the last
                    // frame uses lastFrameDelayMs instead. A rate of 0 throws ArithmeticException,
                    // which is logged and leaves the result null.
                    int delay = (i == frames.length - 1) ? lastFrameDelayMs : 1000 / playbackFrameRate;
                    view.addFrame(new File(frames[i]), delay);
                }

                Logger.logTiming("renderPreviewOfGif", startTime);
                result = view;
            }
        } catch (RuntimeException e) {
            Logger.error(e);
        }

        return result;
    }

    /**
     * A null id means the default recording. There is no try block, so failures reach the caller.
     */
    @Keep public static int getNumberOfFrames(@Nullable String id) {
        if (id == null) {
            id = "default";
        }
        return instance.captureManager.getFrameCount(id);
    }

    /**
     * Collects absolute frame paths for the recording with this id, optionally swapping in an
     * overlaid last frame. It returns null when there are no frames and a non-null empty result on
     * runtime errors.
     */
    @Keep @Nullable public static PreviewData getPreviewDataForRecording(@Nullable String id) {
        PreviewData result = null;

        long startTime = System.nanoTime();
        try {
            if (id == null) {
                id = "default";
            }

            // The recording is looked up through a fresh config that carries only the id.
            final Recording recording = instance.captureManager.getRecording(new RecordingConfig().id(id));
            List<File> frameFiles = recording.getFrameFiles(instance.appContext);
            if (frameFiles != null && frameFiles.size() != 0) {
                String[] frames = new String[frameFiles.size()];
                for (int i = 0; i < frameFiles.size(); ++i) {
                    frames[i] = frameFiles.get(i).getAbsolutePath();
                }

                // The last frame is decoded, the overlay is drawn on it, and the saved copy's path
                // replaces the last entry.
                if (recording.hasLastFrameOverlay()) {
                    Bitmap frame = BitmapFactory.decodeFile(
                             frameFiles.get(frameFiles.size() - 1).getPath(), null);
                    // An undecodable last frame is listed as it is, without the overlay.
                    if (frame != null) {
                        Bitmap overlay = instance.recordingStore.applyLastFrameOverlay(recording, frame);
                        File frameFile = recording.saveLastFrame(instance.appContext, overlay);
                        frames[frameFiles.size() - 1] = frameFile.getAbsolutePath();
                    }
                }

                int lastFrameDelayMs = recording.getLastFrameDelay();
                int playbackFrameRate = recording.getPlaybackFrameRate();
                result = new PreviewData(frames, lastFrameDelayMs, playbackFrameRate);

                // Each successful preview also enqueues an activity event for the current session.
                ActivityEvent event = ActivityEvent.create(instance.activityTracker.getSessionId());
                instance.queue.enqueue(event);
                Logger.logTiming("getPreviewDataForRecording", startTime);
            }
        } catch (RuntimeException e) {
            Logger.error(e);

            // On failure callers get an empty frame list with a 10 ms last delay and 1000 fps rate
            // rather than null. renderPreviewOfGif then adds no frames and returns an empty view.
            return new PreviewData(new String[0], 10, 1000);
        }

        return result;
    }

    /**
     * The getters and setters down to setPeakLocation change only RecordingConfig defaults and
     * never touch the instance, so they work before start().
     */
    @Keep public static int getMaxFrames() {
        return RecordingConfig.getDefaultMaxFrames();
    }

    @Keep public static void setMaxFrames(int limit) {
        RecordingConfig.setDefaultMaxFrames(limit);
    }

    @Keep public static int getFrameRate() {
        return RecordingConfig.getDefaultFrameRate();
    }

    @Keep public static void setFrameRate(int frameRate) {
        RecordingConfig.setDefaultFrameRate(frameRate);
    }

    @Keep public static int getPlaybackFrameRate() {
        return RecordingConfig.getDefaultPlaybackFrameRate();
    }

    @Keep public static void setPlaybackFrameRate(int frameRate) {
        RecordingConfig.setDefaultPlaybackFrameRate(frameRate);
    }

    @Keep public static int getLastFrameDelay() {
        return RecordingConfig.getDefaultLastFrameDelay();
    }

    @Keep public static void setLastFrameDelay(@IntRange(from = 0) int delayMs) {
        RecordingConfig.setDefaultLastFrameDelay(delayMs);
    }

    /**
     * Two overloads: this one takes a drawable resource and the next takes a URL string.
     */
    @Keep public static void setLastFrameOverlay(@DrawableRes int resource) {
        RecordingConfig.setDefaultLastFrameOverlay(resource);
    }

    @Keep public static void setLastFrameOverlay(@Nullable String urlString) {
        RecordingConfig.setDefaultLastFrameOverlayUrl(urlString);
    }

    @Keep public static double getPeakLocation() {
        return RecordingConfig.getDefaultPeakLocation();
    }

    /**
     * A fraction from 0 to 1, as the annotation requires.
     */
    @Keep public static void setPeakLocation(@FloatRange(from = 0, to = 1) double peakLocation) {
        RecordingConfig.setDefaultPeakLocation(peakLocation);
    }

    /**
     * A static CaptureManager setting, so it can be set before start().
     */
    @Keep public static void setKeepCompletedRecordings(boolean keep) {
        CaptureManager.setKeepCompleted(keep);
    }

    @Keep public static void captureFrame(@Nullable View clipTo) {
        captureFrame(clipTo, null);
    }

    @Keep public static void captureFrame(@Nullable View clipTo, @Nullable RecordingConfig configuration) {
        long startTime = System.nanoTime();
        try {
            instance.captureManager.captureFrame(clipTo, configuration);
            Logger.logTiming("captureFrame", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void pauseRecording() {
        long startTime = System.nanoTime();
        try {
            instance.captureManager.pauseRecording();
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                instance.sharingManager.maybeRefreshPackages();
            }
            Logger.logTiming("pauseRecording", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void deleteRecording(@Nullable String id) {
        long startTime = System.nanoTime();
        try {
            instance.captureManager.deleteRecording(id);
            Logger.logTiming("deleteRecording", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * The share tagline is static on SharingManager and does not need start().
     */
    @Keep @Nullable public static String getSharingText() {
        return SharingManager.getShareTagline();
    }

    @Keep public static void setSharingText(@Nullable String text) {
        SharingManager.setShareTagline(text);
    }

    @Keep public static void setGifColorTable(@NonNull GifColorTable table) {
        // Replaces the encoder's static default table for later encodes.
        GifEncoder.defaultColorTable = table;
    }

    /**
     * Package-private; setCaptureMethod uses it for the OPENGL choice.
     */
    static void setDefaultCapturer(@NonNull ViewCapturer capturer) {
        RecordingConfig.setDefaultCapturer(capturer);
    }

    @Keep public static void share() { share(null); }

    @Keep public static void share(@Nullable ShareConfig configuration) {
        long startTime = System.nanoTime();
        try {
            // Unlike the shareTo methods, a general share pauses recording first. Every share call
            // passes the sharing path currently stored in the preferences.
            instance.captureManager.pauseRecording();
            instance.sharingManager.share(configuration, instance.getSharingUrlPath());
            Logger.logTiming("share", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * These overloads share with a null config.
     */
    @Keep public static void shareToMessenger() { shareToMessenger(null); }

    @Keep public static void shareToTwitter() { shareToTwitter(null); }

    @Keep public static void shareToMessages() { shareToMessages(null); }

    @Keep public static void shareToMail() { shareToMail(null); }

    @Keep public static void shareToMessenger(@Nullable ShareConfig configuration) {
        long startTime = System.nanoTime();
        try {
            // Messenger is served by the sharing manager's Facebook path.
            instance.sharingManager.shareToFacebook(configuration, instance.getSharingUrlPath());
            Logger.logTiming("shareMessenger", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void shareToTwitter(@Nullable ShareConfig configuration) {
        long startTime = System.nanoTime();
        try {
            instance.sharingManager.shareToTwitter(configuration, instance.getSharingUrlPath());
            Logger.logTiming("shareTwitter", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void shareToMessages(@Nullable ShareConfig configuration) {
        long startTime = System.nanoTime();
        try {
            instance.sharingManager.shareToSms(configuration, instance.getSharingUrlPath());
            Logger.logTiming("shareMessage", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void shareToMail(@Nullable ShareConfig configuration) {
        long startTime = System.nanoTime();
        try {
            instance.sharingManager.shareToEmail(configuration, instance.getSharingUrlPath());
            Logger.logTiming("shareMail", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep @NonNull public static List<Share> getShares(@Nullable ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * The list is never null: on a runtime error it is logged and an empty list is returned.
     */
    @Keep @NonNull public static List<Share> getShares(@Nullable ShareCallback callback, @Nullable ShareFilter filter) {
        long startTime = System.nanoTime();
        List<Share> results;
        try {
            results = instance.sharingManager.getShares(callback, filter);
            Logger.logTiming("getShares", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
            results = new ArrayList<>();
        }
        return results;
    }

    @Keep public static void deleteShares(@NonNull ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            instance.sharingManager.removeShares(filter);
            Logger.logTiming("deleteShares", startTime);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    @Keep public static void setShareListener(@Nullable ShareListener listener) {
        // With no controller installed, which is the case before the constructor runs, the
        // listener is simply dropped.
        ShareController controller = ShareController.getInstance();
        if (controller != null) {
            controller.setListener(listener);
        }
    }

    /**
     * Does nothing before start(), because the instance is created there.
     */
    @Keep public static void setOnUserIdReceivedListener(@Nullable OnUserIdReceivedListener listener) {
        // Reads the volatile field once so the check and the write use the same instance.
        Garlador garlador = instance;
        if (garlador != null) {
            garlador.userIdListener = listener;
        }
    }

    /**
     * The stored path wins; otherwise the default from the start() link is returned.
     */
    @Nullable String getSharingUrlPath() {
        return prefs.getString("garlador-sharing-URL-path", defaultSharingPath);
    }

    void setSharingUrlPath(@Nullable String path) {
        // apply() writes asynchronously. Under SharedPreferences rules, a null path removes the
        // key, so reads fall back to the default path.
        prefs.edit().putString("garlador-sharing-URL-path", path).apply();
    }

    // =============================================================================================
    // Internals
    // =============================================================================================

    /**
     * Makes the next instance created by {@link #start} reset the stored session identity.
     */
    @Keep public static void resetIdentity() {
        // Has no effect on an instance that already exists; only the next constructor run reads
        // it.
        identityReset = true;
    }

    /**
     * A link event (linkUri null on resume) is enqueued if forced or if none has gone out this
     * session, and the session is then marked handled. For example, after a session start the
     * first resume enqueues one event, later resumes enqueue none, and forced deep links always
     * enqueue.
     */
    private void handleLink(@Nullable Uri linkUri, boolean force) {
        NetworkEvent link = EventFactory.create(activityTracker.getSessionId(), linkUri);

        if (activityTracker.isNewSession()) {
            // Consuming the flag here means only the first link event of a new session is marked
            // as the first session.
            activityTracker.consumeNewSession();
            link.eventData.isFirstSession = true;
        }

        if (force || !deepLinkHandled) {
            queue.enqueue(link);
        }
        deepLinkHandled = true;
    }

    /**
     * Requires start(), since it goes straight through the instance.
     */
    static void submitRequest(@NonNull NetworkEvent event) {
        instance.queue.enqueue(event);
    }

    @Nullable static ActivityTracker getActivityTracker() {
        return instance.activityTracker;
    }

    /**
     * Called by the dispatcher; the new path is persisted for later shares.
     */
    @Override public void onSharingUrlChanged(@Nullable String urlPath) {
        setSharingUrlPath(urlPath);
    }

    @Override public void onEventsReady(@NonNull List<Event> events) {
        if (eventsListener != null) {
            eventsListener.onEventsReceived(events);
        }
    }

    /**
     * The link goes into stats and preferences together with the clock offset set by the same
     * reply, for the next start() to restore.
     */
    @Override public void onReferralLinkReceived(@NonNull String link) {
        statsTracker.storeReferralLink(link);
        // The same reply set Clock's offset: kept too, for the next start() to restore.
        prefs.edit().putString("garlador-referral-link", link)
                .putLong("garlador-local-time-offset", Clock.getOffset()).apply();

        if (userIdListener != null) {
            // The link string is what the user-id listener receives as its id.
            userIdListener.onUserIdReceived(link);
            userIdListener = null;
        }
    }

    @Override public void onSessionStart() {
        Heartbeat heartbeat = Heartbeat.create(activityTracker.getSessionId());
        // Enqueued before the flush so the heartbeat goes out with it.
        queue.enqueue(heartbeat);

        queue.flushAsync();

        // Reset any state for new session
        activityTracker.reset();
        // Clearing this lets the next resume enqueue a fresh link event for the new session.
        deepLinkHandled = false;

        captureManager.pauseRecording();

        // Device and app info are gathered through the dispatcher's and sharing manager's post
        // methods rather than inline in this callback.
        apiClient.post(new Runnable() {
            @Override
            public void run() {
                Utils.writeInfo(Utils.readDeviceInfo(appContext));
            }
        });

        sharingManager.post(new Runnable() {
            @Override
            public void run() {
                Utils.writeInfo(Utils.readAppInfo(appContext));
            }
        });

        // Saved again so a later start() restores the current offset.
        prefs.edit().putLong("garlador-local-time-offset", Clock.getOffset()).apply();
    }

    @Override public void onSessionResume() {
        // A non-forced, Uri-less link event that handleLink sends at most once per session.
        handleLink(null, false);
    }

    @Override public void onSessionPause() {
        // Leaving the session always pauses capture.
        captureManager.pauseRecording();
    }

    @Keep public static void setCaptureMethod(CaptureMethod method) {
        // VIEW has no case, so choosing it leaves whatever capturer is currently set.
        switch (method) {
            case OPENGL:
                setDefaultCapturer(new OpenGLScreenCapture());
                break;
        }
    }

    @Keep public static void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }

    @Keep public static void submitDebugData(@Nullable String tag) {
        Logger.submit(tag);
    }

    /**
     * The three JNI forwarders do not use the instance.
     */
    @Keep public static void initCapture(int width, int height, @NonNull String capturePath) {
        JNI.native_initCapture(width, height, capturePath);
    }

    @Keep public static void initRenderThread() {
        JNI.native_initRenderThread();
    }

    @Keep public static void notifyRenderComplete() {
        JNI.native_notifyRenderComplete();
    }

    // =============================================================================================
    // Inner classes for public API
    // =============================================================================================

    @Keep public enum CaptureMethod {
        /**
         * Only OPENGL makes setCaptureMethod change anything.
         */
        VIEW, OPENGL
    }

    @Keep public interface ShareCallback {
        /**
         * Passed to the sharing manager along with the filter in getShares.
         */
        void shares(@NonNull List<Share> shares);
    }

    @Keep public interface ShareListener {
        /**
         * Installed on the ShareController through setShareListener.
         */
        void didCompleteShare();
        void didPossiblyCompleteShare();
        void didDismissShare();
    }

    @Keep public interface ShareFilter {
        /**
         * Chooses which shares getShares returns and which ones deleteShares removes.
         */
        boolean accept(@NonNull Share share);
    }

    @Keep public interface OnUserIdReceivedListener {
        /**
         * Receives the referral link string as the id, once.
         */
        void onUserIdReceived(@NonNull String userId);
    }

    @Keep public interface OnEventsReceivedListener {
        /**
         * Gets a one-element list from handleDeepLink and batches from the dispatcher through
         * onEventsReady.
         */
        void onEventsReceived(@NonNull List<Event> events);
    }
}
