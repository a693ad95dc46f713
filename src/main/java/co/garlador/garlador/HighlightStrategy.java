package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OverflowStrategy that saves only the "most interesting" stretch of gameplay.
 *
 * This strategy uses a {@link FrameBuffer} to store frames. {@link FrameBuffer}
 * manages the storage and cleanup of frames.
 *
 * This strategy keeps a window of the last maxFrames frames and accompanying scores. This
 * window of scores is used to track the "most interesting" portion of a playthrough.
 * Once framesAfterPeak frames have passed without a new peak, the window is compared to the
 * current highlight. If the window has a higher score, the current highlight is cleared and the
 * window is made the current highlight.
 * When there are fewer than maxFrames frames, the whole history is saved.
 */
class HighlightStrategy extends OverflowStrategy {
    /**
     * Transient fields are not serialized; applyOptions and restoreState each rebuild the
     * FrameBuffer from the buffer directory.
     */
    private transient FrameBuffer frames;
    private transient File bufferDirectory;
    private transient File garladorDirectory;

    /**
     * Window length in frames. framesAfterPeak is how many non-peak frames must follow the last
     * peak before the window is compared with the highlight.
     */
    private int maxFrames;
    private int framesAfterPeak;

    private Window curHighlight;
    private Window curWindow;

    /**
     * Score for the frame being recorded. getAndSet(0) in commitFrame takes and clears it in one
     * step, so a change added in between counts toward the next frame instead of being lost.
     */
    private AtomicInteger frameScore;
    /**
     * One score per frame in curWindow, oldest first. After slideWindow it holds at most maxFrames
     * entries.
     */
    private LinkedList<Integer> frameScores;
    private double maxIntensity;
    private int frameNumber;
    private int boringFrames;

    protected HighlightStrategy(Context context) {
        super(context);
        garladorDirectory = Utils.getGarladorDirectory(context);
    }

    @Override
    public Map getSettings() {
        return buildStateMap();
    }

    @Override
    public void applyOptions(Recording options) {
        bufferDirectory = Utils.getRecordingDirectory(context, options.getName());
        frames = new FrameBuffer(bufferDirectory);

        // maxFrames must be set before updateFramesAfterPeak, which derives from it.
        maxFrames = options.getMaxFrames();
        updateFramesAfterPeak(options);

        // All tracking is reset, so applying options starts a fresh recording.
        curHighlight = new Window(0, 0, 0);
        curWindow = new Window(0, 0, 0);
        frameScore = new AtomicInteger(0);
        frameScores = new LinkedList<Integer>();
        maxIntensity = 0;
        boringFrames = 0;
        frameNumber = 0;
    }

    private void updateFramesAfterPeak(Recording options) {
        // Example: peakRatio 0.25 with maxFrames 100 gives peakWindow 25 and framesAfterPeak 75.
        // The clamp keeps peakWindow in 1..maxFrames, so framesAfterPeak stays between 0 and
        // maxFrames - 1.
        int peakWindow = (int) Math.ceil(options.getPeakRatio() * maxFrames);
        if (peakWindow > maxFrames) {
            peakWindow = maxFrames;
        } else if (peakWindow <= 0) {
            peakWindow = 1;
        }
        framesAfterPeak = maxFrames - peakWindow;
    }

    private static class Window {
        private int start;
        private int end;
        private int score;

        public Window(int start, int end, int score) {
            this.start = start;
            this.end = end;
            this.score = score;
        }
    }

    @Override
    public String getName() {
        return HIGHLIGHT;
    }

