/*
 * Finds, lists, reads, writes and deletes schema definition files (".icc-schema") under a cubes
 * directory, and manages offline snapshots kept as zip files or plain directories in a separate
 * offline directory. Most lookups go through foreachSchemaFactoryFile, a recursive walk of the
 * cubes directory that skips revision-control folders and stops once a callback returns false.
 * Schema names come from parsing only the header information of each file, not the whole factory.
 * Snapshots are tied to their factory by file name: a snapshot's name begins with its factory
 * file's name. Writes go through the virtual file system together with the revision configuration.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.fs.revision.CdVFileRevAction;
import rallemex.common.fs.revision.CdVFileRevActionOperation;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.builder.OlapBuilderMetaInformationRepository;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineHelper;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code OlapEngineFileSystemSchemaDefFactoryHelper} class is the implementation of
 * {@code OlapEngineSchemaDefFactoryHelper} that delegates all schema definition to a file system.
 */
public class OlapEngineFileSystemSchemaDefFactoryHelper extends OlapEngineAbstractSchemaDefFactoryHelper {

  private final CdVFileRevHelperConf fileVersionManager;
  private final CdVFileSystem vfs;
  /**
   * Root of the recursive factory-file walk, also the base for relative paths; when it does not
   * exist, every walk yields nothing.
   */
  private final File cubesDirectory;
  /**
   * Holds offline snapshots; snapshot names passed in are always resolved directly under this
   * directory.
   */
  private final File offlineDirectory;
  private final OlapBuilderMetaInformationRepository builderMetaInformationRepository;

  /**
   * @param vfs                             file system implementation;
   * @param fileVersionManager              file version manager;
   * @param cubesDirectory                  the main cubes directory;
   * @param offlineDirectory                the offline file directory;
   * @param builderMetaInformationRepository the meta info provider for building schema def factory;
   */
  public OlapEngineFileSystemSchemaDefFactoryHelper(CdVFileSystem vfs,
                                                    CdVFileRevHelperConf fileVersionManager,
                                                    File cubesDirectory,
                                                    File offlineDirectory,
                                                    OlapBuilderMetaInformationRepository builderMetaInformationRepository) {
    this.fileVersionManager = fileVersionManager;
    this.vfs = vfs;
    this.cubesDirectory = cubesDirectory;
    this.offlineDirectory = offlineDirectory;
    this.builderMetaInformationRepository = builderMetaInformationRepository;
  }

  /**
   * Stores the snapshot file under it schema factory definition.
   *
   * @param names         all the schemas and associated snapshots file
   * @param factory       a schema definition file
   * @param directoryName the snapshot name
   */
  private static void addDirectoryName(Map<File, List<OlapSnapshotFile>> names, File factory, File directoryName) {
    // Groups snapshots by factory file, creating the list the first time a factory is seen.
    List<OlapSnapshotFile> directories = names.get(factory);
    if (directories == null) {
      directories = new ArrayList<>();
      names.put(factory, directories);
    }
    directories.add(new OlapSnapshotFile(directoryName.getAbsolutePath(), directoryName.getName()));

  }

  @Override
  @Nullable
  public File getFactoryFile(String schema) {
    // Fast path: try the file name derived from the schema name before falling back to a full
    // scan.
    File file = getFactoryFileFromSchemaName(schema);
    if (file != null) {
      return file;
    }
    // Counts scanned files only so that a debug line is logged every 10,000 files during long
    // scans.
    AtomicInteger count = new AtomicInteger(0);

    // We must walk through all schema repository in the hope of finding the right factory
    File[] myFile = new File[1];
    foreachSchemaFactoryFile(
      pathName -> {
        if ((count.incrementAndGet() % 10_000) == 0) {
          OlapLoggers.GENERAL.debug("(factory-file) factory files : " + count.get());
        }
        // optimization : load only the schema name and not all the factory in memory
        String schemaName = getSchemaName(pathName);
        return (schemaName != null) && schema.equals(schemaName);
      },
      factoryFile -> {
        if (myFile[0] != null) {
          throw new RuntimeException(
            "internal error : multiple schema definition file [" + myFile[0] + "] [" + factoryFile + "]");
        }
        myFile[0] = factoryFile;
        // Returning false stops the walk, so the first matching file is the result.
        return false;
      }
    );
    return myFile[0];
  }

