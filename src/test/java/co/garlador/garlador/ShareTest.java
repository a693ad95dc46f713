/*
 * Drives the sharing flows end to end through Garlador's public calls under Robolectric. It checks
 * what the app receives and what reaches the SharingService held in the inherited service field. A
 * typical test calls startHost, optionally records frames, triggers a share, takes the started
 * ShareActivity intent with started, and plays the chooser's result through answer. Queued events
 * reach the service only after flush, and eventData then waits for them by name. Private state is
 * reached by reflection through get, so the tests depend on the field names instance, queue,
 * sharingManager and packageCache.
 */
package co.garlador.garlador;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sharing jobs through Garlador's calls, against the sharing-service stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends GarladorTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Share links embed the user id, so the tests wait until the activity tracker has one. The
     * first identity the service sees becomes "u1", which the "_m=u1." checks below rely on.
     */
    private void startHost() throws Exception {
        Garlador.start(launch().get(), LINK);
        await(() -> Garlador.getActivityTracker().getUserId() != null);
    }

    private void record() throws Exception {
        View view = new View(app);
        view.setBackgroundColor(Color.RED);
        // The view is measured and laid out at an exact 40×30, so each captured frame has a
        // non-zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 30);
        Garlador.captureFrame(view);
        Garlador.captureFrame(view);
        // Frames are counted asynchronously, so the test polls until both captures show up.
        await(() -> Garlador.getNumberOfFrames(null) == 2);
    }

    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array carries the result out of the lambda, which can only capture
        // effectively final locals. Each call consumes one started intent.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the ShareActivity intent, answers its chooser with the result and returns the chooser. */
    private static Intent answer(Intent shareIntent, int result) {
        Activity activity = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, result, null);
        return chooser;
    }

    /** Sends the queued events, as the next session start would. */
    static void flush() throws Exception {
        ((EventQueue) get(Garlador.class, get(Garlador.class, null, "instance"), "queue")).flushAsync();
    }

    private JsonObject eventData(String name) throws Exception {
        // Events reach the service asynchronously after flush, so this waits for the name first.
        // It then takes the first event with that name.
        await(() -> service.eventNames().contains(name));
        return service.events().get(service.eventNames().indexOf(name)).getAsJsonObject("eventData");
    }

    private void install(ComponentName target) throws Exception {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        // An ACTION_SEND filter for "image/gif" is what makes the package manager offer this
        // activity as a share target.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/gif");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    private static List<ComponentName> targets(Intent chooser) {
        List<ComponentName> result = new ArrayList<>();
        // The initial intents are kept in chooser order, which the ranking checks depend on.
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            result.add(((Intent) p).getComponent());
        }
        return result;
    }

    private byte[] read(Uri uri) throws Exception {
        // The bytes are read back through the content resolver, the same way a receiving app would
        // open the attached stream.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareOpensChooserWithTaglineLinkAndGif() throws Exception {
        startHost();
        record();
        // The tagline is put back in finally, so a failed assert does not leave "Beat this" in
        // place.
        Garlador.setSharingText("Beat this");
        try {
            assertEquals("Beat this", Garlador.getSharingText());
            Garlador.share();
            Intent intent = started();
            assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
            String id = intent.getStringExtra("EXTRA_SHARE_ID");
            // answer returns the chooser, and its EXTRA_INTENT is the ACTION_SEND intent that the
            // target app would receive.
            Intent send = answer(intent, Activity.RESULT_OK).getParcelableExtra(Intent.EXTRA_INTENT);
            String link = "https://" + app.getString(R.string.garlador_host) + "/play?_m=u1." + id;
            assertEquals("Beat this\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<a href=\"" + link + "\">"));
            // The upload happens in the background, so this waits before comparing the service's
            // copy with the attached file byte for byte.
            await(() -> service.gif(id) != null);
            assertArrayEquals(service.gif(id), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
            assertEquals("GIF89a", new String(service.gif(id), 0, 6));
            // The service keys shares by "userId.shareId".
            assertTrue(service.shares().containsKey("u1." + id));
            flush();
            assertEquals(id, eventData("share-initiated").get("sharingId").getAsString());
        } finally {
            Garlador.setSharingText("No way you'll beat my score");
        }
    }

    @Test
    public void fallbackImageStandsInForAMissingGif() throws Exception {
        startHost();
        // No frames were recorded, so there is no GIF. The drawable resource is expected to be
        // written out as the "default" GIF file and attached instead.
        Garlador.share(new ShareConfig().fallbackImageResource(android.R.drawable.ic_menu_share));
        Intent send = ((Intent) started().getParcelableExtra("EXTRA_SHARE_INTENT")).getParcelableExtra(Intent.EXTRA_INTENT);
        await(() -> Utils.getGifFile(app, "default").exists());
        try (InputStream in = app.getResources().openRawResource(android.R.drawable.ic_menu_share)) {
            assertArrayEquals(in.readAllBytes(), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    @Test
    public void shareToTwitterGoesStraightToTheAppOrThroughTheChooser() throws Exception {
        startHost();
        // With no Twitter activity installed, the call falls back to ShareActivity and its
        // chooser. It still registers a share with the service.
        Garlador.shareToTwitter();
        assertEquals(ShareActivity.class.getName(), started().getComponent().getClassName());
        await(() -> service.shares().size() == 1);
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.Composer");
        install(twitter);
        // A second ACTION_SEND target is installed too. The next call must still go straight to
        // the Twitter component rather than the chooser.
        install(new ComponentName("com.example.mail", "com.example.mail.Send"));
        Garlador.shareToTwitter();
        Intent intent = started();
        assertEquals(twitter, intent.getComponent());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("?_m=u1."));
        await(() -> service.shares().size() == 2);
    }

    @Test
    public void shareResultReachesListenerAndService() throws Exception {
        startHost();
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // The synchronized list lets the callbacks add entries while the test thread polls the
        // list in await.
        Garlador.setShareListener(new Garlador.ShareListener() {
            @Override public void didCompleteShare() { calls.add("completed"); }
            @Override public void didPossiblyCompleteShare() { calls.add("possibly"); }
            @Override public void didDismissShare() { calls.add("dismissed"); }
        });
        Garlador.share();
        Intent first = started();
        answer(first, Activity.RESULT_OK);
        Garlador.share();
        Intent second = started();
        String selected = "co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED";
        // FLAG_NO_CREATE returns only an existing matching PendingIntent. Extras do not take part
        // in matching, so its saved extra shows the selection callback now carries the second
        // share's id.
        PendingIntent onSelect = PendingIntent.getBroadcast(app, 0, new Intent(selected), PendingIntent.FLAG_NO_CREATE);
        assertEquals(second.getStringExtra("EXTRA_SHARE_ID"), shadowOf(onSelect).getSavedIntent().getStringExtra("EXTRA_SHARE_ID"));
        answer(second, Activity.RESULT_CANCELED);
        Garlador.share();
        answer(started(), Activity.RESULT_OK);
        Garlador.setShareListener(null); // after the result was posted
        // The list still ends with three entries, so clearing the listener does not drop a
        // callback that was already posted. Without a chosen target, RESULT_OK maps to "completed"
        // and RESULT_CANCELED to "dismissed"; "possibly" never occurs.
        await(() -> calls.size() == 3);
        assertEquals(Arrays.asList("completed", "dismissed", "completed"), calls);
        flush();
        // Each result event names its share by id, so a completion and a dismissal are told apart
        // by sharingId.
        assertEquals(first.getStringExtra("EXTRA_SHARE_ID"), eventData("share-completed").get("sharingId").getAsString());
        assertEquals(second.getStringExtra("EXTRA_SHARE_ID"), eventData("share-dismissed").get("sharingId").getAsString());
    }

    @Test
    public void pickedTargetIsReportedAndOfferedFirstNextTime() throws Exception {
        // Both targets are installed before the host starts.
        install(new ComponentName("com.a.chat", "com.a.chat.Send"));
        install(new ComponentName("com.b.chat", "com.b.chat.Send"));
        startHost();
        Garlador.share();
        Intent intent = started();
        Intent chooser = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
        // The second target is picked, so that its move to first place next time is visible.
        ComponentName picked = targets(chooser).get(1);
        // This broadcast plays the role of the chooser reporting the picked component.
        app.sendBroadcast(new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked));
        // Idling the main looper runs the receiver before the result arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel after a recorded pick is expected to be reported as
        // "share-completed-unknown-result", with the picked package as the channel.
        answer(intent, Activity.RESULT_CANCELED);
        flush();
        assertEquals(picked.getPackageName(), eventData("share-completed-unknown-result").get("channel").getAsString());
        // Scores are persisted in preferences keyed by activity class name, and they arrive
        // asynchronously.
        await(() -> Utils.getPreferences(app).getString("PREF_GARLADOR_FRECENCY_SCORES", "").contains(picked.getClassName()));
        Garlador.share();
        assertEquals(picked, targets(started().getParcelableExtra("EXTRA_SHARE_INTENT")).get(0));

        // A full refresh drops an app that went without its removal broadcast.
        shadowOf(app.getPackageManager()).removeActivity(targets(chooser).get(0));
        // The package is removed without any removal broadcast, so only a full refresh can notice
        // that it is gone.
        shadowOf(app.getPackageManager()).removePackage(targets(chooser).get(0).getPackageName());
        Garlador.pauseRecording(); // a full refresh
        PackageCache cache = (PackageCache) get(SharingManager.class, get(Garlador.class, get(Garlador.class, null, "instance"), "sharingManager"), "packageCache");
        // The path is Garlador.instance, then sharingManager, then packageCache. The cache has to
        // shrink from two packages to one.
        await(() -> cache.getCachedPackages().size() == 1);
        Garlador.share();
        assertEquals(Collections.singletonList(picked), targets(started().getParcelableExtra("EXTRA_SHARE_INTENT")));
    }

    @Test
    public void getSharesFiltersAtOnceAndCallsBackWithServiceStates() throws Exception {
        startHost();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Levels "0" and "1" give the two shares data for the filters below to tell apart.
            Garlador.share(new ShareConfig().data(Collections.singletonMap("level", "" + i)));
            ids[i] = started().getStringExtra("EXTRA_SHARE_ID");
        }
        await(() -> service.shares().size() == 2);
        // The host "x" does not matter here, because the service reads only the "_m" parameter.
        String link = "https://x/play?_m=u1." + ids[0];
        // An "app-open" event from a different identity, "friend", makes the service mark share 0
        // as clicked and queue a "share-clicked" event for u1.
        new OkHttpClient().newCall(new Request.Builder().url(service.url() + "/v1/events").header("X-Identity", "friend")
                .post(RequestBody.create("[{\"event\":\"app-open\",\"eventData\":{\"fromUrl\":\"" + link + "\"}}]",
                        MediaType.get("application/json"))).build()).execute().close();
        List<List<Share>> updates = Collections.synchronizedList(new ArrayList<>());
        // The filter is applied at once to the locally stored shares, which are still SENT. The
        // callback later brings the states the service holds, where share 0 is CLICKED.
        List<Share> now = Garlador.getShares(updates::add, s -> "0".equals(s.getData().get("level")));
        assertEquals(1, now.size());
        assertEquals(ids[0], now.get(0).getShareId());
        assertEquals(ShareState.SENT, now.get(0).getState());
        await(() -> updates.size() == 1);
        assertEquals(ids[0], updates.get(0).get(0).getShareId());
        assertEquals(ShareState.CLICKED, updates.get(0).get(0).getState());
        // Deleting with the same filter leaves only the level "1" share, and every getShares call
        // triggers its own callback.
        Garlador.deleteShares(s -> "0".equals(s.getData().get("level")));
        List<Share> left = Garlador.getShares(updates::add);
        assertEquals(1, left.size());
        assertEquals(ids[1], left.get(0).getShareId());
        await(() -> updates.size() == 2);
    }

    @Test
    public void networkReturnSendsKeptGifsAndPendingShares() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        startHost();
        record();
        // While the service is unavailable it answers 503 to every request. Each share's GIF
        // therefore stays on disk as "<shareId>.gif".
        service.setAvailable(false);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Garlador.share();
            ids.add(started().getStringExtra("EXTRA_SHARE_ID"));
            await(new File(Utils.getGifDirectory(app), ids.get(i) + ".gif")::exists);
        }
        service.setAvailable(true);
        // The connectivity broadcast is what triggers sending the kept GIFs and the pending
        // shares.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (String id : ids) {
            await(() -> service.gif(id) != null && service.shares().containsKey("u1." + id));
            assertEquals("GIF89a", new String(service.gif(id), 0, 6));
        }
        // Once every upload has succeeded, the kept GIFs are deleted and the directory ends up
        // empty.
        await(() -> Utils.getGifDirectory(app).list().length == 0);
    }
}
