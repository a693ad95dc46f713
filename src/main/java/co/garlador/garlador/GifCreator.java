package co.garlador.garlador;

/**
 * Makes a share's GIF from a recording off the caller's thread.
 */
interface GifCreator {
    void createGifAsync(Recording recording, ShareConfig shareConfig, Share share, EventDispatcher dispatcher);
}