  /**
   * Optimization that will try first to match the schema factory name to a factory file. If this match is
   * wrong, then the function will return null and we will explore all the factory file.
   */
  @Nullable
  private File getFactoryFileFromSchemaName(String schema) {
    // Looks only directly under cubesDirectory; a match also needs the parsed schema name to equal
    // the argument exactly (case-sensitive), since the file may have been renamed or hold another
    // schema.
    String fileName = CdVFileSystem.toFileName(schema) + ".icc-schema";
    File file = new File(cubesDirectory, fileName);
    OlapSchemaFactoryInfo info = getFactoryInfo(file);
    if ((info != null) && schema.equals(info.getName())) {
      return file;
    }
    return null;
  }

  @Override
  public void foreachSchemaFactoryFile(@Nullable FileFilter filter, IOlapSchemaFactoryFileAction action) {
    if (!cubesDirectory.exists()) {
      return;
    }
    // Once set, the filter rejects every further path and the consumer ignores anything still
    // delivered, so the walk ends as soon as possible.
    boolean[] stopped = new boolean[1];
    try {
      vfs.forEachFileRecursive(cubesDirectory,
                               path -> {
                                 if (stopped[0]) {
                                   return false;
                                 }
                                 File file = path.toFile();
                                 // Directories are accepted so the walk can descend into them;
                                 // only regular files reach the ".icc-schema" suffix test and the
                                 // caller's filter.
                                 if (Files.isDirectory(path)) {
                                   // exclude all files under revision control
                                   return !CdVFileSystem.isRevFolder(file);
                                 }
                                 String name = file.getName();
                                 boolean accept = name.endsWith(".icc-schema");
                                 if (filter != null) {
                                   return accept && filter.accept(file);
                                 }
                                 return accept;
                               },
                               vPath -> {
                                 if (!stopped[0] && !Files.isDirectory(vPath.path)) {
                                   // The action's boolean means "continue": false stops the walk.
                                   stopped[0] = !action.onSchemaFactoryFile(vPath.path.toFile());
                                 }
                               });
    } catch (IOException ex) {
      // I/O errors are only logged, so callers may get partial results with no exception.
      LOGGER.warn("error while retrieving schema factory files", ex);
    }
  }

  @Override
  public void foreachSchemaFactoryInfo(IOlapSchemaFactoryInfoAction action) {
    foreachSchemaFactoryFile(null,
                             file -> {
                               try {
                                 OlapSchemaFactoryInfo info = OlapSchemaFactoryInfoParser.parse(file);
                                 return action.onSchemaFactoryInfo(info);
                               } catch (OlapSchemaFactoryInfoError ignored) {
                                 return true;
                               }
                             }
    );
  }

  @Override
  public List<String> getNonExistingSchemaFactories(List<String> schemas) {
    // First checks each name with the cheap name-to-file test; only the names that fail it trigger
    // a full scan. Example: for ["a","b"] where only "a" is found by file name, the scan removes
    // "b" when it sees it and stops once the list is empty.
    List<String> nonExistings = new ArrayList<>();
    for (String schema : schemas) {
      if (getFactoryFileFromSchemaName(schema) == null) {
        nonExistings.add(schema);
      }
    }
    if (!nonExistings.isEmpty()) {
      foreachSchemaFactoryInfo(
        info -> {
          nonExistings.remove(info.getName());
          return !nonExistings.isEmpty();
        }
      );
    }
    return nonExistings;
  }

  @Override
  public List<File> retrieveRelativeSchemaFactoryFiles(int maxCount) {
    List<File> relatives = new ArrayList<>();
    foreachSchemaFactoryFile(null, file -> {
      relatives.add(CdVFileSystem.toRelativePath(cubesDirectory, file));
      // Stops once maxCount files are collected; for example, with maxCount 2 the walk ends after
      // the second file. The first file is added before the test, so maxCount 0 still returns one
      // file when any exists.
      return relatives.size() < maxCount;
    });
    return relatives;

  }

