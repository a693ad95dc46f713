/*
 * Launches the share Intent passed in EXTRA_SHARE_INTENT and waits for its result, then reports
 * success or failure with the share id to ShareController and finishes. Below Android N, the
 * activity first restarts itself once before launching. The share id survives recreation through
 * the saved instance state. The static fullShareTime is a start timestamp that onCreate logs when
 * it is positive.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ShareActivity extends Activity {

    private String shareId;
    /**
     * Start time in System.nanoTime units; onCreate logs a "fullShare" timing from it only when it
     * is greater than zero.
     */
    static volatile long fullShareTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        final long start = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);

            // A recreated activity has already launched the share, so it does not launch it again;
            // shareId comes back in onRestoreInstanceState.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Logger.debug("Restored ShareActivity, no need to recreate share modal. Aborting");
                Logger.logTiming("ShareActivity.restored", start);
                return;
            }

            final Intent intent = getIntent();
            Intent shareIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = intent.getStringExtra("EXTRA_SHARE_ID");

            if (shareIntent == null) {
                Logger.debug("No share intent detected, aborting");
                finish();
                return;
            }

            // Below N, the activity relaunches itself once. The EXTRA_NEW_FLAG extra travels with
            // the relaunched intent, so the second onCreate skips this branch and does not loop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !intent.hasExtra("EXTRA_NEW_FLAG")) {
                Logger.debug("Restarting activity for API 23 and under");
                intent.putExtra("EXTRA_NEW_FLAG", true);
                startActivity(intent);
                finish();
                return;
            }

            // Request code 0 is the only one that onActivityResult acts on.
            startActivityForResult(shareIntent, 0);

            Logger.logTiming("ShareActivity.onCreate", start);
            if (fullShareTime > 0) {
                Logger.logTiming("fullShare", fullShareTime);
            }
        } catch (RuntimeException e) {
            Logger.error(e);
            // Any failure closes the activity so that no share is left waiting.
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            long start = System.nanoTime();
            super.onActivityResult(requestCode, resultCode, intent);

            // Other request codes are ignored, but the finally block still finishes the activity.
            if (requestCode != 0) {
                return;
            }

            ShareController shareController = ShareController.getInstance();
            if (shareController != null) {
                // Only RESULT_OK counts as success; cancel or any other code reports false.
                shareController.notifyResult(resultCode == RESULT_OK, shareId);
            }

            Logger.logTiming("ShareActivity.onActivityResult", start);
        } catch (RuntimeException e) {
            Logger.error(e);
        } finally {
            // Runs on every path, including the early return and exceptions.
            finish();
        }
    }
}
