/*
 * Answers one role's access questions on one schema from prebuilt collections. A data source,
 * dimension or perspective is authorized exactly when it is in its set, and a cube exactly when it
 * is a key of the cube map. Dimension and cube permission objects are built anew on each call
 * around the shared member filter and measure-group set. The three doIncrement variants follow an
 * incremental load, a partition load and a partition unload by building a new instance that keeps
 * the same collections and copies the filters for that change.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.authorizationx.flat.permissions.cube.OlapRoleFlatAuthorizedCube;
import rallemex.iccube.authorizationx.flat.permissions.cube.OlapRoleFlatCubeRegularPermissions;
import rallemex.iccube.authorizationx.flat.permissions.dimension.OlapRoleFlatDimensionRegularPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaRegularPermissions;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Permissions of one role on one schema built from a flat definition: only the data sources,
 * dimensions, cubes and perspectives held in its sets and map are authorized. The member and fact
 * filters are built by OlapRoleFlatSchemaRegularPermissionBuilder and shared with the incremental
 * copies.
 */
public class OlapRoleFlatSchemaRegularPermissions extends OlapRoleSchemaRegularPermissions {

  /**
   * Returned as is by isDrillthroughDenied; the increments carry it over unchanged.
   */
  private final boolean drillthroughDenied;
  /**
   * Membership tests below rely on the equals and hashCode of these schema objects.
   */
  private final Set<OlapBuilderBaseDataSource> authorizedReportingDataSources;
  private final Set<OlapDimension> authorizedDimensions;
  private final OlapRoleFlatSchemaMemberFilter memberFilter;
  /**
   * Keys are the authorized cubes; each value holds the access that cube was authorized with.
   */
  private final Map<OlapCube, OlapRoleFlatAuthorizedCube> authorizedCubes;
  /**
   * One set for the whole schema, handed to the permissions of every authorized cube.
   */
  private final Set<OlapMeasureGroup> authorizedMeasureGroups;
  private final Set<OlapPerspectiveCube> authorizedPerspectives;
  /**
   * Null when the role has no fact filter; the increments keep it null.
   */
  @Nullable
  private final OlapRoleFlatSchemaFactFilter factFilter;

  public OlapRoleFlatSchemaRegularPermissions(String roleName,
                                              OlapSchema schema,
                                              OlapRoleAccess access,
                                              boolean drillthroughDenied,
                                              Set<OlapBuilderBaseDataSource> authorizedReportingDataSources,
                                              Set<OlapDimension> authorizedDimensions,
                                              OlapRoleFlatSchemaMemberFilter memberFilter,
                                              Map<OlapCube, OlapRoleFlatAuthorizedCube> authorizedCubes,
                                              Set<OlapMeasureGroup> authorizedMeasureGroups,
                                              Set<OlapPerspectiveCube> authorizedPerspectives,
                                              @Nullable OlapRoleFlatSchemaFactFilter factFilter) {
    // schema and access, given to the super class, are read back as inherited fields by the
    // doIncrement methods.
    super(roleName, access, schema);
    // The collections are stored as given, not copied, so a change made to them through another
    // reference shows here.
    this.drillthroughDenied = drillthroughDenied;
    this.authorizedReportingDataSources = authorizedReportingDataSources;
    this.authorizedDimensions = authorizedDimensions;
    this.memberFilter = memberFilter;
    this.authorizedCubes = authorizedCubes;
    this.authorizedMeasureGroups = authorizedMeasureGroups;
    this.authorizedPerspectives = authorizedPerspectives;
    this.factFilter = factFilter;
  }

  @Override
  public boolean isDrillthroughDenied() {
    return drillthroughDenied;
  }

