package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Captures frames of a view into named recordings: at the config's frame rate between
 * startRecording and pauseRecording or stopRecording, or one at a time with captureFrame. Frames
 * are taken with the default ViewCapturer on its own thread and kept by the recording's overflow
 * strategy, and the recording is saved after each frame so it survives a restart.
 */
class CaptureManager implements RecordingLoader {
    private static volatile boolean keepCompleted = false;

    private final Context context;
    private final RecordingPersistentStore store;
    private final Handler timer = Utils.createHandler("CaptureTimer");
    private final Map<String, Recording> recordings = new HashMap<>();

    // The recording frames go to, with the view and config it was opened with.
    private Recording current;
    private View currentView;
    private RecordingConfig currentConfig;
    private boolean recording;
    // Reused for cropped frames, so each capture does not make a new frame.
    private Frame croppedFrame;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (CaptureManager.this) {
                if (!recording) {
                    return;
                }
                captureAsync(currentView, currentConfig, current, false);
                timer.postDelayed(this, 1000 / currentConfig.getFrameRate());
            }
        }
    };

    CaptureManager(Context context, RecordingPersistentStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Whether a stopped recording is continued by the next start (true) or started over (false).
     */
    static void setKeepCompleted(boolean keep) {
        keepCompleted = keep;
    }

    synchronized void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        open(view, config);
        recording = true;
        timer.post(tick);
    }

    synchronized void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        Recording target = open(view, config);
        captureAsync(view, currentConfig, target, false);
    }

    /**
     * Stops capturing at the frame rate; the last frame is taken lastFrameDelay after the one
     * before it.
     */
    synchronized void pauseRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        timer.removeCallbacks(tick);
        final Recording last = current;
        final View view = currentView;
        final RecordingConfig config = currentConfig;
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                captureAsync(view, config, last, true);
            }
        }, last.getLastFrameDelay());
    }

    synchronized void stopRecording() {
        pauseRecording();
        if (current != null) {
            current.completed = true;
            store.saveRecording(current);
        }
    }

    synchronized void registerScoreChange(int delta) {
        if (current == null) {
            Logger.warn("No recording to register a score change for");
            return;
        }
        current.getOverflowStrategy().registerScoreChange(delta);
    }

    int getFrameCount(String id) {
        return getRecording(new RecordingConfig().id(id)).getFrameFiles(context).size();
    }

    /**
     * The recording the config names: in memory, else saved on disk, else a new one, kept only
     * once it is opened so that it is made with the config it is opened with.
     */
    synchronized Recording getRecording(RecordingConfig config) {
        String name = config.getRecordingId();
        Recording result = recordings.get(name);
        if (result == null) {
            result = store.loadRecording(name);
        }
        if (result == null) {
            return config.build(context);
        }
        recordings.put(name, result);
        return result;
    }

    @Override
    public Recording loadRecording(RecordingConfig config) {
        return getRecording(config);
    }

    synchronized void deleteRecording(@Nullable String id) {
        String name = new RecordingConfig().id(id).getRecordingId();
        if (current != null && current.getName().equals(name)) {
            timer.removeCallbacksAndMessages(null);
            recording = false;
            current = null;
        }
        recordings.remove(name);
        store.deleteRecordingByName(name);
    }

    private Recording open(@Nullable View view, @Nullable RecordingConfig config) {
        timer.removeCallbacksAndMessages(null);
        recording = false;
        currentConfig = config != null ? config : new RecordingConfig();
        currentView = view;
        current = getRecording(currentConfig);
        if (current.completed && !keepCompleted) {
            deleteRecording(current.getName());
            current = getRecording(currentConfig);
        }
        recordings.put(current.getName(), current);
        current.completed = false;
        current.setHasLastFrame(false);
        return current;
    }

    private void captureAsync(final View view, final RecordingConfig config, final Recording target,
                              final boolean lastFrame) {
        final ViewCapturer capturer = RecordingConfig.getDefaultCapturer();
        capturer.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Frame frame = capturer.capture(view, config.getCropRect());
                    if (frame != null) {
                        addFrame(crop(frame, view, config.getCropRect()), config, target, lastFrame);
                    }
                } catch (RuntimeException e) {
                    Logger.warn("Failed to capture frame: %s", Logger.stackTraceOf(e));
                }
            }
        });
    }

    private synchronized void addFrame(Frame frame, RecordingConfig config, Recording target, boolean lastFrame) {
        if (recordings.get(target.getName()) != target) {
            // Deleted or started over since this frame was asked for.
            return;
        }
        target.setSize(frame.getWidth(), frame.getHeight());
        OverflowStrategy strategy = target.getOverflowStrategy();
        if (strategy.canOverflow(target, config.isForceAdd() || lastFrame)) {
            strategy.processFrame(frame, target.getName());
            target.setHasLastFrame(lastFrame);
            store.saveRecording(target);
        }
    }

    /**
     * Keeps the part of the frame inside the crop rect, given in the view's coordinates.
     */
    private Frame crop(Frame frame, @Nullable View view, @Nullable Rect cropRect) {
        if (cropRect == null) {
            return frame;
        }
        double scale = view == null || view.getWidth() == 0 ? 1 : frame.getWidth() / (double) view.getWidth();
        Rect rect = new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
        if (!rect.intersect(0, 0, frame.getWidth(), frame.getHeight())) {
            return frame;
        }
        if (croppedFrame == null || croppedFrame.getWidth() != rect.width() || croppedFrame.getHeight() != rect.height()) {
            croppedFrame = new Frame(rect.width(), rect.height());
        }
        int row = rect.width() * 4;
        for (int y = 0; y < rect.height(); y++) {
            System.arraycopy(frame.getData(), ((rect.top + y) * frame.getWidth() + rect.left) * 4,
                    croppedFrame.getData(), y * row, row);
        }
        return croppedFrame;
    }
}