    /**
     * Keys and formats must match restoreState. frameScores is stored as List.toString, such as
     * "[3, 0, 5]".
     */
    public HashMap<String, String> buildStateMap() {
        HashMap<String, String> state = new HashMap<String, String>();

        state.put("bufferDirectory", bufferDirectory.getPath());
        state.put("garladorDirectory", garladorDirectory.getPath());

        state.put("maxFrames", Integer.toString(maxFrames));
        state.put("framesAfterPeak", Integer.toString(framesAfterPeak));

        state.put("curHighlightStart", Integer.toString(curHighlight.start));
        state.put("curHighlightEnd", Integer.toString(curHighlight.end));
        state.put("curHighlightScore", Integer.toString(curHighlight.score));

        state.put("curWindowStart", Integer.toString(curWindow.start));
        state.put("curWindowEnd", Integer.toString(curWindow.end));
        state.put("curWindowScore", Integer.toString(curWindow.score));

        state.put("frameScore", frameScore.toString());
        state.put("frameScores", frameScores.toString());
        state.put("maxIntensity", Double.toString(maxIntensity));
        state.put("frameNumber", Integer.toString(frameNumber));
        state.put("boringFrameNumber", Integer.toString(boringFrames));

        return state;
    }

    public void restoreState(Map<String, String> map) {
        // Every key written by buildStateMap must be present. A missing number makes
        // Integer.valueOf throw NumberFormatException.
        garladorDirectory = new File(map.get("garladorDirectory"));
        bufferDirectory = new File(map.get("bufferDirectory"));
        frames = FrameBuffer.create(bufferDirectory);

        maxFrames = Integer.valueOf(map.get("maxFrames"));
        framesAfterPeak = Integer.valueOf(map.get("framesAfterPeak"));

        int hlStart = Integer.valueOf(map.get("curHighlightStart"));
        int hlEnd = Integer.valueOf(map.get("curHighlightEnd"));
        int hlScore = Integer.valueOf(map.get("curHighlightScore"));
        curHighlight = new Window(hlStart, hlEnd, hlScore);

        int curStart = Integer.valueOf(map.get("curWindowStart"));
        int curEnd = Integer.valueOf(map.get("curWindowEnd"));
        int curScore = Integer.valueOf(map.get("curWindowScore"));
        curWindow = new Window(curStart, curEnd, curScore);

        frameNumber = Integer.valueOf(map.get("frameNumber"));
        maxIntensity = Double.valueOf(map.get("maxIntensity"));
        boringFrames = Integer.valueOf(map.get("boringFrameNumber"));


        frameScore = new AtomicInteger(Integer.valueOf(map.get("frameScore")));

        frameScores = new LinkedList<Integer>();
        // Brackets, commas and spaces are all delimiters. "[3, 0, 5]" yields 3, 0, 5, and "[]"
        // yields an empty list.
        StringTokenizer frameScoresTokens = new StringTokenizer(map.get("frameScores"), "[, ]");
        while (frameScoresTokens.hasMoreTokens()) {
            frameScores.add(Integer.valueOf(frameScoresTokens.nextToken()));
        }
    }

    @Override
    public List<File> getFiles() {
        List<File> filesToSend;
        // No frame has been processed yet, so an empty list is returned and the buffer is not
        // touched.
        if (frameNumber == 0) {
            filesToSend = new ArrayList<File>();
        } else {
            /**
             * These are likely to be already up to date in processFrame() but in case we don't
             * have enough data to have reached framesAfterPeak yet, they might need to be
             * updated here.
             */
            updateHighlight();

            // The bounds are handed to the buffer before listEntries is called.
            frames.setHighlight(curHighlight.start, curHighlight.end);
            frames.setWindow(curWindow.start, curWindow.end);

            filesToSend = frames.listEntries();
        }

        return filesToSend;
    }

    @Override
    public int getCapacity() {
        return frameNumber;
    }

    @Override
    public void processFrame(Frame frame, String recordingName) {
        // Order matters. The score is appended before the window slides, so frameScores briefly
        // holds maxFrames + 1 entries before the oldest is dropped. trackPeak then scores the slid
        // window. Example: with maxFrames 3, frame 3 moves the window from 0..3 to 1..3.
        commitFrame(frame);
        slideWindow();
        trackPeak();

        /**
         * If this frame can no longer contribute to the highlight, update the highlight if
         * this window is found to be the most interesting.
         */
        if (boringFrames == framesAfterPeak) {
            updateHighlight();
        }

        // This is incremented last, so during processing frameNumber is the index of the frame
        // just saved.
        frameNumber++;
    }

