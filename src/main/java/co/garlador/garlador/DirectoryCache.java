package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * Base class for a cache kept in a directory.
 */
abstract class DirectoryCache {
  protected final File rootDir;
  protected final File framesDir;

  DirectoryCache(File path) {
    // Creates the directory, including missing parents, so subclasses can assume it exists.
    if (!path.exists()) {
      path.mkdirs();
    }
    rootDir = path;
    framesDir = Utils.getFramesDirectory(rootDir);
  }

  abstract List<File> listEntries();
}
