/*
 * Keeps timelapse frames as files named by frame number in a directory. TimelapseBuffer saves each
 * kept frame under its number and, after doubling its rate, calls deleteFrames to thin older
 * frames. listEntries returns files in numeric order.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class TimelapseFrameStore extends DirectoryCache {

    public static TimelapseFrameStore create(File directory) {
        return new TimelapseFrameStore(directory);
    }

    public TimelapseFrameStore(File directory) {
        super(directory);
    }

    public void saveFrame(Frame frame, int frameNumber) {
        JNI.native_saveFrame(frame.getNativePointer(), this.framesDir.toString(), frameNumber);
    }

    @Override
    List<File> listEntries() {
        File[] listedFiles = this.framesDir.listFiles();
        List<File> files;
        if (listedFiles == null) {
            files = new ArrayList<File>();
            Logger.warn("Could not get frames from invalid directory: %s", this.framesDir.toString());
        } else {
            // Sorts numerically, so "10" comes after "9". Any non-numeric file name makes parseInt
            // throw.
            Arrays.sort(listedFiles, new Comparator<File>() {

                public int compare(File o1, File o2) {
                    return compareFiles(o1, o2);
                }

                public int compareFiles(File file1, File file2) {
                    return parseIndex(file1) - parseIndex(file2);
                }

                private int parseIndex(File file) {
                    return Integer.parseInt(file.getName());
                }
            });
            // The list is a fixed-size view backed by the array.
            files = Arrays.asList(listedFiles);
        }
        return files;
    }

    public int deleteFrames(int frameNumber, int rate) {
        // A frameNumber that is a multiple of rate is excluded from deletion.
        if ((frameNumber % rate) == 0) {
            frameNumber--;
        }
        int successfulDeletions = 0;
        // Deletes the numbers rate/2, rate/2 + rate, and so on. With rate 4 and frameNumber 12
        // (reduced to 11), it deletes 2, 6 and 10, which keeps 0, 4, 8 and 12.
        for (int i = rate / 2; i <= frameNumber; i += rate) {
            File file = new File(this.framesDir, String.format(Locale.ENGLISH, "%d", i));
            // Files that are already missing are not counted.
            if (file.delete()) {
                successfulDeletions++;
            }
        }
        return successfulDeletions;
    }
}
