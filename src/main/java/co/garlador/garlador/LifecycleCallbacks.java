/*
 * Application-wide activity callbacks that report lifecycle events to an ActivityTracker and pass
 * deep-link URIs to Garlador.handleDeepLink. activityCount is the number of created minus
 * destroyed activities. When it goes from 0 to 1, the next start is tracked as START. When it
 * drops to 0 or below, STOP is tracked and the session is reset. Every callback catches
 * RuntimeException and only logs it, so failures here never propagate into the host app's
 * lifecycle dispatch.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final ActivityTracker tracker;
    /**
     * Counts created minus destroyed activities, not visible or started ones.
     */
    private int activityCount = 0;
    /**
     * Raised by onActivityCreated when the count reaches 1 and consumed by the next
     * onActivityStarted, so START is tracked once per 0-to-1 transition.
     */
    private boolean firstStart = false;

    public LifecycleCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivityCreated() called with activity=%s, bundle=%s", activity, bundle);
            activityCount += 1;
            // Only the first creation sets the flag; a second activity raising the count to 2 does
            // not.
            if (activityCount == 1) {
                firstStart = true;
            }
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityCreated", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivityStarted() called with activity=%s", activity);
            // Cleared right after tracking, so later starts, including a return from the
            // background, are not reported as START.
            if (firstStart) {
                tracker.trackEvent(activity, ActivityTracker.LifecycleEvent.START);
                firstStart = false;
            }
            // No deep link is read from activities of this type.
            if (activity instanceof GarladorUnityDeepLinkActivity) {
                Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStartedAlreadyHandled", startTime);
                return;
            }
            // This runs on every start, so an activity whose intent still carries a data URI hands
            // that URI over again each time it is restarted.
            Intent intent = activity.getIntent();
            if (intent == null) {
                Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", startTime);
                return;
            }
            Uri uri = intent.getData();
            if (uri == null) {
                Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", startTime);
                return;
            }
            Garlador.handleDeepLink(uri);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStarted", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivityResumed() called with activity=%s", activity);
            // RESUME and PAUSE are forwarded on every call, with no filtering by activity.
            tracker.trackEvent(activity, ActivityTracker.LifecycleEvent.RESUME);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityResumed", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivityPaused() called with activity=%s", activity);
            tracker.trackEvent(activity, ActivityTracker.LifecycleEvent.PAUSE);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityPaused", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivityStopped() called with activity=%s", activity);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStopped", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, bundle);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            long startTime = System.nanoTime();
            Logger.log("onActivityDestroyed() called with activity=%s", activity);
            // Testing for <= 0 rather than == 0 means a count that has gone negative still
            // triggers STOP and the reset.
            activityCount -= 1;
            if (activityCount <= 0) {
                tracker.trackEvent(activity, ActivityTracker.LifecycleEvent.STOP);
                // The application context is passed so the reset does not depend on the activity
                // being destroyed.
                Utils.resetSession(activity.getApplicationContext());
            }
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }
}
