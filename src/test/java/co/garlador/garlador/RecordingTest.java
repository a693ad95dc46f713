/*
 * Tests that drive recording through Garlador's static calls and check what lands on disk and at
 * the sharing service. Each test calls begin to start the SDK on a launched activity with a 40x30
 * view of one colour. Frames are then taken either on the SDK's own schedule (startRecording, then
 * await) or one at a time with capture, which waits on drain so the frame file exists before any
 * assertion reads it. Frames are read back through getPreviewDataForRecording as paths, file names
 * or the colour at pixel (1,1). restart drops only the SDK instance, to show what a new instance
 * reloads from storage.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/**
 * Recording through Garlador's calls: frames of a coloured view, the preview, the GIF a share
 * makes, the settings, what each overflow strategy keeps, and the OpenGL path.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest extends GarladorTestBase {
    /**
     * The activity from the latest begin, which restart and the share test reuse.
     */
    private Activity activity;

    /**
     * Launches a host activity and starts the SDK with LINK on it. It returns a view that is never
     * attached but is laid out at 40x30, so it has a size to draw at. The frames and GIFs below
     * take that size.
     */
    private View begin(int color) {
        activity = launch().get();
        Garlador.start(activity, LINK);
        View view = new View(activity);
        view.setBackgroundColor(color);
        view.layout(0, 0, 40, 30);
        return view;
    }

    /**
     * Only the instance is cleared, and the SDK is started again on the same activity. Anything
     * the next assertions see must therefore come from what the earlier instance stored.
     */
    private void restart() throws Exception {
        setStatic(Garlador.class, "instance", null);
        Garlador.start(activity, LINK);
    }

    /** Waits for the capture thread to finish what was asked of it. */
    private static void drain() throws Exception {
        // The latch task is queued on the default capturer behind any frame work posted before it,
        // so its countdown marks that work as done. The five-second bound fails the test instead
        // of hanging if the thread is stuck.
        CountDownLatch done = new CountDownLatch(1);
        RecordingConfig.getDefaultCapturer().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * captureFrame only queues the work, so drain must follow before the files are read. A null
     * config makes the SDK use its current settings, as the settings test relies on.
     */
    private static void capture(View view, RecordingConfig config) throws Exception {
        Garlador.captureFrame(view, config);
        drain();
    }

    /**
     * An unknown recording gives an empty array rather than null. A null id names the same
     * recording as "default" in the first test.
     */
    private static String[] paths(String id) {
        PreviewData data = Garlador.getPreviewDataForRecording(id);
        return data == null ? new String[0] : data.getFramePaths();
    }

    /**
     * File names are the capture indices the frames were written under, e.g. "0", "2", "4" for a
     * thinned timelapse.
     */
    private static List<String> names(String id) {
        List<String> names = new ArrayList<>();
        for (String path : paths(id)) names.add(new File(path).getName());
        return names;
    }

    /**
     * A file BitmapFactory cannot decode shows as 0 instead of throwing, so a broken frame still
     * gives a list to compare.
     */
    private static List<Integer> colours(String id) {
        List<Integer> colours = new ArrayList<>();
        for (String path : paths(id)) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            colours.add(bitmap == null ? 0 : bitmap.getPixel(1, 1));
        }
        return colours;
    }

    @Test
    public void recordsTheViewUntilPausedThenItsLastFrameAndPreviewsIt() throws Exception {
        View view = begin(Color.RED);
        // The SDK captures on its own schedule until it holds three frames. The last frame is
        // meant to be shown for 500 ms.
        Garlador.startRecording(view, new RecordingConfig().maxFrames(3).lastFrameDelay(500));
        await(() -> Garlador.getNumberOfFrames(null) == 3);
        // Pausing retakes the final frame. The green set after the pause therefore shows up only
        // in frame 2, while frame 0 stays red.
        Garlador.pauseRecording();
        view.setBackgroundColor(Color.GREEN);
        await(() -> colours(null).get(2) == Color.GREEN);

        PreviewData data = Garlador.getPreviewDataForRecording("default");
        assertEquals(3, data.getFramePaths().length);
        assertEquals(Color.RED, (int) colours(null).get(0));
        assertEquals(500, data.getLastFrameDelayMs());
        // A playback rate of 10 gives each preview frame 100 ms; only the last takes the 500 ms
        // delay.
        assertEquals(10, data.getPlaybackFrameRate());
        AnimationDrawable preview = (AnimationDrawable) Garlador.renderPreviewOfGif(null).getDrawable();
        assertEquals(3, preview.getNumberOfFrames());
        assertEquals(100, preview.getDuration(0));
        assertEquals(500, preview.getDuration(2));
        assertEquals(Color.GREEN, ((BitmapDrawable) preview.getFrame(2)).getBitmap().getPixel(1, 1));
    }

    @Test
    public void completedRecordingsStartOverUnlessKeptAndDeletedOnesStayDeleted() throws Exception {
        View view = begin(Color.RED);
        // With keep off, the frame taken after stopRecording starts a new recording. With keep on,
        // it joins the stopped one, which is why the count is 2 here and back to 1 once keep is
        // off again.
        capture(view, null);
        Garlador.stopRecording();
        Garlador.setKeepCompletedRecordings(true);
        capture(view, null);
        assertEquals(2, Garlador.getNumberOfFrames(null));
        Garlador.stopRecording();
        Garlador.setKeepCompletedRecordings(false);
        capture(view, null);
        assertEquals(1, Garlador.getNumberOfFrames(null));

        // A frame still being taken when its recording is deleted does not bring it back.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the capture thread so that the frame queued next cannot run until deleteRecording
        // has returned.
        RecordingConfig.getDefaultCapturer().post(() -> {
            try { busy.await(); } catch (InterruptedException ignored) { }
        });
        Garlador.captureFrame(view);
        Garlador.deleteRecording(null);
        busy.countDown();
        drain();
        assertEquals(0, Garlador.getNumberOfFrames(null));

        // Asking about a recording does not make it: the next one is made with its own config.
        RecordingConfig two = new RecordingConfig().maxFrames(2);
        // With maxFrames 2, three captures leave two. This shows the recording was created with
        // this config and not with the defaults when getNumberOfFrames asked about it after the
        // delete.
        for (int i = 0; i < 3; i++) capture(view, two);
        assertEquals(2, Garlador.getNumberOfFrames(null));
    }

    @Test
    public void aRecordingSurvivesARestartAndGoesOnWrappingItsLatestFrames() throws Exception {
        View view = begin(Color.RED);
        RecordingConfig two = new RecordingConfig().maxFrames(2);
        // With maxFrames 2, red then green then blue keeps only the latest two, green and blue.
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            view.setBackgroundColor(color);
            capture(view, two);
        }
        String[] before = paths(null);
        restart();
        // After the restart the same files are listed. The yellow capture then pushes out green,
        // so the wrapping goes on from the reloaded state.
        assertArrayEquals(before, paths(null));
        assertEquals(asList(Color.GREEN, Color.BLUE), colours(null));
        view.setBackgroundColor(Color.YELLOW);
        capture(view, two);
        assertEquals(asList(Color.BLUE, Color.YELLOW), colours(null));
    }

    @Test
    public void aCropKeepsThePartOfTheViewInItsRectScaledDown() throws Exception {
        begin(Color.RED);
        View view = new View(activity) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.RED);
                Paint paint = new Paint();
                paint.setColor(Color.GREEN);
                canvas.drawRect(480, 300, 960, 600, paint);
            }
        };
        view.layout(0, 0, 960, 600); // frames are at most 480 wide: half size
        // The crop is the 480x300 bottom-right quarter, whose top-left corner is the green
        // rectangle. At half scale it becomes 240x150.
        capture(view, new RecordingConfig().cropRect(new Rect(480, 300, 960, 600)));
        Bitmap frame = BitmapFactory.decodeFile(paths(null)[0]);
        assertEquals(240, frame.getWidth());
        assertEquals(150, frame.getHeight());
        assertEquals(Color.GREEN, frame.getPixel(0, 0));
    }

    @Test
    public void settingsChangeLaterRecordingsWithinTheirBounds() throws Exception {
        View view = begin(Color.RED);
        // Out-of-range values are clamped: a frame rate of 0 becomes 1, a playback rate of -1
        // becomes 1, and a delay of -1 becomes 0. A peak location of 1.5 is refused, so 0.4 stays.
        Garlador.setFrameRate(0);
        Garlador.setPlaybackFrameRate(-1);
        Garlador.setLastFrameDelay(-1);
        Garlador.setPeakLocation(0.4);
        Garlador.setPeakLocation(1.5);
        assertEquals(1, Garlador.getFrameRate());
        assertEquals(1, Garlador.getPlaybackFrameRate());
        assertEquals(0, Garlador.getLastFrameDelay());
        assertEquals(0.4, Garlador.getPeakLocation(), 0);

        Garlador.setFrameRate(4);
        Garlador.setMaxFrames(2);
        // With maxFrames 2, three captures keep two. The last frame's 250 ms is 1000 / 4, because
        // the clamped delay of 0 adds nothing.
        for (int i = 0; i < 3; i++) capture(view, null);
        PreviewData data = Garlador.getPreviewDataForRecording(null);
        assertEquals(2, data.getFramePaths().length);
        assertEquals(250, data.getLastFrameDelayMs()); // no delay: one frame at 4 fps
        assertEquals(1, data.getPlaybackFrameRate());
    }

    @Test
    public void theLastFrameOverlayIsDrawnOnThePreviewsLastFrame() throws Exception {
        View view = begin(Color.BLUE);
        // The overlay is set by resource, then cleared with 0 and set again from an asset path.
        // Each recording has its own id, so each keeps the overlay that was set when its frame was
        // taken.
        Garlador.setLastFrameOverlay(android.R.drawable.star_big_on);
        capture(view, new RecordingConfig().id("resource"));
        Garlador.setLastFrameOverlay(0);
        Garlador.setLastFrameOverlay("images/android-logo-mask.png");
        capture(view, new RecordingConfig().id("asset"));
        String path = paths("resource")[0];
        // The overlaid last frame is listed as last-frame.png. Its corner stays blue while the
        // centre at (20,15) is covered by the star.
        assertEquals("last-frame.png", new File(path).getName());
        Bitmap frame = BitmapFactory.decodeFile(path);
        assertEquals(Color.BLUE, frame.getPixel(0, 0));
        assertNotEquals(Color.BLUE, frame.getPixel(20, 15));
        assertNotEquals(Color.BLUE, BitmapFactory.decodeFile(paths("asset")[0]).getPixel(0, 0));
    }

    @Test
    public void aShareSendsTheRecordingAsAGif() throws Exception {
        View view = begin(Color.BLUE);
        // At 20 fps the GIF delay is 100 / 20 = 5 hundredths of a second, which the metadata check
        // below reads.
        Garlador.setPlaybackFrameRate(20);
        Garlador.setGifColorTable(GifColorTable.DYNAMIC);
        capture(view, null);
        capture(view, null);
        Garlador.share();
        await(() -> !service.shares().isEmpty());
        String key = service.shares().keySet().iterator().next();
        // The service keys each share with its share id after the first dot, and the GIF is
        // fetched under that id.
        String shareId = key.substring(key.indexOf('.') + 1);
        await(() -> service.gif(shareId) != null);

        // Decoded with javax ImageIO: two frames at the view's 40x30, the second still blue at its
        // centre.
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(service.gif(shareId))));
        assertEquals(2, gif.getNumImages(true));
        assertEquals(40, gif.getWidth(0));
        assertEquals(30, gif.getHeight(0));
        assertEquals(Color.BLUE, gif.read(1).getRGB(20, 15));
        IIOMetadataNode frame = (IIOMetadataNode) gif.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode control = (IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0);
        assertEquals("5", control.getAttribute("delayTime")); // hundredths: 20 fps

        // An undecodable last frame gets no overlay: the preview keeps its frames, the GIF the rest.
        Garlador.setLastFrameOverlay(android.R.drawable.star_big_on);
        Garlador.startRecording(view, new RecordingConfig().id("b").maxFrames(3));
        await(() -> Garlador.getNumberOfFrames("b") == 3);
        Garlador.pauseRecording();
        view.setBackgroundColor(Color.GREEN);
        await(() -> colours("b").get(2) == Color.GREEN);
        // Reflection on the running instance's private captureManager gives the frame files
        // themselves.
        CaptureManager recordings = (CaptureManager) get(Garlador.class, get(Garlador.class, null, "instance"), "captureManager");
        // Overwriting frame 2 with a single byte makes it undecodable, while the preview still
        // lists three paths.
        Files.write(recordings.getRecording(new RecordingConfig().id("b")).getFrameFiles(activity).get(2).toPath(), new byte[] {1});
        assertEquals(3, paths("b").length);
        Garlador.share(new ShareConfig().recordingId("b"));
        await(() -> service.shares().size() == 2);
        // The second share is the key that differs from the first one.
        String next = service.shares().keySet().stream().filter(k -> !k.equals(key)).findFirst().get();
        String nextId = next.substring(next.indexOf('.') + 1);
        await(() -> service.gif(nextId) != null);
        gif.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(service.gif(nextId))));
        // Only two frames reach the GIF, because the broken third frame is left out.
        assertEquals(2, gif.getNumImages(true));
    }

    @Test
    public void timelapseThinsItsFramesByDoublingItsRate() throws Exception {
        View view = begin(Color.RED);
        RecordingConfig config = new RecordingConfig().id("t").overflowStrategy(OverflowStrategy.TIMELAPSE).maxFrames(3);
        for (int i = 0; i < 5; i++) capture(view, config);
        // Once full at 3, each further capture is kept only on a doubled step. Five captures thus
        // keep indices 0, 2 and 4.
        assertEquals(asList("0", "2", "4"), names("t"));
        restart();
        for (int i = 0; i < 5; i++) capture(view, config);
        // The step doubles again to 4 after the restart, so the thinning state survived it.
        assertEquals(asList("0", "4", "8"), names("t"));
        // forceAdd puts a fourth frame past maxFrames, named 12.
        capture(view, new RecordingConfig().id("t").forceAdd(true));
        assertEquals(asList("0", "4", "8", "12"), names("t"));
    }

    @Test
    public void highlightKeepsTheBestScoringWindow() throws Exception {
        View view = begin(Color.RED);
        Garlador.setPeakLocation(0.3);
        RecordingConfig config = new RecordingConfig().id("h").overflowStrategy(OverflowStrategy.HIGHLIGHT).maxFrames(3);
        capture(view, config);
        capture(view, config);
        // Indices 0 and 1 have no score.
        assertEquals(asList("0", "1"), names("h")); // fewer frames than maxFrames: all of them
        // The score change comes before the capture with index 2, so that frame is the scoring
        // one.
        Garlador.registerScoreChange(5);
        capture(view, config);
        capture(view, config);
        restart();
        // Capture index 3 was taken before the restart and the later indices after it. The window
        // kept is 2, 3, 4, so the counting carried over the restart.
        for (int i = 0; i < 4; i++) capture(view, config);
        assertEquals(asList("2", "3", "4"), names("h")); // the scoring frame at 0.3 of the window
    }

    @Test
    public void openGlCaptureReadsTheRenderedFrame() throws Exception {
        begin(Color.RED);
        Garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGL);
        // initCapture sets the 8x6 frame size that the OpenGL path reads. notifyRenderComplete
        // marks a rendered frame as ready before the capture, which needs no view.
        Garlador.initCapture(8, 6, "unused");
        Garlador.initRenderThread();
        Garlador.notifyRenderComplete();
        capture(null, null);
        Bitmap frame = BitmapFactory.decodeFile(paths(null)[0]);
        assertEquals(8, frame.getWidth());
        assertEquals(6, frame.getHeight());
        assertEquals(0, frame.getPixel(4, 3)); // no GPU here: blank
    }
}
