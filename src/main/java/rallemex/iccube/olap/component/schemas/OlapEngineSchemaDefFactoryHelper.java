package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Definition of an helper for fetching/deleting/updating schema def. file in the factory.
 */
public abstract class OlapEngineSchemaDefFactoryHelper {

  /**
   * Shared builder logger used by the implementations.
   */
  public static final Logger LOGGER = OlapLoggers.BUILDER;

  /**
   * The limit bounds how many schema names are collected.
   */
  public abstract OlapCaseInsensitiveNames getAllSchemaNames(int limit);

  public abstract OlapCaseInsensitiveNames getAllDimensionNames(String schemaName);

  public abstract OlapCaseInsensitiveNames getAllHierarchyNames(String schemaName, String dimensionName);

  public abstract OlapCaseInsensitiveNames getAllCubeNames(String schemaName);

  public abstract List<IOlapBuilderCubeDef> getAllCubes(String schemaName);

  public abstract OlapCaseInsensitiveNames getAllCubePerspectiveNames(String cubeName);

  /**
   * Returns null when the perspective is not found for the cube.
   */
  @Nullable
  public abstract String getPerspectiveCubeId(String cubeName, String perspectiveName);

  public abstract OlapCaseInsensitiveNames getAllMeasureGroupNames(String schemaName, String cubeName);

  /**
   * Returns the schema name of a schema definition factory file.
   *
   * @param schemaFactoryFile a schema def. factory file name
   * @return the schema name or null if not found
   */
  @Nullable
  public abstract String getSchemaName(File schemaFactoryFile);

  /**
   * Returns the schema definition factory information of a schema definition factory file.
   *
   * @param schemaFactoryFile a schema def. factory file name
   * @return the schema information or null if not found
   */
  @Nullable
  public abstract OlapSchemaFactoryInfo getFactoryInfo(File schemaFactoryFile);

  /**
   * Gets the factory file of a schema name.
   *
   * @param schema a schema name
   * @return the file or null if not found
   */
  @Nullable
  public abstract File getFactoryFile(String schema);

  /**
   * Iterates through all the factory files.
   *
   * @param filter an optional filter on the factory files
   * @param action the action to execute while iterating
   */
  public abstract void foreachSchemaFactoryFile(@Nullable FileFilter filter, IOlapSchemaFactoryFileAction action);

  /**
   * Iterates through the information of all the factory files.
   *
   * @param action the action to execute while iterating
   */
  public abstract void foreachSchemaFactoryInfo(IOlapSchemaFactoryInfoAction action);

  /**
   * Returns from the parameter another list containing only those schema names which are not present in the
   * repository.
   *
   * @param schemas a list of schema names
   * @return a list of schema names that do not exists;
   */
  public abstract List<String> getNonExistingSchemaFactories(List<String> schemas);

  /**
   * Retrieves a list of all factories available on the system.
   *
   * @param maxCount the maximum number of element to return
   * @return a list of all factories found
   */
  public abstract List<File> retrieveRelativeSchemaFactoryFiles(int maxCount);

  /**
   * Unmarshall an XML factory file.
   */
  public abstract IOlapBuilderSchemaDefFactory unmarshallXmlFactory(File schemaFactoryFile)
      throws OlapBuilderErrorException;

  /**
   * Write the content of a file.
   */
  public abstract void writeSchemaDefFactoryFileContent(String savedBy, File file, InputStream in, String operation)
      throws IOException;

  /**
   * Deletes the schema factory file.
   */
  public abstract boolean deleteSchemaDefFactoryFile(File file);

  /**
   * Matches snapshots whose name starts with the factory file name plus a dot; null yields an
   * empty list in the file-system helper.
   */
  public abstract List<String> getOfflineSnapshotNames(String schemaFactoryFileName) throws IOException;

  public abstract List<String> getAllOfflineSnapshotNames() throws IOException;

  /**
   * Maps each factory file to its snapshots, including snapshots whose factory file no longer
   * exists.
   */
  public abstract Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() throws IOException;

  @Nullable
  public abstract OlapSnapshotFile getOfflineSnapshot(String name);

  /**
   * Returns the target location; the snapshot is not created here.
   */
  public abstract File getOfflineSnapshotForWrite(@Nullable String specifiedSnapshot, OlapSchema schema);

  /**
   * Returns true when the snapshot is gone afterwards, including when it never existed.
   */
  public abstract boolean deleteOfflineSnapshot(File offlineSnapshot);

}
