/*
 * Converts Share objects to and from Gson JSON objects. serialize writes the referral code under
 * "shareId" when it has no user id, and otherwise writes its full toString under "id"; it also
 * writes url, state, isSubmitted, the dates and the data map. deserializeShare builds a Share from
 * url and data, then overwrites state, the dates and isSubmitted when present. It resolves "id"
 * through the StatsTracker store and falls back to a code built only from "shareId". Dates are
 * formatted and parsed by the same DateFormatter.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import android.net.Uri;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {
    /**
     * Not final: a null store is swapped for the global tracker on the first deserialization, and
     * every later call keeps that tracker.
     */
    private StatsTracker referralCodeStore;

    ShareSerializer(StatsTracker referralCodeStore) {
        this.referralCodeStore = referralCodeStore;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The raw Gson JsonDeserializer interface returns Object, so this simply delegates to the
        // typed method.
        return deserializeShare(json, typeOfT, context);
    }

    public Share deserializeShare(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A store passed as null is replaced by the global stats tracker on the first
        // deserialization.
        if (referralCodeStore == null) {
            referralCodeStore = Garlador.getStatsTracker();
        }

        DateFormatter dateFormat = DateFormatter.getInstance();

        // Deserialize into Share
        JsonObject shareJson = json.getAsJsonObject();
        // A missing "url" becomes "/"; the Share constructor then puts a leading "/" on relative
        // paths, so "a/b?x=1" becomes "/a/b?x=1".
        String url = "/";
        if (shareJson.get("url") != null) {
            url = shareJson.get("url").getAsJsonPrimitive().getAsString();
        }
        Map<String, String> data = new HashMap<>();
        if (shareJson.get("data") != null) {
            // Data values are read as strings, so {"data":{"level":"3"}} yields a map entry
            // level→"3".
            for (Map.Entry<String, JsonElement> entry : shareJson.get("data").getAsJsonObject().entrySet()) {
                data.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // The constructor sets state SENT and createdAt to now. The checks below replace them only
        // when the JSON has those keys with non-null values.
        Share share = new Share(Uri.parse(url), data);

        if (shareJson.get("state") != null) {
            // The context maps lower-case names to constants through ShareState's SerializedName
            // values, so "opened" becomes OPENED.
            share.setState(context.deserialize(shareJson.get("state"), ShareState.class));
        }

        // A missing or explicit null createdAt keeps the creation time the constructor set.
        if (shareJson.get("createdAt") != null && !shareJson.get("createdAt").isJsonNull()) {
            // Parsing starts at index 0 of the string, using the formatter that serialize writes
            // with.
            share.setCreatedAt(dateFormat.parse(shareJson.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        // A missing or null updatedAt leaves the field null, as a new Share has it.
        if (shareJson.get("updatedAt") != null && !shareJson.get("updatedAt").isJsonNull()) {
            share.setUpdatedAt(dateFormat.parse(shareJson.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (shareJson.get("isSubmitted") != null) {
            // Without this key, submitted keeps its field default of false.
            share.setSubmitted(shareJson.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }

        // Looking up ReferralCode from the StatsTracker
        String id = "";
        if (shareJson.get("id") != null) {
            // A missing "id" is looked up as the empty string.
            id = shareJson.get("id").getAsJsonPrimitive().getAsString();
        }
        // The store may return null, which leads to the shareId fallback below.
        share.setReferralCode(referralCodeStore.getReferralCode(id));

        // Fall back to a referral code holding only the stored share id
        if (share.getReferralCode() == null) {
            String shareId = null;
            if (shareJson.get("shareId") != null) {
                shareId = shareJson.get("shareId").getAsJsonPrimitive().getAsString();
            }

            if (shareId != null) {
                // Mirrors serialize: a code without a user id was written only as "shareId", so it
                // is rebuilt here with just that id.
                share.setReferralCode(new ReferralCode(null, shareId, null));
            }
        }

        return share;
    }

    @Override
    public JsonElement serialize(final Share src, final Type typeOfSrc, final JsonSerializationContext context) {
        DateFormatter dateFormat = DateFormatter.getInstance();

        final JsonObject json = new JsonObject();

        ReferralCode referralCode = src.getReferralCode();
        if (referralCode != null) {
            // A code with no user id is written as its share id only; otherwise its full toString
            // goes under "id" for the store to resolve on read.
            if (referralCode.getUserId() == null) {
                json.add("shareId", new JsonPrimitive(referralCode.getShareId()));
            } else {
                json.add("id", new JsonPrimitive(referralCode.toString()));
            }
        }

        // Written via Uri.toString, so the url read back through Uri.parse matches what was
        // written.
        json.add("url", new JsonPrimitive(src.getUrl().toString()));
        // The context writes the SerializedName form, such as "sent", which deserializeShare reads
        // back.
        json.add("state", context.serialize(src.getState(), ShareState.class));
        json.add("isSubmitted", new JsonPrimitive(src.getSubmitted()));
        // A null date is written as JSON null, which the reader skips, leaving its own default.
        json.add("createdAt", src.getCreatedAt() != null  ? new JsonPrimitive(dateFormat.format(src.getCreatedAt())) : JsonNull.INSTANCE);
        json.add("updatedAt", src.getUpdatedAt() != null  ? new JsonPrimitive(dateFormat.format(src.getUpdatedAt())) : JsonNull.INSTANCE);

        final JsonObject data = new JsonObject();
        for (final String key : src.getData().keySet()) {
            // Each entry becomes a string primitive, matching the getAsString read in
            // deserializeShare.
            data.add(key, new JsonPrimitive(src.getData().get(key)));
        }
        json.add("data", data);

        return json;
    }
}
