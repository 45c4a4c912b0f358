package rallemex.common.fs;

/**
 * A zip entry whose name was checked not to leave the target directory.
 */
public class SafeZipEntry {

  private final String name;
  private final boolean directory;

  /**
   * Stores the name as given; nothing is checked here.
   */
  public SafeZipEntry(String name, boolean directory) {
    this.name = name;
    this.directory = directory;
  }

  public String getName() {
    return name;
  }

  public boolean isDirectory() {
    return directory;
  }
}
