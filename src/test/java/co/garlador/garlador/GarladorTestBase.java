package co.garlador.garlador;

import android.app.Activity;
import android.os.Looper;

import co.garlador.stubs.SharingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the sharing-service stand-in for each test, points the SDK at it, and clears the SDK's
 * process-wide state that Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GarladorTestBase {
    static final String LINK = "app1:key1:play";

    protected SharingService service;

    @Before
    public void startService() throws Exception {
        setStatic(Garlador.class, "instance", null);
        setStatic(Garlador.class, "pendingDeepLink", null);
        setStatic(Garlador.class, "identityReset", false);
        setStatic(ShareController.class, "instance", null);
        RecordingConfig.resetDefaults();
        RecordingConfig.setDefaultCapturer(new DefaultScreenCapture());
        CaptureManager.setKeepCompleted(false);
        Clock.setOffset(0);
        Logger.setDebug(false);
        setStatic(NetworkReceiver.class, "retryHandler", null);
        setStatic(NetworkReceiver.class, "retryScheduled", new java.util.concurrent.atomic.AtomicBoolean());
        // FileProvider keeps each authority's roots for the process, but each test has its own files dir.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        service = SharingService.start(RuntimeEnvironment.getApplication().getString(R.string.garlador_host));
        System.setProperty("garlador.baseUrl", service.url());
    }

    @After
    public void stopService() {
        System.clearProperty("garlador.baseUrl");
        service.stop();
    }

    /**
     * An activity of the host, created, started and resumed.
     */
    protected ActivityController<Activity> launch() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Waits up to five seconds for the condition, running the main looper and moving the clock on.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        fail("Condition not met in time");
    }

    /** A field of target, or a static one of type when target is null. */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
