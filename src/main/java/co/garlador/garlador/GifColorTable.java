package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * How a GIF's colour table is made. DYNAMIC builds one palette from the frames analysed.
 */
@Keep
public enum GifColorTable {
    DYNAMIC(0);

    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