    private void slideWindow() {
        /**
         * Trim frame that has been removed from the window from disk if it is not part of the
         * current highlight.
         */
        int trailingFrame = curWindow.end - maxFrames;
        if (isOutsideHighlight(trailingFrame)) {
            frames.frameFile(trailingFrame).delete();
        }

        /**
         * Slide the window, removing the oldest score and moving the start past the trailing frame
         */
        if (frameNumber >= maxFrames) {
            int scoreToRemove = frameScores.remove(0);
            curWindow.start = trailingFrame + 1;
            curWindow.score -= scoreToRemove;
        }
    }

    /**
     * Frames inside the current highlight stay on disk even after they leave the window.
     */
    private boolean isOutsideHighlight(int trailingFrame) {
        return trailingFrame >= 0 &&
                (trailingFrame < curHighlight.start || trailingFrame > curHighlight.end);
    }

    private void commitFrame(Frame frame) {
        /**
         * Extend the window with the last added frame
         */
        int frameScoreValue = frameScore.getAndSet(0);
        frameScores.add(frameScoreValue);
        curWindow.end = frameNumber;
        curWindow.score += frameScoreValue;

        frames.saveFrame(frame, frameNumber);
    }

    private void trackPeak() {
        /**
         * Clear the boring frame counter if this was the most intense frame yet.
         */
        double weightedScore = weightedScore();
        // A weighted score equal to the maximum also counts as a peak and resets the counter.
        if (weightedScore >= maxIntensity) {
            maxIntensity = weightedScore;
            boringFrames = 0;
        } else {
            boringFrames++;
        }
    }

    /**
     * Give the extra weight to the most recent frames in the window.
     */
    private double weightedScore() {
        double weightedScore = 0;
        // The newest score has weight 1, and an older score at index i gets 0.9^(size - i).
        // Example: [4, 2, 10] gives 4*0.729 + 2*0.81 + 10 = 14.536.
        for (int i = 0; i < frameScores.size() - 1; i++) {
            weightedScore += frameScores.get(i) * Math.pow(0.9, frameScores.size() - i);
        }

        // At least one score is needed. processFrame always runs commitFrame first, so the list is
        // not empty here.
        return weightedScore + frameScores.get(frameScores.size() - 1);
    }

    private void updateHighlight() {
        // The highlight is replaced when the window scores higher. On a tie it is replaced only
        // when the window starts after the highlight ends or where it starts (the window then
        // holds the whole highlight and more, as while there are fewer than maxFrames frames); any
        // other overlapping tie keeps the older highlight.
        if (curWindow.score > curHighlight.score
            || (curWindow.score == curHighlight.score
                && (curWindow.start > curHighlight.end || curWindow.start == curHighlight.start))) {
            clearOldHighlight();
            setNewHighlight();
        }
    }

    private void clearOldHighlight() {
        /**
         * Delete all frames between the beginning of the old highlight and the start of this window.
         */
        int oldHighlightEnd = Math.min(curHighlight.end, curWindow.start - 1);
        Logger.log("Deleting existing highlight from %d to %d",
                curHighlight.start, oldHighlightEnd);
        for (int i = curHighlight.start; i <= oldHighlightEnd; i++) {
            frames.frameFile(i).delete();
        }
    }

    private void setNewHighlight() {
        Logger.log("Setting highlight from %d to %d with score %d",
                curWindow.start, curWindow.end, curWindow.score);
        // Values are copied rather than sharing the Window object, so later slides of curWindow do
        // not move the highlight.
        curHighlight.end = curWindow.end;
        curHighlight.start = curWindow.start;
        curHighlight.score = curWindow.score;
    }

    @Override
    public void registerScoreChange(int scoreChange) {
        // The change is added to the current frame's score and taken by the next commitFrame.
        frameScore.getAndAdd(scoreChange);
    }
}
