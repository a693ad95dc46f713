/*
 * Sends everything for the sharing service through one Handler, so requests go out one after
 * another in the order they were posted. Each call builds a request with json or a PUT, and send
 * turns an unsuccessful answer into an IOException, so HTTP errors and network errors share one
 * catch. Replies go to the listeners set beforehand. On failure a call logs, hands back what it
 * can, and asks the retrier, if set, to try later.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the sharing service on a thread of its own: sends events, shares, GIFs and debug
 * data, and hands what the service answers to the listeners. What could not be sent is handed
 * back, and a retry is scheduled.
 */
class EventDispatcher {
    /**
     * Told the reply's sharingUrlPath whenever a dispatch reply carries one.
     */
    interface SessionListener {
        void onSharingUrlChanged(String urlPath);
    }

    /**
     * Gets the events the service sent back with a dispatch reply, only when that list is not
     * empty.
     */
    interface EventsListener {
        void onEventsReady(List<Event> events);
    }

    interface ReferralListener {
        void onReferralLinkReceived(String link);
    }

    /**
     * Gets the events that could not be delivered.
     */
    interface Listener {
        /**
         * The list passed is the very batch that failed to send, unchanged.
         */
        void onEventsReady(List<NetworkEvent> events);
    }

    /**
     * onSharesChanged gets a one-element list after a single share is registered; onSharesReady
     * gets the service's list after a sync, before the sync callback runs.
     */
    interface ShareListener {
        void onSharesChanged(List<Share> shares);
        void onSharesReady(List<Share> shares);
    }

    /**
     * Gets a copy of a share's GIF that could not be sent, to keep for a later try.
     */
    interface ShareNotifier {
        /**
         * The file is a temporary copy made by keepGif, and every notifier is given that same
         * copy.
         */
        void onGifReady(File file, Share share);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType GIF = MediaType.get("image/gif");

