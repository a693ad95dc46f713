package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.Nullable;

class NetworkEvent {
    /**
     * Shared by all events and read when the two-argument EventData constructor runs, so it must
     * be set before those are created.
     */
    private static String appVersion;

    /**
     * JsonField names are the JSON keys, so renaming a Java field leaves the JSON unchanged.
     */
    @JsonField(name = "event")
    public String name;

    @JsonField(name = "localTime")
    public String localTime;

    @JsonField(name = "eventData")
    public EventData eventData;

    /**
     * This uses the one-argument EventData, so only sessionId is set and the device fields stay
     * null or 0.
     */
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
     * This is a non-static inner class, so each instance needs an enclosing NetworkEvent.
     */
    class EventData {
        @JsonField(name = "hardware")
        String hardware;

        @JsonField(name = "version")
        String version;

        @JsonField(name = "os")
        String os;

        @JsonField(name = "sessionId")
        String sessionId;

        @JsonField(name = "SDKVersion")
        String sdkVersion;

        @JsonField(name = "fromUrl")
        String fromUrl;

        @JsonField(name = "isFirstSession")
        Boolean isFirstSession;

        @JsonField(name = "apiLevel")
        int apiLevel;

        @JsonField(name = "channel")
        String channel;

        @JsonField(name = "sharingId")
        String sharingId;

        EventData(String sessionId, @Nullable String fromUrl) {
            this(sessionId);
            this.fromUrl = fromUrl;
            // This constructor always sets isFirstSession to false.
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
