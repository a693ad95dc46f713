/*
 * Event record whose JSON keys come from SerializedName: a name, a local timestamp from
 * Utils.currentTime and a nested EventData. The public constructor uses the one-argument
 * EventData, so only sessionId is filled and the device fields stay null or 0. The static
 * appVersion is shared by all instances and read only by the two-argument EventData constructor.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.os.Build;
import android.support.annotation.Nullable;

class NetworkEvent {
    /**
     * Must be set through setAppVersion before a two-argument EventData is built, or its version
     * stays null.
     */
    private static String appVersion;

    /**
     * SerializedName values are the JSON keys, so renaming a Java field leaves the JSON unchanged.
     */
    @SerializedName(value = "event")
    public String name;

    @SerializedName(value = "localTime")
    public String localTime;

    @SerializedName(value = "eventData")
    public EventData eventData;

    public NetworkEvent(String name, String sessionId) {
        this.name = name;
        this.localTime = Utils.currentTime();
        this.eventData = new EventData(sessionId);
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }


    @Override
    public String toString() {
        return "NetworkEvent{" +
                "event='" + name + '\'' +
                ", localTime='" + localTime + '\'' +
                ", eventData=" + eventData +
                '}';
    }

    /**
     * An inner, non-static class, so each EventData belongs to an enclosing NetworkEvent instance.
     */
    class EventData {
        @SerializedName(value = "hardware")
        String hardware;

        @SerializedName(value = "version")
        String version;

        @SerializedName(value = "os")
        String os;

        @SerializedName(value = "sessionId")
        String sessionId;

        @SerializedName(value = "SDKVersion")
        String sdkVersion;

        @SerializedName(value = "fromUrl")
        String fromUrl;

        @SerializedName(value = "isFirstSession")
        Boolean isFirstSession;

        /**
         * A primitive int, so it is 0 rather than null when the one-argument constructor is used.
         */
        @SerializedName(value = "apiLevel")
        int apiLevel;

        @SerializedName(value = "channel")
        String channel;

        @SerializedName(value = "sharingId")
        String sharingId;

        /**
         * Fills the device fields from android.os.Build after delegating sessionId, and marks
         * isFirstSession false with a fixed SDK version string.
         */
        EventData(String sessionId, @Nullable String fromUrl) {
            this(sessionId);
            this.fromUrl = fromUrl;
            this.isFirstSession = false;
            this.hardware = Build.MODEL;
            this.version = NetworkEvent.appVersion;
            this.os = Build.VERSION.RELEASE;
            this.apiLevel = Build.VERSION.SDK_INT;
            this.sdkVersion = "3.1.9";
        }

        EventData(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * Leaves out isFirstSession, apiLevel, channel and sharingId.
         */
        @Override
        public String toString() {
            return "EventData{" +
                    "hardware='" + hardware + '\'' +
                    ", version='" + version + '\'' +
                    ", os='" + os + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", fromUrl='" + fromUrl + '\'' +
                    '}';
        }
    }
}