  /**
   * Retrieves the schema def. factory matching a snapshot directory.
   */
  @Nullable
  private File retrieveSchemaFactoryFileForSnapshot(String snapshot) {
    File[] schemaFactoryFiles = new File[1];
    foreachSchemaFactoryFile(
      pathname -> snapshot.startsWith(pathname.getName()),
      file -> {
        schemaFactoryFiles[0] = file;
        // Returning true keeps walking, so when several factories match, the last one visited
        // wins; null if none match.
        return true;
      }
    );
    return schemaFactoryFiles[0];
  }

  /**
   * XML unmarshalling of a schema factory definition.
   *
   * @param schemaFactoryFile a schema definition file
   * @return the factory unmarshalled
   * @throws OlapBuilderErrorException on any error
   */
  @Override
  public IOlapBuilderSchemaDefFactory unmarshallXmlFactory(File schemaFactoryFile) throws OlapBuilderErrorException {
    try {
      Class<?>[] classes = builderMetaInformationRepository.getPersistentClasses();
      // Reads the file as UTF-8 and binds it using the persistent classes supplied by the
      // meta-information repository.
      return (IOlapBuilderSchemaDefFactory) CdXmlUtils.unmarshall("UTF-8", schemaFactoryFile, classes);
    } catch (JAXBException | DataBindingException | IOException ex) {
      OlapLoggers.SCHEMA.error("Failed to unmarshall schema def. factory [" + schemaFactoryFile.getAbsolutePath() + "]",
          ex);
      // Every binding or I/O failure is logged and reported as XML_ERROR carrying the file's
      // absolute path.
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.XML_ERROR, ex.getMessage(),
          schemaFactoryFile.getAbsolutePath());
    }
  }

  @Override
  public void writeSchemaDefFactoryFileContent(String savedBy, File file, InputStream in, String operation)
      throws IOException {
    // The revision action records who saved the file and the operation name, and is stored
    // alongside the new revision.
    CdVFileRevAction action = new CdVFileRevActionOperation(savedBy, operation);
    vfs.saveOrUpdateWithRevision(fileVersionManager, file, in, action);
  }

  @Override
  public boolean deleteSchemaDefFactoryFile(File file) {
    return file.delete();
  }

  @Override
  public boolean deleteOfflineSnapshot(File offlineSnapshot) {
    // Only the name of the argument is used, so any parent path in it is ignored.
    File snapshot = new File(offlineDirectory, offlineSnapshot.getName());

    if (snapshot.exists()) {
      if (snapshot.isFile()) {
        // Zip snapshots are single files; directory snapshots are removed recursively.
        return snapshot.delete();
      }
      return CdVFileSystemUtils.deleteQuietly(snapshot);
    }
    // A missing snapshot counts as successfully deleted.
    return true;
  }

  @Override
  @Nullable
  public OlapSnapshotFile getOfflineSnapshot(String name) {
    OlapFileSystem fs = OlapFileSystem.createFileSystem(vfs, offlineDirectory);
    OlapFile file = fs.create(name);
    if (file.exists()) {
      // The factory may be null when no factory file name prefixes this snapshot name.
      File factory = retrieveSchemaFactoryFileForSnapshot(file.getName());
      return new OlapSnapshotFile(factory, file.__getUnderlyingAbsolutePath(), file.getName());
    }
    return null;
  }

  @Override
  public File getOfflineSnapshotForWrite(@Nullable String specifiedSnapshot, OlapSchema schema) {
    if (specifiedSnapshot != null) {
      // An explicit name is used as given under offlineDirectory; otherwise a new name is
      // generated from the schema.
      return new File(offlineDirectory, specifiedSnapshot);
    }
    return OlapBuilderOfflineHelper.createNameForWrite(offlineDirectory, schema);
  }

  @Override
  public List<String> getOfflineSnapshotNames(String schemaFactoryFileName) throws IOException {
    List<String> names = new ArrayList<>();

    if (schemaFactoryFileName == null) {
      return names;
    }

    List<File> snapshots = listOfflineSnapshots();

    // Snapshot names are the factory file name plus a dot and a suffix; for example,
    // "sales.icc-schema" matches "sales.icc-schema.x" but not "sales.icc-schema2".
    String prefix = new File(schemaFactoryFileName).getName() + ".";
    for (File snapshot : snapshots) {
      String snapshotName = snapshot.getName();
      if (snapshotName.startsWith(prefix)) {
        names.add(snapshotName);
      }
    }

    return names;
  }

  @Override
  public List<String> getAllOfflineSnapshotNames() throws IOException {
    List<String> names = new ArrayList<>();

    List<File> snapshots = listOfflineSnapshots();

    for (File snapshot : snapshots) {
      String snapshotName = snapshot.getName();
      names.add(snapshotName);
    }

    return names;
  }

  @Override
  public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() throws IOException {

    Map<File, List<OlapSnapshotFile>> names = new HashMap<>();

    List<File> snapshots = listOfflineSnapshots();
    if (snapshots.isEmpty()) {
      return names;
    }

    // One full scan builds a map from file name to factory, instead of scanning once per snapshot;
    // if two factories in different subdirectories share a name, the later one replaces the
    // earlier.
    Map<String, File> factoriesByNames = retrieveSchemaFactoryFilesForSnapshots();
    for (File snapshot : snapshots) {
      String snapshotSchemaFactoryName = OlapBuilderOfflineHelper.schemaFactoryName(snapshot);
      File factory = factoriesByNames.get(snapshotSchemaFactoryName);

      // A snapshot whose factory no longer exists is still grouped, under a file named after it in
      // cubesDirectory.
      File snapshotFactory = Objects.requireNonNullElseGet(factory,
                                                           () -> new File(cubesDirectory, snapshotSchemaFactoryName));

      addDirectoryName(names, snapshotFactory, snapshot);
    }
    return names;
  }

  private List<File> listOfflineSnapshots() throws IOException {
    List<File> snapshots = new ArrayList<>();
    vfs.forEachFile(offlineDirectory,
                    candidate -> true,
                    vPath -> {
                      File file = vPath.path.toFile();
                      // Snapshots are either non-directories ending in ".zip" (case-insensitive)
                      // or directories whose name does not end in ".zip"; anything else is
                      // ignored.
                      if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".zip")) {
                        snapshots.add(file);
                      } else if (file.isDirectory() && !file.getName().toLowerCase().endsWith(".zip")) {
                        snapshots.add(file);
                      }
                    }
    );
    return snapshots;
  }

  private Map<String, File> retrieveSchemaFactoryFilesForSnapshots() {
    Map<String, File> schemaFactoryFiles = new HashMap<>();
    foreachSchemaFactoryFile(null, file -> {
      schemaFactoryFiles.put(file.getName(), file);
      return true;
    });
    return schemaFactoryFiles;
  }

  @Override
  @Nullable
  public String getSchemaName(File schemaFactoryFile) {
    try {
      // A missing file returns null without a warning; only a parse failure is logged.
      if (!schemaFactoryFile.exists()) {
        return null;
      }
      OlapSchemaFactoryInfo info = OlapSchemaFactoryInfoParser.parse(schemaFactoryFile);
      return info.getName();
    } catch (OlapSchemaFactoryInfoError ignored) {
      LOGGER.warn("The schema def. file information could not be unmarshalled [" + schemaFactoryFile.getAbsolutePath() +
                  "]");
      return null;
    }
  }

  @Override
  @Nullable
  public OlapSchemaFactoryInfo getFactoryInfo(File schemaFactoryFile) {
    try {
      // Same handling as getSchemaName, but returns the whole parsed header.
      if (!schemaFactoryFile.exists()) {
        return null;
      }
      OlapSchemaFactoryInfo info = OlapSchemaFactoryInfoParser.parse(schemaFactoryFile);
      return info;
    } catch (OlapSchemaFactoryInfoError ignored) {
      LOGGER.warn("The schema def. file information could not be unmarshalled [" + schemaFactoryFile.getAbsolutePath() +
               "]");
      return null;
    }
  }

}
