package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Files, threads, preferences and small helpers shared across the SDK.
 */
final class Utils {
    private static final String PREFERENCES = "co.garlador.shares";

    private Utils() {
    }

    /**
     * The serializer for everything the SDK stores or sends, with its type adapters registered.
     */
    static EventSerializer createEventSerializer(Context context) {
        return new EventSerializer(new GsonBuilder()
                .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                .registerTypeAdapterFactory(new ReferralCodeTypeAdapterFactory())
                .registerTypeAdapter(Share.class, new ShareSerializer(null))
                .registerTypeHierarchyAdapter(OverflowStrategy.class, new OverflowStrategy.Serializer())
                .registerTypeHierarchyAdapter(OverflowStrategy.class, new OverflowStrategy.Deserializer(context))
                .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                .create());
    }

    /**
     * A handler on a new thread of its own with the given name.
     */
    static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * The local time of an event, corrected to the sharing service's clock.
     */
    static String currentTime() {
        return DateFormatter.getInstance().format(new Date(TimeSource.now() + Clock.getOffset()));
    }

    static Date now() {
        return new Date(TimeSource.now());
    }

    static boolean deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return directory.delete();
    }

    /**
     * A new file holding a copy of the asset.
     */
    static File getAssetFile(Context context, String asset) {
        try {
            return copyToTempFile(context, context.getAssets().open(asset));
        } catch (IOException e) {
            Logger.warn("Could not read asset %s: %s", asset, e.getMessage());
            return null;
        }
    }

    /**
     * A new file holding a copy of the raw drawable or other resource.
     */
    static File getResourceFile(Context context, int resId) {
        try {
            return copyToTempFile(context, context.getResources().openRawResource(resId));
        } catch (IOException | RuntimeException e) {
            Logger.warn("Could not read resource %d: %s", resId, e.getMessage());
            return null;
        }
    }

    static String getResourceUri(int resId, Context context) {
        return "android.resource://" + context.getPackageName() + "/" + resId;
    }

    static File getGarladorDirectory(Context context) {
        return new File(context.getFilesDir(), "Garlador");
    }

    /**
     * The directory of a recording: its JSON, its frames and its GIF.
     */
    static File getRecordingDirectory(Context context, String name) {
        return new File(new File(getGarladorDirectory(context), "recordings"), name);
    }

    static File getRecordingFile(Context context, String name) {
        File directory = getRecordingDirectory(context, name);
        directory.mkdirs();
        return new File(directory, "recording.json");
    }

    /**
     * Where a DirectoryCache in the given directory keeps its files.
     */
    static File getFramesDirectory(File root) {
        File directory = new File(root, "frames");
        directory.mkdirs();
        return directory;
    }

    /**
     * Where GIFs are kept under their share's id until the sharing service has them.
     */
    static File getGifDirectory(Context context) {
        File directory = new File(getGarladorDirectory(context), "gifs");
        directory.mkdirs();
        return directory;
    }

    static File getGifFile(Context context, String name) {
        return new File(getRecordingDirectory(context, name), name + ".gif");
    }

    static File getTempGifFile(Context context, String name) {
        return new File(getRecordingDirectory(context, name), name + ".gif.tmp");
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Whether the uri is a share link this library made (see Share.buildShareUrl).
     */
    static boolean isGarladorUri(Uri uri) {
        return "https".equals(uri.getScheme()) && uri.isHierarchical() && uri.getQueryParameter("_m") != null;
    }

    static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    static String readAppInfo(Context context) {
        return String.format(Locale.ENGLISH, "App: %s, target SDK %d", context.getPackageName(),
                context.getApplicationInfo().targetSdkVersion);
    }

    static String readDeviceInfo(Context context) {
        return String.format(Locale.ENGLISH, "Device: %s %s, Android %s (API %d)", Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Puts the info in the log, so debug data carries it.
     */
    static void writeInfo(String info) {
        Logger.log("%s", info);
    }

    /**
     * Ends the current session: the next one gets a new id.
     */
    static void resetSession(Context context) {
        getPreferences(context).edit().remove(ActivityTracker.SESSION_ID).apply();
    }

    static List<File> sortByLastModified(List<File> files, final boolean ascending) {
        List<File> sorted = new ArrayList<>(files);
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                return ascending ? order : -order;
            }
        });
        return sorted;
    }

    /**
     * A new file in the cache directory holding what the stream gives; the stream is closed. Not
     * in the GIF directory, whose GIFs SharingManager counts and sends as kept ones.
     */
    static File copyToTempFile(Context context, InputStream in) throws IOException {
        File file = File.createTempFile("garlador", ".gif", context.getCacheDir());
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = input.read(buffer); n > 0; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
