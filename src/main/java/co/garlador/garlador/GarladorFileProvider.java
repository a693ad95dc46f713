package co.garlador.garlador;

import android.support.v4.content.FileProvider;

/**
 * The support library's FileProvider under the name the manifest declares, so the host's own
 * FileProvider does not clash with it.
 */
public class GarladorFileProvider extends FileProvider {
}
