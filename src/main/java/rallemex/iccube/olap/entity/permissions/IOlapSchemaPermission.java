/*
 * Declares the permission object for one schema, the root from which cube and dimension
 * permissions are obtained. It reports identity, creation and error state, access mode and
 * authorization of sets, data sources, cubes and perspectives. Callers go from here to cube
 * permissions, to dimension permissions for a cube, and on to dimension and hierarchy permissions.
 * It also supplies the default members for a cube or measure group and a fact filter that may be
 * absent.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.contextual.OlapContextualError;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupSurrogate;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapSchemaPermission extends IOlapPermission {

  public String getUuid();

  public OlapSchema getSchema();

  public boolean isCreated();

  public boolean isIncremental();

  /**
   * Each overload takes a token and returns a schema permission; they differ only in which load,
   * partition-load or partition-unload information accompanies it.
   */
  IOlapSchemaPermission increment(String incrementToken);

  IOlapSchemaPermission increment(String incrementToken, OlapSchemaIncrLoadInfo incrementalLoadInfo);

  IOlapSchemaPermission increment(String incrementToken, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

  IOlapSchemaPermission increment(String incrementToken, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

  public boolean isError();

  public List<? extends OlapContextualError> getErrors();

  public boolean isReadOnly();

  public boolean isDrillthroughDenied();

  public boolean isSetAuthorized(String name);

  public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource);

  public boolean isCubeAuthorized(OlapCube cube);

  public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspectiveCube);

  public IOlapCubePermission getCubePermissions(OlapCube cube);

  /**
   * The cube parameter is nullable, so implementations must handle a call made without a cube.
   */
  public IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube);

  public @Nullable OlapRoleFactFilter getFactFilter();

  public OlapRoleDefaultCalcMembers getDefaultAsCalcMembers(OlapCube cube);

  /**
   * A null measure group asks for defaults covering the whole cube.
   */
  public OlapRoleDefaultMembers getDefaults(OlapCube cube, @Nullable OlapFactMeasureGroupSurrogate measureGroup);

  public IOlapSchemaPermission security();

  public S_FactPermsDef createClusterPerms();
}
