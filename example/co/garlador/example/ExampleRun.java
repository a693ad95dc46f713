/*
 * Boots ExampleActivity under Robolectric against a local SharingService and waits for the SDK to
 * record five frames. It then shares, prints the share intent, text and GIF, and prints what the
 * service received. Each wait polls through pass.
 */
package co.garlador.example;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.R;
import co.garlador.stubs.SharingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host app against the sharing-service stand-in on 127.0.0.1 and prints what came
 * back. Not part of the default test run: see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharingService service = SharingService.start(app.getString(R.string.garlador_host));
        // Cleared, and the service stopped, in finally, so a failure midway leaves neither behind.
        System.setProperty("garlador.baseUrl", service.url());
        try {
            // setup drives the activity through create and resume, so the SDK is started and
            // recording begins.
            Robolectric.buildActivity(ExampleActivity.class).setup();
            // These waits have no time limit; a step that never happens keeps the run going.
            while (Garlador.getNumberOfFrames("default") < 5) {
                pass(100);
            }
            System.out.println("Frames recorded: " + Garlador.getNumberOfFrames("default"));

            Garlador.share();
            Intent shareActivity;
            while ((shareActivity = shadowOf(app).getNextStartedActivity()) == null) {
                pass(100);
            }
            // The started intent carries a chooser under EXTRA_SHARE_INTENT, which in turn holds
            // the share intent under EXTRA_INTENT.
            Intent chooser = shareActivity.getParcelableExtra("EXTRA_SHARE_INTENT");
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Share intent: " + share);
            System.out.println("Share text: " + share.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' '));
            System.out.println("GIF: " + share.getParcelableExtra(Intent.EXTRA_STREAM));

            // shares() is tested first so shareId never calls next() on an empty key set.
            while (service.shares().isEmpty() || service.gif(shareId(service)) == null) {
                pass(100);
            }
            System.out.println("Service events: " + service.eventNames());
            System.out.println("Service shares: " + service.shares());
            System.out.println("Service GIF bytes: " + service.gif(shareId(service)).length);
        } finally {
            System.clearProperty("garlador.baseUrl");
            service.stop();
        }
    }

    private static String shareId(SharingService service) {
        String id = service.shares().keySet().iterator().next();
        // Drops the key up to its first '.', e.g. "x.42" gives "42"; a key without '.' is kept
        // whole, since indexOf returns -1.
        return id.substring(id.indexOf('.') + 1);
    }

    // Lets the SDK's threads and Robolectric's clock move on.
    private static void pass(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }
}
