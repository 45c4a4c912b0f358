/*
 * Serves exactly one schema definition factory that is already in memory, in place of a directory
 * of files. The constructor requires the factory to know its XML file, and every method that
 * receives a file checks it against that file, so callers cannot mix in other files. Read methods
 * build their answers from the factory's own getters; writing, deleting, listing and snapshot
 * operations are not supported here and throw.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code OlapEngineInMemorySchemaDefFactoryHelper} class is the implementation of {@link
 * OlapEngineSchemaDefFactoryHelper} that serves a single in-memory schema definition factory. This helper is only
 * used when an actual {@link IOlapBuilderSchemaDefFactory} is provided to build the schema def.
 */
public class OlapEngineInMemorySchemaDefFactoryHelper extends OlapEngineAbstractSchemaDefFactoryHelper {

  private final IOlapBuilderSchemaDefFactory factory;

  /**
   * Checked at construction, so the later null checks only matter if the factory's file changes
   * afterwards.
   */
  public OlapEngineInMemorySchemaDefFactoryHelper(IOlapBuilderSchemaDefFactory factory) {
    this.factory = factory;
    if (factory.getXmlFile() == null) {
      throw new RuntimeException("internal error : missing schema definition file");
    }
  }

  @Override
  public String getSchemaName(File schemaFactoryFile) {
    // The argument is ignored; the single factory's name is always returned.
    return factory.getSchemaName();
  }

  @Override
  @Nullable
  public OlapSchemaFactoryInfo getFactoryInfo(File schemaFactoryFile) {
    // Throws unless the given file is the factory's own XML file, then builds the information from
    // the factory instead of parsing.
    File file = ensureFactoryFileConsistency(schemaFactoryFile);
    OlapSchemaFactoryInfo info = new OlapSchemaFactoryInfo(
        file,
        -1,
        factory.getSchemaName(),
        factory.getSchemaGroup(),
        factory.getSchemaDescription(),
        factory.isLoadOnStartup()
    );
    return info;
  }

  @Override
  @Nullable
  public File getFactoryFile(String schema) {
    // Asking for any other schema name is treated as an error rather than returning null.
    if (!schema.equals(factory.getSchemaName())) {
      throw new RuntimeException(
          "internal error : inconsistent schema name [" + schema + "] [" + factory.getSchemaName() + "]");
    }
    File file = factory.getXmlFile();
    if (file == null) {
      throw new RuntimeException("internal error : missing schema definition file");
    }
    return file;
  }

  @Override
  public void foreachSchemaFactoryFile(@Nullable FileFilter filter, IOlapSchemaFactoryFileAction action) {
    // The filter and the action's return value are ignored; the action always runs exactly once,
    // on the single file.
    File file = factory.getXmlFile();
    if (file == null) {
      throw new RuntimeException("internal error : missing schema definition file");
    }
    action.onSchemaFactoryFile(file);
  }

  @Override
  public void foreachSchemaFactoryInfo(IOlapSchemaFactoryInfoAction action) {
    File file = factory.getXmlFile();
    if (file == null) {
      throw new RuntimeException("internal error : missing schema definition file");
    }
    // Built the same way as in getFactoryInfo, but without checking a caller-supplied file.
    OlapSchemaFactoryInfo info = new OlapSchemaFactoryInfo(
        file,
        -1,
        factory.getSchemaName(),
        factory.getSchemaGroup(),
        factory.getSchemaDescription(),
        factory.isLoadOnStartup()
    );
    action.onSchemaFactoryInfo(info);
  }

  @Override
  public List<String> getNonExistingSchemaFactories(List<String> schemas) {
    List<String> nonExistings = new ArrayList<>();
    for (String schema : schemas) {
      // Every name other than the factory's schema name is reported as missing (case-sensitive);
      // repeated names are kept.
      if (!factory.getSchemaName().equals(schema)) {
        nonExistings.add(schema);
      }
    }
    return nonExistings;
  }

  @Override
  public List<File> retrieveRelativeSchemaFactoryFiles(int maxCount) {
    throw new RuntimeException("internal error : retrieveRelativeSchemaFactoryFiles inconsistent usage ");
  }

  @Override
  public IOlapBuilderSchemaDefFactory unmarshallXmlFactory(File schemaFactoryFile) throws OlapBuilderErrorException {
    // Checks the file and then returns the in-memory factory without reading anything from disk.
    ensureFactoryFileConsistency(schemaFactoryFile);
    return factory;
  }

  @Override
  public void writeSchemaDefFactoryFileContent(String savedBy, File file, InputStream in, String operation)
      throws IOException {
    throw new RuntimeException("internal error : writeSchemaDefFactoryFileContent inconsistent usage ");
  }

  @Override
  public boolean deleteSchemaDefFactoryFile(File file) {
    throw new RuntimeException("internal error : deleteSchemaDefFactoryFile inconsistent usage ");
  }

  @Override
  public File getOfflineSnapshotForWrite(@Nullable String specifiedSnapshot, OlapSchema schema) {
    throw new RuntimeException("internal error : getOfflineSnapshotForWrite inconsistent usage ");
  }

  @Override
  public boolean deleteOfflineSnapshot(File file) {
    throw new RuntimeException("internal error : deleteOfflineSnapshot inconsistent usage ");
  }

  @Override
  public List<String> getOfflineSnapshotNames(String schemaFactoryFileName) {
    throw new RuntimeException("internal error : getOfflineSnapshotNames inconsistent usage ");
  }

  @Override
  public List<String> getAllOfflineSnapshotNames() {
    throw new RuntimeException("internal error : getAllOfflineSnapshotNames inconsistent usage ");
  }

  @Override
  public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() {
    throw new RuntimeException("internal error : getAllOfflineSnapshots inconsistent usage ");
  }

  @Override
  @Nullable
  public OlapSnapshotFile getOfflineSnapshot(String name) {
    throw new RuntimeException("internal error : getOfflineSnapshot inconsistent usage ");
  }

  /**
   * Shared guard that throws on a missing file or on any file other than the factory's own,
   * compared with File.equals.
   */
  private File ensureFactoryFileConsistency(File schemaFactoryFile) {
    File file = factory.getXmlFile();
    if (file != null) {
      if (!file.equals(schemaFactoryFile)) {
        throw new RuntimeException(
            "internal error : schema definition file inconsistency [" + file.getAbsolutePath() + "] [" +
            schemaFactoryFile.getAbsolutePath() + "]");
      }
    } else {
      throw new RuntimeException("internal error : missing schema definition file");
    }
    return file;
  }

}
