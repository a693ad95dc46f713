package co.garlador.garlador;

class GifEncoder {
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    /**
     * The default is read once, when the encoder is made. Changing defaultColorTable later affects
     * only encoders created afterwards.
     */
    final GifColorTable colorTable = defaultColorTable;

    /**
     * Initializes a new native GIF encoder.
     *
     * @param width Width
     * @param height Height
     * @param outputPath Output path
     */
    GifEncoder(int width, int height, String outputPath) {
        // Field initializers run before this body, so colorTable is already set when its libValue
        // is passed here.
        JNI.native_initializeGif(width, height, outputPath, colorTable.libValue);
    }

    /**
     * Analyzes the frame given.
     *
     * @param buffer Buffer
     */
    public void analyzeFrame(byte[] buffer) {
        JNI.native_analyzeGifFrame(buffer);
    }

    /**
     * Adds the frame.
     *
     * @param buffer Buffer
     * @param millisecondDelay Millisecond delay
     */
    public void addFrame(byte[] buffer, int millisecondDelay) {
        JNI.native_addGifFrame(buffer, millisecondDelay);
    }

    /**
     * Persists the gif.
     *
     * @return true, if successful
     */
    public boolean persist() {
        return JNI.native_persistGif();
    }
}
