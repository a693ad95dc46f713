package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The numbered frames of a highlight recording. Lists only the frames of the current highlight.
 */
class FrameBuffer extends TimelapseFrameStore {
    private int highlightStart;
    private int highlightEnd;

    public static FrameBuffer create(File directory) {
        return new FrameBuffer(directory);
    }

    public FrameBuffer(File directory) {
        super(directory);
    }

    File frameFile(int i) {
        return new File(this.framesDir, Integer.toString(i));
    }

    void setHighlight(int start, int end) {
        highlightStart = start;
        highlightEnd = end;
    }

    /**
     * The window needs nothing here: HighlightStrategy trims the frames that leave it, and only
     * the highlight is listed.
     */
    void setWindow(int start, int end) {
    }

    /**
     * The highlight's frames on disk, oldest first.
     */
    @Override
    List<File> listEntries() {
        List<File> files = new ArrayList<>();
        for (File file : super.listEntries()) {
            int index = Integer.parseInt(file.getName());
            if (index >= highlightStart && index <= highlightEnd) {
                files.add(file);
            }
        }
        return files;
    }
}
