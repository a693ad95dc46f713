package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A LatestOverflowStrategy stores the most recent frames it receives. It stores them in a buffer
 * of a given size. It does not do any processing of frames.
 */
class LatestOverflowStrategy extends OverflowStrategy {
    private transient RingBuffer buffer;

    transient File directory;

    protected LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void applyOptions(Recording options) {
        // The directory is resolved first because the buffer is created inside it.
        directory = Utils.getRecordingDirectory(context, options.getName());
        buffer = new RingBuffer(directory, options.getMaxFrames());
    }

    @Override
    public String getName() {
        return LATEST;
    }

    @Override
    public Map<String, String> getSettings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("recordingDirectory", directory.getPath());
        settings.put("size", Integer.toString(buffer.count));
        settings.put("maxSize", Integer.toString(buffer.capacity));
        return settings;
    }

    /**
     * Rebuilds the state written by getSettings, so the keys must match those written there. A
     * missing key makes this throw. The count and capacity are read from the map and overwrite
     * whatever RingBuffer.create gives.
     */
    public void applySettings(Map<String, String> settings) {
        directory = new File(settings.get("recordingDirectory"));
        buffer = RingBuffer.create(directory);
        buffer.count = Integer.parseInt(settings.get("size"));
        buffer.capacity = Integer.parseInt(settings.get("maxSize"));
    }

    @Override
    public void processFrame(Frame frame, String recordingName) {
        buffer.saveFrame(frame);
    }

    @Override
    public List<File> getFiles() {
        return buffer.listEntries();
    }

    @Override
    public int getCapacity() {
        return buffer.count;
    }
}
