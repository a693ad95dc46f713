/*
 * Abstract base for frame-buffering strategies chosen by the string ids latest, highlight and
 * timelapse. create and the nested Deserializer map an id to a subclass, and both send any
 * unrecognised id to TimelapseBuffer. Serializer writes a strategy as a JSON object holding its
 * name and the flat string map from getSettings; Deserializer reads that shape back and hands the
 * map to the subclass's restore or apply method, so getSettings must produce keys those methods
 * accept.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public abstract class OverflowStrategy {
    @Keep public static final String LATEST = "latest";
    @Keep public static final String HIGHLIGHT = "highlight";
    @Keep public static final String TIMELAPSE = "timelapse";

    /**
     * Transient keeps the Context out of Gson's reflective serialization; the Deserializer
     * supplies one when rebuilding.
     */
    protected final transient Context context;

    protected OverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * strategyId must be non-null because equals is called on it; any other id, a misspelt one
     * included, yields a TimelapseBuffer.
     */
    static OverflowStrategy create(Context context, String strategyId) {
        if (strategyId.equals(LATEST)) {
            return new LatestOverflowStrategy(context);
        } else if (strategyId.equals(HIGHLIGHT)) {
            return new HighlightStrategy(context);
        } else {
            return new TimelapseBuffer(context);
        }
    }

    abstract void applyOptions(Recording options);

    /**
     * The default ignores the score and only logs a warning that names the strategy actually in
     * use; subclasses that take scores override it.
     */
    void registerScoreChange(int score) {
        Logger.warn("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getName());
    }
    abstract void processFrame(Frame frame, String recordingName);

    abstract List<File> getFiles();

    abstract int getCapacity();

    /**
     * The base ignores both arguments and allows overflow; subclasses may override to refuse.
     */
    boolean canOverflow(Recording options, boolean forceAdd) {
        // Overflow is allowed by default
        return true;
    }

    /**
     * @return The overflow settings that will equally configure a new buffer
     */
    abstract Map<String, String> getSettings();

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass means instances of different subclasses are never equal, even with
        // the same name.
        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        // Same-class instances are equal when getName matches; their settings are not compared.
        return this.getName().equals(((OverflowStrategy) obj).getName());
    }

    abstract String getName();

    /**
     * Holds a Context because every strategy constructor needs one and JSON cannot carry it.
     */
    static class Deserializer implements JsonDeserializer {
        private final Context context;
        public Deserializer(Context context) {
            this.context = context;
        }

        @Override
        public Object deserialize(JsonElement json,
                                  Type typeOfT,
                                  JsonDeserializationContext ctx)
        {
            return createStrategy(json, typeOfT, ctx);
        }

        public OverflowStrategy createStrategy(JsonElement json,
                                               Type typeOfT,
                                               JsonDeserializationContext ctx)
        {
            OverflowStrategy res;
            JsonObject jo = json.getAsJsonObject();
            // Expects the Serializer's shape, for example {"name":"latest","data":{...}}; a
            // missing name throws when read.
            String name = jo.get("name").getAsString();
            JsonObject data = jo.getAsJsonObject("data");

            Type hashMapType = new TypeToken<Map<String, String>>(){}.getType();
            // The nested data object becomes a String-to-String map through EventSerializer.
            Map<String, String> settings = new EventSerializer().deserialize(data, hashMapType);

            // latest takes the map through applySettings while the other two use their restore
            // methods; an unrecognised name becomes a TimelapseBuffer, matching create.
            if (name.equals(LATEST)) {
                res = new LatestOverflowStrategy(this.context);
                ((LatestOverflowStrategy)res).applySettings(settings);
            } else if (name.equals(HIGHLIGHT)) {
                res = new HighlightStrategy(this.context);
                ((HighlightStrategy)res).restoreState(settings);
            } else {
                res = new TimelapseBuffer(this.context);
                ((TimelapseBuffer)res).restore(settings);
            }

            return res;
        }
    }

    static class Serializer implements JsonSerializer<OverflowStrategy> {
        @Override
        public JsonElement serialize(OverflowStrategy src,
                                     Type typeOfSrc,
                                     JsonSerializationContext ctx)
        {
            // Each settings value is written as a JSON string property under data, mirroring the
            // map the Deserializer reads back.
            JsonObject jo = new JsonObject();
            jo.addProperty("name", src.getName());
            JsonObject data = new JsonObject();
            for (Map.Entry<String, String> e : src.getSettings().entrySet()) {
                data.addProperty(e.getKey(), e.getValue());
            }
            jo.add("data", data);
            return jo;
        }
    }
}
