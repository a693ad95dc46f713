/*
 * Tests of sessions, queued events, deep links and identity. Each starts the SDK against the
 * sharing service the base class runs. It then checks what the service received (event names,
 * bodies, headers), what the SDK stored in its shared preferences and event queue file, and what
 * reached the listener given to start, collected in got. restart acts as a new process by dropping
 * both the instance and the application's lifecycle callbacks, so only the next start's callbacks
 * react to activities. settle and await advance the main looper's clock while real time passes for
 * the SDK's other threads.
 */
package co.garlador.garlador;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends GarladorTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A share link on the SDK's host with path play. Tests append a referral code such as u7.s1.
     */
    private final String link = "https://" + app.getString(R.string.garlador_host) + "/play?_m=";
    /**
     * Every event handed to the listener, in a list that can be added to while the test reads it.
     */
    private final List<Event> got = new CopyOnWriteArrayList<>();
    /**
     * The SDK's own preferences, read here by its keys.
     */
    private final SharedPreferences prefs = Utils.getPreferences(app);

    /** A new process: no instance, nor the old one's lifecycle callbacks. */
    private void restart() throws Exception {
        setStatic(Garlador.class, "instance", null);
        // The old instance registered lifecycle callbacks on the application. Left in place, they
        // would still react to activities launched after the restart.
        java.lang.reflect.Field f = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        f.setAccessible(true);
        ((List<?>) f.get(app)).clear();
    }

    /** Two seconds pass; what they made due gets some real time to run. */
    private static void settle() throws InterruptedException {
        // idleFor runs the main-looper tasks due within two seconds of looper time. The sleep
        // gives real time to any background work those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(800);
    }

    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        // Gives entries such as "link-clicked u7.s1": the event name, then the referral code in
        // its data.
        for (Event e : got) codes.add(e.name + " " + e.getData().get("referralCode"));
        return codes;
    }

    private long count(String name) {
        // Counts that name across every batch the service received, so repeats show.
        return service.eventNames().stream().filter(name::equals).count();
    }

    private File queueFile() {
        return new File(app.getFilesDir(), "Garlador/event-queue.json");
    }

    /**
     * Waits until the undelivered session-started is written to the queue file and checks the
     * service really got none. It then makes the service answer again, so the caller can test what
     * flushes the queue.
     */
    private void awaitStoredThenServiceBack() throws Exception {
        await(() -> queueFile().exists() && new String(Files.readAllBytes(queueFile().toPath())).contains("session-started"));
        assertEquals(0, count("session-started"));
        service.setAvailable(true);
    }

    @Test
    public void startSendsSessionStartedAndKeepsWhatTheServiceAnswers() throws Exception {
        // The app's version name is what the session-started event sends as "version".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        service.setSharingPath("app1", "clips");
        // The service answers with sharing path clips and a clock one hour ahead.
        service.setClockSkew(3_600_000);
        Garlador.start(launch().get(), LINK);
        // The referral link is stored once the service's answer has been handled, so waiting for
        // it means every later check can read the answer's effects.
        await(() -> prefs.getString("garlador-referral-link", null) != null);
        JsonObject data = service.events().get(0).getAsJsonObject("eventData");
        assertEquals("session-started", service.eventNames().get(0));
        assertEquals(prefs.getString(ActivityTracker.SESSION_ID, null), data.get("sessionId").getAsString());
        assertEquals("2.5", data.get("version").getAsString());
        assertEquals(android.os.Build.MODEL, data.get("hardware").getAsString());
        assertEquals(android.os.Build.VERSION.SDK_INT, data.get("apiLevel").getAsInt());
        // The link is rebuilt from the host, the service's path clips and the user id u1.
        assertEquals("https://" + app.getString(R.string.garlador_host) + "/clips?_m=u1", prefs.getString("garlador-referral-link", null));
        assertEquals("clips", prefs.getString("garlador-sharing-URL-path", null));
        assertEquals(3_600_000, Clock.getOffset(), 60_000);

        // The next process stamps its first event with the service's clock before it answers again.
        restart();
        // The in-memory offset is zeroed. The one-hour skew in the next event's localTime must
        // therefore come from what the first instance stored.
        Clock.setOffset(0);
        Garlador.start(launch().get(), LINK);
        await(() -> count("session-started") == 2);
        String localTime = service.events().get(1).get("localTime").getAsString();
        assertEquals(3_600_000, Instant.parse(localTime).toEpochMilli() - System.currentTimeMillis(), 60_000);
    }

    @Test
    public void deepLinksReachTheListenerWithTheirReferralCode() throws Exception {
        // The listener receives lists of events, so addAll keeps every event of each call.
        Garlador.start(launch().get(), LINK, got::addAll);
        // The same code arrives three ways: a direct handleDeepLink call, an install-referrer
        // broadcast with the link in "referrer", and an activity launched with a VIEW intent. Each
        // gives one link-clicked, in that order.
        assertTrue(Garlador.handleDeepLink(Uri.parse(link + "u7.s1")));
        new ReferralReceiver().onReceive(app, new Intent().putExtra("referrer", link + "u7.s2"));
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link + "u7.s4"))).setup();
        assertEquals(asList("link-clicked u7.s1", "link-clicked u7.s2", "link-clicked u7.s4"), codes());
    }

    @Test
    public void aTappedShareLinkOpensTheDeepLinkActivityWhichHandsItOnAndOpensTheHost() throws Exception {
        // Registers the host's launcher activity so the deep-link activity has something to open
        // after handing the link on.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = app.getPackageName();
        main.activityInfo.name = Activity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), main);
        Garlador.start(launch().get(), LINK, got::addAll);
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse(link + "u7.s3")).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(tap, 0);
        // The browsable VIEW intent must resolve to exactly one activity, and it must be exported.
        // The test then launches that activity explicitly, as the system would.
        assertEquals(1, found.size());
        ActivityInfo target = found.get(0).activityInfo;
        assertTrue(target.exported);
        tap.setClassName(target.packageName, target.name);
        Activity opened = Robolectric.buildActivity(GarladorUnityDeepLinkActivity.class, tap).setup().get();
        assertEquals(asList("link-clicked u7.s3"), codes());
        // The deep-link activity starts the launcher activity and finishes itself.
        assertEquals(Activity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
    }

    @Test
    public void theUserIdListenerGetsTheNextReferralLinkOnce() throws Exception {
        List<String> links = new CopyOnWriteArrayList<>();
        Garlador.setOnUserIdReceivedListener(links::add); // before start: nothing to set it on
        ActivityController<Activity> activity = launch();
        Garlador.start(activity.get(), LINK);
        await(() -> prefs.getString("garlador-referral-link", null) != null);
        // Set after start, the listener is called for the first new link only (clips) and not for
        // the later reels one.
        Garlador.setOnUserIdReceivedListener(links::add);
        for (String path : asList("clips", "reels")) {
            service.setSharingPath("app1", path);
            // Destroying the activity and launching a new one makes the SDK fetch the link again
            // with the service's new path.
            activity.pause().stop().destroy();
            activity = launch();
            await(() -> (link.replace("play", path) + "u1").equals(prefs.getString("garlador-referral-link", null)));
        }
        assertEquals(asList(link.replace("play", "clips") + "u1"), links);
    }

    @Test
    public void aLinkBeforeStartIsHandledByStartAndOtherUrisAreIgnored() throws Exception {
        // A link before start returns false but is held: start then reports it as the only
        // link-clicked. The base class clears the held link between tests.
        assertFalse(Garlador.handleDeepLink(Uri.parse(link + "u7.s1")));
        assertFalse(Garlador.handleDeepLink(null));
        // Another scheme, a link without _m, and a link without a host are all refused and produce
        // no event.
        for (String other : asList("mygame://play?_m=u7.s2", link.replace("?_m=", ""), "https:?_m=u7.s2")) {
            assertFalse(Garlador.handleDeepLink(Uri.parse(other)));
        }
        Garlador.start(launch().get(), LINK, got::addAll);
        assertFalse(Garlador.handleDeepLink(Uri.parse("mygame://play?_m=u7.s2")));
        assertEquals(asList("link-clicked u7.s1"), codes());
    }

    @Test
    public void resumeAndPauseOpenTheAppOncePerSessionAndPauseRecording() throws Exception {
        ActivityController<Activity> first = launch();
        Garlador.start(first.get(), LINK);
        View view = new View(first.get());
        view.layout(0, 0, 40, 30);
        Garlador.startRecording(view);
        await(() -> Garlador.getNumberOfFrames(null) >= 2);
        // Each settle advances two seconds. Equal counts across the second one show the recording
        // stays paused.
        first.pause();
        settle(); // the last frame comes a second after the pause
        int frames = Garlador.getNumberOfFrames(null);
        settle();
        assertEquals(frames, Garlador.getNumberOfFrames(null));

        first.resume();
        Garlador.handleDeepLink(Uri.parse(link + "u7.s1"));
        String session = prefs.getString(ActivityTracker.SESSION_ID, null);
        // The first activity is still alive, so this one closing does not end the session.
        launch().pause().stop().destroy(); // not the last activity: the session goes on
        assertEquals(session, prefs.getString(ActivityTracker.SESSION_ID, null));
        // After the first activity closes, the next launch starts session two and closes it again.
        // The final launch starts session three, giving three session-started events.
        first.pause().stop().destroy();
        launch().pause().stop().destroy();
        launch();
        await(() -> count("session-started") == 3);
        assertEquals(asList("session-started", "app-open", "link-opened", "session-started", "app-open", "session-started"),
                service.eventNames());
        List<JsonObject> events = service.events();
        // The app-open events at 1 and 4 carry isFirstSession true, and link-opened at 2 false.
        // Each carries the sessionId of the session-started before it: event 0 for 1 and 2, event
        // 3 for 4.
        for (int i : new int[] {1, 2, 4}) {
            JsonObject data = events.get(i).getAsJsonObject("eventData");
            assertEquals(i != 2, data.get("isFirstSession").getAsBoolean());
            assertEquals(events.get(i == 4 ? 3 : 0).getAsJsonObject("eventData").get("sessionId"), data.get("sessionId"));
        }
    }

    @Test
    public void undeliveredEventsAreKeptOnDiskAndSentWhenTheNetworkReturns() throws Exception {
        // With this permission the SDK can read connectivity and react to its broadcasts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        service.setAvailable(false);
        Garlador.start(launch().get(), LINK);
        awaitStoredThenServiceBack();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // The broadcast arrives with no active network, and idle runs the receiver, yet the queue
        // file stays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(queueFile().exists()); // no network yet: nothing flushed
        // Restoring the network and broadcasting again sends the queued event and removes the
        // file.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> count("session-started") == 1);
        await(() -> !queueFile().exists());
    }

    @Test
    public void withoutTheNetworkPermissionAFailedDispatchIsRetriedLater() throws Exception {
        service.setAvailable(false);
        Garlador.start(launch().get(), LINK);
        awaitStoredThenServiceBack();
        // Without the permission no broadcast helps. Each poll advances the looper a minute until
        // the scheduled retry sends the event.
        await(() -> { // minutes pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return count("session-started") == 1;
        });
    }

    @Test
    public void anUnreadableQueueFileDoesNotHoldBackTheQueue() throws Exception {
        queueFile().getParentFile().mkdirs();
        // Truncated JSON in the queue file. Start must still send its session-started.
        Files.write(queueFile().toPath(), "[{\"event\":".getBytes());
        Garlador.start(launch().get(), LINK);
        await(() -> count("session-started") == 1);
    }

    @Test
    public void debugDataReachesTheServiceWithTheTagAndTheKeptLog() throws Exception {
        Garlador.setDebug(true);
        Garlador.start(launch().get(), LINK);
        await(() -> count("session-started") == 1);
        Garlador.submitDebugData("bug-42");
        await(() -> !service.debugData().isEmpty());
        JsonObject debug = service.debugData().get(0);
        assertEquals("bug-42", debug.get("tag").getAsString());
        assertEquals(app.getPackageName(), debug.get("packageName").getAsString());
        // The log holds the line written when session-started was queued, which the debug setting
        // keeps.
        assertTrue(debug.get("log").getAsString().contains("Event added to queue: session-started"));
    }

    @Test
    public void resetIdentityGivesTheNextInstanceAFreshIdentity() throws Exception {
        // Three starts, each followed by restart. The third is preceded by resetIdentity, whose
        // flag the base class clears between tests.
        for (int i = 1; i <= 3; i++) {
            if (i == 3) Garlador.resetIdentity();
            Garlador.start(launch().get(), LINK);
            final int n = i;
            await(() -> count("session-started") == n);
            restart();
        }
        // One X-Identity per request: the first two starts share it and the reset start has a new
        // one.
        List<String> ids = service.headers("X-Identity");
        assertEquals(3, ids.size());
        assertEquals(ids.get(0), ids.get(1));
        assertNotEquals(ids.get(0), ids.get(2));
    }

    @Test
    public void eventsTheServiceHoldsForTheUserReachTheListener() throws Exception {
        ActivityController<Activity> first = launch();
        Garlador.start(first.get(), LINK, got::addAll);
        // Waits until the service has assigned user id u1, whose link the other player opens
        // below.
        await(() -> "u1".equals(prefs.getString(StatsTracker.USER_ID, null)));
        // Another player opens this user's share link.
        String click = "[{\"event\":\"link-opened\",\"eventData\":{\"fromUrl\":\"" + link + "u1.s9\"}}]";
        new OkHttpClient().newCall(new Request.Builder().url(service.url() + "/v1/events")
                .header("X-Identity", "other").header("X-App-Id", "app1")
                .post(RequestBody.create(click, MediaType.get("application/json"))).build()).execute().close();
        // Closing the last activity and launching another brings a new session. It delivers the
        // held event to the listener as share-clicked with sharing id s9.
        first.pause().stop().destroy();
        launch();
        await(() -> !got.isEmpty());
        assertEquals("share-clicked", got.get(0).name);
        assertEquals("s9", got.get(0).eventData.sharingId);
    }

    @Test
    public void tenQueuedEventsAreSentTogether() throws Exception {
        Garlador.start(launch().get(), LINK);
        await(() -> count("session-started") == 1);
        for (int i = 1; i <= 9; i++) {
            Garlador.handleDeepLink(Uri.parse(link + "u7.s" + i));
        }
        // Eleven events arrive over only two requests, which shows the queued ones went out
        // together rather than one request each.
        await(() -> service.eventNames().size() == 11);
        assertEquals(2, service.headers("X-App-Id").size());
    }

    @Test
    public void aMalformedStartLinkBuildsNothing() throws Exception {
        Activity activity = launch().get();
        // Each link lacks a part or leaves one empty, and none leads to a request.
        for (String bad : asList("app9", "app9:key9", ":key9:play", "app9::play")) {
            Garlador.start(activity, bad);
        }
        Garlador.start(activity, LINK);
        await(() -> count("session-started") == 1);
        // Only the valid LINK's app id ever reaches the service.
        assertEquals(asList("app1"), service.headers("X-App-Id"));
    }

    @Test
    public void theSessionEndsAfterThePauseSpan() throws Exception {
        final Map<Runnable, ScheduledFuture<?>> pending = new LinkedHashMap<>();
        final List<String> calls = new ArrayList<>();
        // Instead of running the tracker's tasks, this scheduler records them.
        SchedulerWrapper scheduler = new SchedulerWrapper(Executors.newSingleThreadScheduledExecutor()) {
            @Override ScheduledFuture<?> schedule(Runnable task, long delayMs) {
                // Every task the tracker schedules here uses the session timeout.
                assertEquals(ActivityTracker.SESSION_TIMEOUT_MS, delayMs);
                // The executor gets a no-op, so nothing fires by itself. The test keeps the real
                // task with the future the tracker may cancel.
                ScheduledFuture<?> future = super.schedule(() -> { }, delayMs);
                pending.put(task, future);
                return future;
            }
        };
        ActivityTracker tracker = new ActivityTracker(app, scheduler);
        tracker.setListener(new ActivityTracker.Listener() {
            @Override public void onSessionStart() { calls.add("start"); }
            @Override public void onSessionResume() { calls.add("resume"); }
            @Override public void onSessionPause() { calls.add("pause"); }
        });
        // Stands for the timeout passing: it runs each recorded task whose future was not
        // cancelled, then forgets them.
        Runnable spanPasses = () -> {
            pending.forEach((task, future) -> { if (!future.isCancelled()) task.run(); });
            pending.clear();
        };
        // A null activity is enough for the tracker's session logic.
        tracker.trackEvent(null, ActivityTracker.LifecycleEvent.RESUME);
        String session = tracker.getSessionId();
        tracker.trackEvent(null, ActivityTracker.LifecycleEvent.PAUSE);
        // A resume inside the span cancels the pending end, so running the span keeps the same
        // session.
        tracker.trackEvent(null, ActivityTracker.LifecycleEvent.RESUME);
        spanPasses.run();
        assertEquals(session, tracker.getSessionId());
        tracker.trackEvent(null, ActivityTracker.LifecycleEvent.PAUSE);
        // A pause left alone for the span ends the session and clears its id.
        spanPasses.run();
        assertNull(tracker.getSessionId());
        // The next resume starts a new session with a new id.
        tracker.trackEvent(null, ActivityTracker.LifecycleEvent.RESUME);
        assertNotEquals(session, tracker.getSessionId());
        assertEquals(asList("start", "resume", "pause", "resume", "pause", "start", "resume"), calls);
    }
}