    private final OkHttpClient client;
    private final String baseUrl;
    private final EventSerializer serializer;
    private final Handler handler = Utils.createHandler("EventDispatcher");
    /**
     * Copy-on-write lists let the handler thread loop over listeners while other threads add to
     * them, without a lock.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<ShareListener> shareListeners = new CopyOnWriteArrayList<>();
    private final List<ShareNotifier> shareNotifiers = new CopyOnWriteArrayList<>();
    private volatile SessionListener sessionListener;
    private volatile EventsListener eventsListener;
    private volatile ReferralListener referralListener;
    private volatile NetworkReceiver retrier;

    EventDispatcher(String appId, String appKey, Session session, String baseUrl, EventSerializer serializer) {
        this.baseUrl = baseUrl;
        this.serializer = serializer;
        // The headers are fixed here: the identity is read from the session once, so a later
        // change to it is not sent.
        client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor.Builder()
                        .addHeader("X-App-Id", appId)
                        .addHeader("X-App-Key", appKey)
                        .addHeader("X-Identity", session.getIdentity())
                        .build())
                .addInterceptor(new TimingInterceptor())
                .build();
    }

    void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    void setEventsListener(EventsListener listener) {
        eventsListener = listener;
    }

    void setReferralListener(ReferralListener listener) {
        referralListener = listener;
    }

    void setRetrier(NetworkReceiver networkReceiver) {
        retrier = networkReceiver;
    }

    void register(Listener listener) {
        listeners.add(listener);
    }

    void addShareListener(ShareListener listener) {
        shareListeners.add(listener);
    }

    void addShareNotifier(ShareNotifier notifier) {
        shareNotifiers.add(notifier);
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void dispatch(final List<NetworkEvent> events) {
        post(new Runnable() {
            @Override
            public void run() {
                EventsReply reply;
                try {
                    // Gson's parse errors are RuntimeExceptions, so a malformed reply is handled
                    // like a failed send.
                    reply = serializer.deserialize(send(json("/v1/events", events)), EventsReply.class);
                } catch (IOException | RuntimeException e) {
                    Logger.warn("Failed to send %d events: %s", events.size(), e.getMessage());
                    // Every registered listener gets the same failed batch before a retry is asked
                    // for.
                    for (Listener listener : listeners) {
                        listener.onEventsReady(events);
                    }
                    scheduleRetry();
                    return;
                }
                // Measured when the reply arrives, so it includes travel time; e.g. serverTime
                // 1,000,500 against a device time of 1,000,000 gives an offset of 500 ms.
                Clock.setOffset(reply.serverTime - TimeSource.now());
                // Each reply field is passed on only when it came back and its listener is set;
                // fields absent from the JSON stay null.
                if (reply.sharingUrlPath != null && sessionListener != null) {
                    sessionListener.onSharingUrlChanged(reply.sharingUrlPath);
                }
                if (reply.referralLink != null && referralListener != null) {
                    referralListener.onReferralLinkReceived(reply.referralLink);
                }
                if (reply.events != null && !reply.events.isEmpty() && eventsListener != null) {
                    eventsListener.onEventsReady(reply.events);
                }
            }
        });
    }

    void submitShare(final Share share) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is parsed only to log the id the service gave.
                    ShareResponse response = serializer.deserialize(send(json("/v1/shares", share)), ShareResponse.class);
                    Logger.log("Share %s registered", response.getShareId());
                } catch (IOException | RuntimeException e) {
                    Logger.warn("Failed to submit share %s: %s", share.getShareId(), e.getMessage());
                    scheduleRetry();
                    return;
                }
                // Listeners hear of the share only once the service accepted it; on failure only
                // the retrier is told.
                for (ShareListener listener : shareListeners) {
                    listener.onSharesChanged(Collections.singletonList(share));
                }
            }
        });
    }

    /**
     * Uploads the shares the service lacks and gives the callback the service's version of each.
     */
    void submitShares(final List<Share> shares, final Garlador.ShareCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Share> current;
                try {
                    // The anonymous TypeToken subclass keeps the generic List<Share> type for
                    // Gson, which a plain class literal would lose.
                    current = serializer.deserialize(send(json("/v1/shares/sync", shares)),
                            new TypeToken<List<Share>>() {}.getType());
                } catch (IOException | RuntimeException e) {
                    Logger.warn("Failed to get %d shares: %s", shares.size(), e.getMessage());
                    // On failure the callback is never called.
                    scheduleRetry();
                    return;
                }
                for (ShareListener listener : shareListeners) {
                    listener.onSharesReady(current);
                }
                callback.shares(current);
            }
        });
    }

    /**
     * Uploads a share's GIF. A GIF kept for a later try is deleted once sent; one that fails is
     * copied for the share notifiers to keep.
     */
    void submitGif(final Context context, final File gif, final Share share) {
        post(new Runnable() {
            @Override
            public void run() {
                // A GIF already inside the GIF directory is a copy kept from an earlier failure;
                // File.equals compares the path names.
                boolean kept = Utils.getGifDirectory(context).equals(gif.getParentFile());
                try {
                    // The GIF's bytes are PUT as image/gif; the answer's body is read and dropped.
                    send(new Request.Builder()
                            .url(baseUrl + "/v1/shares/" + share.getShareId() + "/gif")
                            .put(RequestBody.create(gif, GIF)));
                    if (kept) {
                        // Only kept copies are deleted; the caller's own file is left where it is.
                        gif.delete();
                    }
                } catch (IOException | RuntimeException e) {
                    Logger.warn("Failed to submit GIF of share %s: %s", share.getShareId(), e.getMessage());
                    // A kept copy that fails again stays in place rather than being copied once
                    // more.
                    if (!kept) {
                        keepGif(context, gif, share);
                    }
                    scheduleRetry();
                }
            }
        });
    }

    void submitDebugData(final String tag, final String packageName, final String log) {
        post(new Runnable() {
            @Override
            public void run() {
                // Debug data goes as a JSON object with tag, packageName and log; a failure is
                // only logged, with no retry.
                Map<String, String> data = new HashMap<>();
                data.put("tag", tag);
                data.put("packageName", packageName);
                data.put("log", log);
                try {
                    send(json("/v1/debug", data));
                } catch (IOException | RuntimeException e) {
                    Logger.warn("Failed to submit debug data: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Copies the GIF to a temporary file and hands that one copy to each notifier; if copying
     * fails, nothing is kept.
     */
    private void keepGif(Context context, File gif, Share share) {
        try {
            File copy = Utils.copyToTempFile(context, new FileInputStream(gif));
            for (ShareNotifier notifier : shareNotifiers) {
                notifier.onGifReady(copy, share);
            }
        } catch (IOException e) {
            Logger.warn("Failed to keep GIF of share %s: %s", share.getShareId(), e.getMessage());
        }
    }

    private void scheduleRetry() {
        if (retrier != null) {
            retrier.scheduleRetry();
        }
    }

    /**
     * Builds a POST of the body as JSON to baseUrl plus path.
     */
    private Request.Builder json(String path, Object body) {
        return new Request.Builder().url(baseUrl + path).post(RequestBody.create(serializer.serialize(body), JSON));
    }

    private String send(Request.Builder request) throws IOException {
        try (Response response = client.newCall(request.build()).execute()) {
            // A non-2xx code becomes an IOException, so callers treat HTTP errors like lost
            // connections.
            if (!response.isSuccessful()) {
                throw new IOException("The sharing service answered " + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * What the service answers to a batch of events.
     */
    private static class EventsReply {
        long serverTime;
        String sharingUrlPath;
        String referralLink;
        List<Event> events;
    }
}
