package co.garlador.garlador;

/**
 * Gives the recording that a config names, as SharingManager needs it for a share's GIF.
 */
interface RecordingLoader {
    Recording loadRecording(RecordingConfig config);
}
