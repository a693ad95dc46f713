package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * Base class for a cache kept in a directory.
 */
abstract class DirectoryCache {
  protected final File rootDir;
  protected final File shareDir;

  DirectoryCache(File path) {
    // Creates the directory, including missing parents, so subclasses can assume it exists.
    if (!path.exists()) {
      path.mkdirs();
    }
    rootDir = path;
    shareDir = Utils.getShareDirectory(rootDir);
  }

  abstract List<File> listEntries();
}
