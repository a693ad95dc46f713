package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps roughly maxFrames frames across any recording length. Each time the limit is passed it
 * doubles the sampling rate and thins the saved frames to match.
 */
class TimelapseBuffer extends OverflowStrategy {

    /** Buffer directory for active recording. */
    transient File bufferDirectory;

    /** Frame counter for this recording */
    transient int frameNumber;

    /** How often to save each frame. */
    transient int rate;

    /** Approximate number of frames on disk. */
    transient int framesOnDisk;

    transient int maxFrames;

    /** Garlador base directory. */
    transient File garladorDirectory;

    /** Number of frames to be added until the next frame is processed */
    transient int framesBeforeNextStorage;

    /** Disk based store for the saved frames */
    transient TimelapseFrameStore frameStore;

    protected TimelapseBuffer(Context context) {
        super(context);
        this.garladorDirectory = Utils.getGarladorDirectory(context);
    }

    @Override
    public void applyOptions(Recording options) {
        bufferDirectory = Utils.getRecordingDirectory(context, options.getName());
        frameStore = new TimelapseFrameStore(bufferDirectory);
        // frameNumber starts at -1 so the first canOverflow makes it 0. framesBeforeNextStorage
        // starts at 1 so that first frame is stored.
        framesBeforeNextStorage = 1;
        rate = 1;
        frameNumber = -1;
        maxFrames = options.getMaxFrames();
    }

    @Override
    public String getName() {
        return TIMELAPSE;
    }

    @Override
    public Map<String, String> getSettings() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("maxFrames", String.valueOf(this.maxFrames));
        map.put("bufferDirectory", this.bufferDirectory.getPath());
        map.put("garladorDirectory", this.garladorDirectory.getPath());
        map.put("rate", String.valueOf(this.rate));
        map.put("framesBeforeNextStorage", String.valueOf(this.framesBeforeNextStorage));
        map.put("frameNumber", String.valueOf(this.frameNumber));
        map.put("framesOnDisk", String.valueOf(this.framesOnDisk));
        return map;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "TimelapseBuffer(frameNumber=%d, rate=%d, , framesBeforeStorage=%d, framesOnDisk=%d)",
                this.frameNumber, this.rate, this.framesBeforeNextStorage, this.framesOnDisk
        );
    }

    /**
     * Every key written by getSettings must be present, or File or Integer.valueOf throws.
     */
    public void restore(Map<String, String> map) {
        this.garladorDirectory = new File(map.get("garladorDirectory"));
        this.rate = Integer.valueOf(map.get("rate"));
        this.framesBeforeNextStorage = Integer.valueOf(map.get("framesBeforeNextStorage"));
        this.frameNumber = Integer.valueOf(map.get("frameNumber"));
        this.framesOnDisk = Integer.valueOf(map.get("framesOnDisk"));
        this.bufferDirectory = new File(map.get("bufferDirectory"));
        this.frameStore = TimelapseFrameStore.create(bufferDirectory);
        this.maxFrames = Integer.valueOf(map.get("maxFrames"));
    }

    @Override
    public boolean canOverflow(Recording options, boolean forceAdd) {
        framesBeforeNextStorage--;
        if (forceAdd) {
            framesBeforeNextStorage = 0;
            // Jump to the start of the next cluster of frames.
            // The cluster size is denoted by "rate", i.e. how often a frame is saved.
            frameNumber += rate - (frameNumber % rate);
        } else {
            frameNumber++;
        }
        return framesBeforeNextStorage <= 0;
    }

    @Override
    public void processFrame(Frame frame, String recordingName) {
        frameStore.saveFrame(frame, frameNumber);

        framesOnDisk++;
        // Integer arithmetic: maxFrames 30 allows 40 frames before thinning.
        int maxFramesAllowedOnDisk = maxFrames * 4 / 3; // Allow x% overflow when deleting

        if (framesOnDisk > maxFramesAllowedOnDisk) {
            // We now have more than maxFrames frames. Not all frames will be included in the
            // final GIF (as some of them have to be dropped).
            rate = (int) Math.min(rate * 2, Math.pow(2, 20));
            // Cull all frames which have a frame number indivisible by the rate. We do this so that if we need
            // to delete files in this buffer all saved frames are within the rate that we intend to use
            // for saving from this point onwards.
            trimFrames();
        }

        // Don't save next frame until rate-1 frames have been skipped
        // This means that rate-1 frames will be dropped
        framesBeforeNextStorage = rate - (frameNumber % rate);
    }

    @Override
    public int getCapacity() {
        return this.framesOnDisk;
    }

    @Override
    public List<File> getFiles() {
        return frameStore.listEntries();
    }

    /**
     * Keeps framesOnDisk in step with the files actually deleted.
     */
    private void trimFrames() {
        int deletedCount = frameStore.deleteFrames(frameNumber, rate);
        framesOnDisk -= deletedCount;
    }

}