  /**
   * The copies share the authorization sets and map with this instance; the filters are copied by
   * their own copy methods.
   */
  @Override
  protected IOlapSchemaPermission doIncrement(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
    // Only the two filters are replaced; the role name comes from the caller rather than from this
    // instance.
    return new OlapRoleFlatSchemaRegularPermissions(roleName, schema, access, drillthroughDenied,
            authorizedReportingDataSources, authorizedDimensions, memberFilter.copyForIncrementalLoad(incrLoadInfo),
            authorizedCubes, authorizedMeasureGroups, authorizedPerspectives,
            factFilter != null ? factFilter.copyForIncrementalLoad(incrLoadInfo) : null);
  }

  @Override
  protected IOlapSchemaPermission doIncrement(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    // Same pattern for loaded partitions: the filters are copied with the partition info.
    return new OlapRoleFlatSchemaRegularPermissions(roleName, schema, access, drillthroughDenied,
            authorizedReportingDataSources, authorizedDimensions, memberFilter.copyForLoadPartitions(loadPartitionsInfo),
            authorizedCubes, authorizedMeasureGroups, authorizedPerspectives,
            factFilter != null ? factFilter.copyForLoadPartitions(loadPartitionsInfo) : null);
  }

  @Override
  protected IOlapSchemaPermission doIncrement(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    // And again for unloaded partitions.
    return new OlapRoleFlatSchemaRegularPermissions(roleName, schema, access, drillthroughDenied,
            authorizedReportingDataSources, authorizedDimensions, memberFilter.copyForUnloadPartitions(unloadPartitionsInfo),
            authorizedCubes, authorizedMeasureGroups, authorizedPerspectives,
            factFilter != null ? factFilter.copyForUnloadPartitions(unloadPartitionsInfo) : null);
  }

  @Override
  public boolean isDimensionAuthorized(OlapDimension dimension) {
    return authorizedDimensions.contains(dimension);
  }

  /**
   * Callers are expected to check isDimensionAuthorized first; an unauthorized dimension throws.
   */
  @Override
  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
    if (authorizedDimensions.contains(dimension)) {
      // A fresh permission object per call; it reads the shared member filter, not a copy.
      return new OlapRoleFlatDimensionRegularPermissions(dimension, memberFilter);
    }

    // An unauthorized dimension fails at once, with a message naming the dimension and the schema.
    throw new OlapRoleAuthorizationRuntimeException(
            "The dimension [" + ONames.name4Log(dimension) + "] in schema [" + schema.getName() + "] is not authorized"
    );
  }

  @Override
  public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource) {
    return authorizedReportingDataSources.contains(dataSource);
  }

  @Override
  public boolean isCubeAuthorized(OlapCube cube) {
    // Only the key set counts here; the access stored as the value is read in getCubePermissions.
    return authorizedCubes.containsKey(cube);
  }

  @Override
  public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspective) {
    return authorizedPerspectives.contains(perspective);
  }

  /**
   * The cube keeps the access it was authorized with; as with dimensions, an unauthorized cube
   * throws.
   */
  @Override
  public IOlapCubePermission getCubePermissions(OlapCube cube) {
    OlapRoleFlatAuthorizedCube authorizedCube = authorizedCubes.get(cube);
    if (authorizedCube != null) {
      // The cube's own access from its map entry is paired with the schema-wide measure-group set.
      return new OlapRoleFlatCubeRegularPermissions(cube, authorizedCube.getAccess(), authorizedMeasureGroups);
    }

    throw new OlapRoleAuthorizationRuntimeException(
            "The cube [" + ONames.name4Log(cube) + "] in schema [" + schema.getName() + "] is not authorized"
    );
  }

  @Override
  public OlapMemberFilter getMemberFilter() {
    return memberFilter;
  }

  /**
   * Null when the definition holds no dimensional tuples statement.
   */
  @Nullable
  @Override
  public OlapTupleFilter getMemberTupleFilter() {
    // Read from the member filter on each call, so an incremental copy answers with its own copied
    // filter's tuples.
    return memberFilter.getAuthorizedTuples();
  }

  @Nullable
  @Override
  public OlapRoleFactFilter getFactFilter() {
    // Null when the role has no fact filter.
    return factFilter;
  }
}
