package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

/**
 * Turns the host's activity lifecycle into sessions. A session starts with the first activity,
 * and ends when the last one is destroyed or when the app stays paused for SESSION_TIMEOUT_MS.
 */
class ActivityTracker {
    static final String SESSION_ID = "garlador-session-id";
    static final long SESSION_TIMEOUT_MS = 60 * 1000;

    interface Listener {
        void onSessionStart();
        void onSessionResume();
        void onSessionPause();
    }

    enum LifecycleEvent {
        START, RESUME, PAUSE, STOP
    }

    private final Context context;
    private final SchedulerWrapper scheduler;
    private final SharedPreferences preferences;
    private Listener listener;
    private boolean newSession;
    private ScheduledFuture<?> sessionEnd;

    ActivityTracker(Context context, SchedulerWrapper scheduler) {
        this.context = context.getApplicationContext();
        this.scheduler = scheduler;
        this.preferences = Utils.getPreferences(context);
        // A new process starts without a session.
        Utils.resetSession(context);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    synchronized void trackEvent(Activity activity, LifecycleEvent event) {
        if (sessionEnd != null) {
            sessionEnd.cancel(false);
            sessionEnd = null;
        }
        switch (event) {
            case START:
                startSessionIfNeeded();
                break;
            case RESUME:
                startSessionIfNeeded();
                if (listener != null) {
                    listener.onSessionResume();
                }
                break;
            case PAUSE:
                if (listener != null) {
                    listener.onSessionPause();
                }
                sessionEnd = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Utils.resetSession(context);
                    }
                }, SESSION_TIMEOUT_MS);
                break;
            case STOP:
                Utils.resetSession(context);
                break;
        }
    }

    private void startSessionIfNeeded() {
        if (getSessionId() == null) {
            preferences.edit().putString(SESSION_ID, UUID.randomUUID().toString()).commit();
            if (listener != null) {
                listener.onSessionStart();
            }
        }
    }

    String getSessionId() {
        return preferences.getString(SESSION_ID, null);
    }

    /**
     * The user id the sharing service gave, null until it answered.
     */
    String getUserId() {
        return preferences.getString(StatsTracker.USER_ID, null);
    }

    boolean isNewSession() {
        return newSession;
    }

    void consumeNewSession() {
        newSession = false;
    }

    /**
     * Marks the session as new, so its first link or app-open event is marked first launch.
     */
    void reset() {
        newSession = true;
    }
}
