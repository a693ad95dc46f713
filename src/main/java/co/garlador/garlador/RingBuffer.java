package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RingBuffer extends DirectoryCache implements Iterable<File> {

    int capacity;
    int count;

    /**
     * Capacity starts at 0 here. It must be set positive before saveFrame or listEntries, which
     * both take % capacity.
     */
    public static RingBuffer create(File directory) {
        return new RingBuffer(directory, 0);
    }

    public RingBuffer(File directory, int capacity) {
        super(directory);
        this.capacity = capacity;
        count = 0;
    }

    public void saveFrame(Frame frame) {
        // Slots are reused in order: with capacity 3, frames go to 0, 1, 2, 0, 1, and so on.
        JNI.native_saveFrame(frame.getNativePointer(), this.framesDir.toString(), count++ % capacity);
    }

    @Override
    List<File> listEntries() {
        ArrayList<File> files = new ArrayList<File>();

        if (count <= capacity) {
            // The frames are numbered consecutively in this case.
            for (int i=0; i<count; i++) {
                files.add(frameFile(i % capacity));
            }
        }
        else {
            // We have wrapped around the buffer's physical end.
            // Frames numbered 0 to (count % capacity) used to be overwritten in a previous
            // loop. We need to resort the frames to get a chronologically correct list.
            int offset = count % capacity;
            for (int i=capacity; i>0; i--) {
                files.add(frameFile(offset));
                offset = (offset + 1) % capacity;
            }
        }
        return files;
    }

    @Override
    public Iterator<File> iterator() {
        return listEntries().iterator();
    }

    private File frameFile(int i) {
        return new File(this.framesDir, Integer.toString(i));
    }
}
