/*
 * Holds one role's permissions on one schema: the authorized dimensions and cubes keyed by entity,
 * the authorized perspectives, and a single flag for reporting data sources. The member filter and
 * the fact filter are not built in the constructor; each is built on its first request under its
 * own lock and then cached. Incremental loads and partition loads or unloads produce a new
 * instance. That instance shares the same maps and set by reference and derives its filters from
 * this instance's cached ones through the matching copyFor method. The fact filter combines each
 * authorized cube's measure groups with the "apply to cells" allowed and denied iterators gathered
 * from regular hierarchy permissions.
 */
package rallemex.iccube.authorization.permissions.schema;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleSchemaMemberFilter;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleSchemaFactFilter;
import rallemex.iccube.authorization.permissions.hierarchy.OlapRoleHierarchicalHierarchyRegularPermissions;
import rallemex.iccube.authorization.permissions.measuregroup.OlapRoleHierarchicalMeasureGroupRegularPermissions;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubePermissions;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaRegularPermissions;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.entity.IOlapHierarchyFilter;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalSchemaRegularPermissions extends OlapRoleSchemaRegularPermissions {

  /**
   * Returned as is by isReportingDataSourceAuthorized, so a role either sees every reporting data
   * source or none.
   */
  private final boolean authorizedReportingDatasources;

  /**
   * Besides the dimensions passed in, the public constructor also registers each authorized cube's
   * measures dimension here, so that dimension also counts as authorized.
   */
  private final Map<OlapDimension, OlapRoleDimensionPermissions> authorizedDimensions;

  private final Map<OlapCube, OlapRoleCubePermissions> authorizedCubes;

  /**
   * Only membership is checked, through isPerspectiveAuthorized.
   */
  private final Set<OlapPerspectiveCube> authorizedPerspectives;

  /**
   * Each filter has its own lock, so building the member filter never blocks a caller that only
   * needs the fact filter, and the reverse.
   */
  private final Object memberFilterLOCK = new Object();
  private final Object factFilterLOCK = new Object();

  /**
   * Null means "not built yet". It is filled lazily by getMemberFilter, or copied from the
   * previous instance by the private constructors.
   */
  @Nullable
  private OlapRoleSchemaMemberFilter memberFilter;
  @Nullable
  private OlapRoleSchemaFactFilter factFilter;

  /**
   * Turns the definition lists into lookup maps. On a duplicate key the later put wins, so a
   * cube's measures permissions overwrite an entry for the same dimension that came from the
   * dimension list.
   */
  public OlapRoleHierarchicalSchemaRegularPermissions(String roleName, OlapRoleAccess defaultAccess,
                                                      boolean authorizedReportingDatasources,
                                                      List<OlapRoleDimensionPermissions> authorizedDimensions,
                                                      List<OlapRoleCubePermissions> authorizedCubes,
                                                      List<OlapPerspectiveCube> authorizedPerspectives,
                                                      OlapSchema schema) {
    super(roleName, defaultAccess, schema);
    this.authorizedReportingDatasources = authorizedReportingDatasources;

    this.authorizedDimensions = new HashMap<>();
    this.authorizedCubes = new HashMap<>();
    this.authorizedPerspectives = new HashSet<>();

    // Keyed by getDimension(), so two permissions on the same dimension leave only the last one.
    for (OlapRoleDimensionPermissions authorizedDimension : authorizedDimensions) {
      this.authorizedDimensions.put(authorizedDimension.getDimension(), authorizedDimension);
    }

    for (OlapRoleCubePermissions authorizedCube : authorizedCubes) {

      // The measures dimension is registered while the cubes are read, so isDimensionAuthorized
      // and getDimensionPermissions also answer for it.
      OlapRoleDimensionPermissions measures = authorizedCube.getMeasuresPermissions();
      this.authorizedDimensions.put(measures.getDimension(), measures);

      this.authorizedCubes.put(authorizedCube.getCube(), authorizedCube);
    }

    this.authorizedPerspectives.addAll(authorizedPerspectives);

    // Both filters start empty and are built on first use, once all the maps are complete.
    this.memberFilter = null;
    this.factFilter = null;
  }

  /**
   * Builds the successor instance for an incremental load. The maps and set are taken by
   * reference, not copied, so old and new instances see the same authorized entities.
   */
  private OlapRoleHierarchicalSchemaRegularPermissions(String roleName,
                                                       OlapRoleAccess defaultAccess,
                                                       boolean authorizedReportingDatasources,
                                                       Map<OlapDimension, OlapRoleDimensionPermissions> authorizedDimensions,
                                                       Map<OlapCube, OlapRoleCubePermissions> authorizedCubes,
                                                       Set<OlapPerspectiveCube> authorizedPerspectives,
                                                       @Nullable OlapRoleSchemaMemberFilter dimensionFilter,
                                                       @Nullable OlapRoleSchemaFactFilter factFilter,
                                                       OlapSchema schema,
                                                       OlapSchemaIncrLoadInfo incrLoadInfo) {
    super(roleName, defaultAccess, schema);

    // An incremental load that brings new members is rejected before any field is set, because
    // this path only copies the existing filters and never rebuilds them.
    if (incrLoadInfo.hasNewMembers()) {
      throw new RuntimeException("internal error: incr. load permissions inconsistent usage (members update)");
    }

    this.authorizedReportingDatasources = authorizedReportingDatasources;
    this.authorizedDimensions = authorizedDimensions;
    this.authorizedCubes = authorizedCubes;
    this.authorizedPerspectives = authorizedPerspectives;

    // A filter is carried over only if it was already built. Otherwise it stays null and is built
    // lazily on the new instance from the shared maps.
    if (dimensionFilter != null) {
      this.memberFilter = dimensionFilter.copyForIncrementalLoad(incrLoadInfo);
    }
    else {
      this.memberFilter = null;
    }

    if (factFilter != null) {
      this.factFilter = factFilter.copyForIncrementalLoad(incrLoadInfo);
    }
    else {
      this.factFilter = null;
    }
  }

  /**
   * Successor instance after partitions are loaded. Unlike the incremental-load variant, it does
   * not check the load info before copying the filters.
   */
  private OlapRoleHierarchicalSchemaRegularPermissions(String roleName,
                                                       OlapRoleAccess defaultAccess,
                                                       boolean authorizedReportingDatasources,
                                                       Map<OlapDimension, OlapRoleDimensionPermissions> authorizedDimensions,
                                                       Map<OlapCube, OlapRoleCubePermissions> authorizedCubes,
                                                       Set<OlapPerspectiveCube> authorizedPerspectives,
                                                       @Nullable OlapRoleSchemaMemberFilter dimensionFilter,
                                                       @Nullable OlapRoleSchemaFactFilter factFilter,
                                                       OlapSchema schema,
                                                       OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    super(roleName, defaultAccess, schema);

    this.authorizedReportingDatasources = authorizedReportingDatasources;
    this.authorizedDimensions = authorizedDimensions;
    this.authorizedCubes = authorizedCubes;
    this.authorizedPerspectives = authorizedPerspectives;

    if (dimensionFilter != null) {
      this.memberFilter = dimensionFilter.copyForLoadPartitions(loadPartitionsInfo);
    }
    else {
      this.memberFilter = null;
    }

    if (factFilter != null) {
      this.factFilter = factFilter.copyForLoadPartitions(loadPartitionsInfo);
    }
    else {
      this.factFilter = null;
    }
  }

  /**
   * Successor instance after partitions are unloaded. It follows the same sharing and copying
   * rules as the partition-load variant.
   */
  private OlapRoleHierarchicalSchemaRegularPermissions(String roleName,
                                                       OlapRoleAccess defaultAccess,
                                                       boolean authorizedReportingDatasources,
                                                       Map<OlapDimension, OlapRoleDimensionPermissions> authorizedDimensions,
                                                       Map<OlapCube, OlapRoleCubePermissions> authorizedCubes,
                                                       Set<OlapPerspectiveCube> authorizedPerspectives,
                                                       @Nullable OlapRoleSchemaMemberFilter dimensionFilter,
                                                       @Nullable OlapRoleSchemaFactFilter factFilter,
                                                       OlapSchema schema,
                                                       OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    super(roleName, defaultAccess, schema);

    this.authorizedReportingDatasources = authorizedReportingDatasources;
    this.authorizedDimensions = authorizedDimensions;
    this.authorizedCubes = authorizedCubes;
    this.authorizedPerspectives = authorizedPerspectives;

    if (dimensionFilter != null) {
      this.memberFilter = dimensionFilter.copyForUnloadPartitions(unloadPartitionsInfo);
    }
    else {
      this.memberFilter = null;
    }

    if (factFilter != null) {
      this.factFilter = factFilter.copyForUnloadPartitions(unloadPartitionsInfo);
    }
    else {
      this.factFilter = null;
    }
  }

  /**
   * Each filter is read under its own lock so that a filter being built at the same moment is seen
   * either complete or not at all. The two reads are separate, so they are not one atomic
   * snapshot.
   */
  @Override
  protected IOlapSchemaPermission doIncrement(String roleName, OlapSchemaIncrLoadInfo incrLoadInfo) {
    OlapRoleSchemaMemberFilter existingDimensionFilter;
    synchronized (memberFilterLOCK) {
      existingDimensionFilter = memberFilter;
    }
    OlapRoleSchemaFactFilter existingFactFilter;
    synchronized (factFilterLOCK) {
      existingFactFilter = factFilter;
    }
    return new OlapRoleHierarchicalSchemaRegularPermissions(roleName, access, authorizedReportingDatasources,
            authorizedDimensions, authorizedCubes, authorizedPerspectives, existingDimensionFilter,
            existingFactFilter, schema, incrLoadInfo);
  }

  /**
   * Same snapshot-then-construct pattern, dispatching to the partition-load constructor.
   */
  @Override
  protected IOlapSchemaPermission doIncrement(String roleName, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    OlapRoleSchemaMemberFilter existingDimensionFilter;
    synchronized (memberFilterLOCK) {
      existingDimensionFilter = memberFilter;
    }
    OlapRoleSchemaFactFilter existingFactFilter;
    synchronized (factFilterLOCK) {
      existingFactFilter = factFilter;
    }
    return new OlapRoleHierarchicalSchemaRegularPermissions(roleName, access, authorizedReportingDatasources,
            authorizedDimensions, authorizedCubes, authorizedPerspectives, existingDimensionFilter,
            existingFactFilter, schema, loadPartitionsInfo);
  }

  /**
   * Same snapshot-then-construct pattern, dispatching to the partition-unload constructor.
   */
  @Override
  protected IOlapSchemaPermission doIncrement(String roleName, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    OlapRoleSchemaMemberFilter existingDimensionFilter;
    synchronized (memberFilterLOCK) {
      existingDimensionFilter = memberFilter;
    }
    OlapRoleSchemaFactFilter existingFactFilter;
    synchronized (factFilterLOCK) {
      existingFactFilter = factFilter;
    }
    return new OlapRoleHierarchicalSchemaRegularPermissions(roleName, access, authorizedReportingDatasources,
            authorizedDimensions, authorizedCubes, authorizedPerspectives, existingDimensionFilter,
            existingFactFilter, schema, unloadPartitionsInfo);
  }

  @Override
  public boolean isDimensionAuthorized(OlapDimension dimension) {
    // Authorization is decided only by whether the dimension is present as a key, including the
    // measures dimensions added from cubes.
    return authorizedDimensions.containsKey(dimension);
  }

  @Override
  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {

    // An unauthorized dimension throws instead of returning null, so callers should check
    // isDimensionAuthorized first.
    IOlapDimensionPermission permissions = authorizedDimensions.get(dimension);
    if (permissions != null) {
      return permissions;
    }

    throw new OlapRoleAuthorizationRuntimeException(
            "The dimension [" + ONames.name4Log(dimension) + "] in schema [" + schema.getName() + "] is not authorized"
    );
  }

  @Override
  public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource dataSource /*unused*/) {
    // The data source argument is ignored; the answer depends only on the role's schema-level
    // flag.
    return authorizedReportingDatasources;
  }

  @Override
  public boolean isCubeAuthorized(OlapCube cube) {
    // Only cubes listed at construction are authorized; nothing in this class falls back to the
    // default access for cubes.
    return authorizedCubes.containsKey(cube);
  }

  @Override
  public boolean isPerspectiveAuthorized(OlapPerspectiveCube perspective) {
    return authorizedPerspectives.contains(perspective);
  }

  @Override
  public IOlapCubePermission getCubePermissions(OlapCube cube) {

    // Like getDimensionPermissions, a missing cube raises OlapRoleAuthorizationRuntimeException
    // rather than returning null.
    OlapRoleCubePermissions permissions = authorizedCubes.get(cube);
    if (permissions != null) {
      return permissions;
    }

    throw new OlapRoleAuthorizationRuntimeException(
            "The cube [" + ONames.name4Log(cube) + "] in schema [" + schema.getName() + "] is not authorized"
    );
  }

  @Override
  @Nullable
  public OlapMemberFilter getMemberFilter() {
    // The lock is held while the filter is built, so concurrent first calls build it once and
    // every caller gets the same cached instance.
    synchronized (memberFilterLOCK) {
      if (memberFilter != null) {
        return memberFilter;
      }

      memberFilter = setupMemberFilter();

      return memberFilter;
    }
  }

  /**
   * Flattens the hierarchy filters of every hierarchy in every authorized dimension into one list.
   * The order follows HashMap iteration, so callers should not depend on it.
   */
  private OlapRoleSchemaMemberFilter setupMemberFilter() {
    List<IOlapHierarchyFilter> hierarchyFilters = new ArrayList<>();

    // $1 - for each authorized dimension, create the member filter for the authorized hierarchies
    for (OlapRoleDimensionPermissions dimensions : authorizedDimensions.values()) {

      // $1.1 - for each authorized hierarchy, gather the filter
      for (OlapRoleHierarchyPermissions hierarchies : dimensions.getHierarchyPermissions()) {

        IOlapHierarchyFilter filter = hierarchies.getHierarchyFilter();
        hierarchyFilters.add(filter);
      }
    }

    return new OlapRoleSchemaMemberFilter(hierarchyFilters);
  }

  @Override
  public OlapRoleFactFilter getFactFilter() {
    // Lazy build with the same locking rule as getMemberFilter, but guarded by its own lock.
    synchronized (factFilterLOCK) {
      if (factFilter != null) {
        return factFilter;
      }

      factFilter = setupFactFilter();

      return factFilter;
    }
  }

  /**
   * Produces one MeasureGroupInfo per authorized measure group of each authorized cube. Infos are
   * collected in a set, so equal infos collapse into one.
   */
  private OlapRoleSchemaFactFilter setupFactFilter() {
    Set<OlapRoleSchemaFactFilter.MeasureGroupInfo> infos = new HashSet<>();

    // $1 - cubes
    for (OlapRoleCubePermissions cubePermissions : authorizedCubes.values()) {

      // $1.1 - measure groups
      for (OlapRoleMeasureGroupPermissions measureGroupPermissions : cubePermissions.getAuthorizedMeasureGroups()) {
        infos.add(setupMeasureGroupInfo(measureGroupPermissions));
      }
    }

    // $2 - create and return the fact filter
    return new OlapRoleSchemaFactFilter(schema, roleName, infos);
  }

  /**
   * The schema-wide allowed and denied lists are rebuilt on each call, one call per measure group.
   * Because addTo stores fresh iterator instances, no two measure groups share an iterator.
   */
  private OlapRoleSchemaFactFilter.MeasureGroupInfo setupMeasureGroupInfo(OlapRoleMeasureGroupPermissions measureGroupPermissions) {

    // $1 - obtain allowed and denied "apply to cell" instances
    List<OlapIterator<? extends OlapTuple>> allowed = setupApplyToCells_allowed();
    List<OlapIterator<? extends OlapTuple>> denied = setupApplyToCells_denied();

    // $2 - special case: the measure group is fully authorized and there are no allowed nor denied cells
    if (measureGroupPermissions.isFullyAuthorized() && allowed == null && denied == null) {
      return OlapRoleSchemaFactFilter.MeasureGroupInfo.fullyAuthorized(
              measureGroupPermissions.getMeasureGroup()
      );
    }

    // $3 - add "apply to cell" allowed and denied -- if any
    if (measureGroupPermissions instanceof OlapRoleHierarchicalMeasureGroupRegularPermissions) {

      // Only regular measure group permissions carry cell lists of their own; these are added
      // after the schema-wide cells.
      OlapRoleHierarchicalMeasureGroupRegularPermissions regularPermissions =
              (OlapRoleHierarchicalMeasureGroupRegularPermissions) measureGroupPermissions;

      allowed = addTo(allowed, regularPermissions.getAllowedCells());
      denied = addTo(denied, regularPermissions.getDeniedCells());
    }

    // $4 - check that there is something to do (we don't build info instances that are "no-op")
    if (allowed == null && denied == null) {
      // Reached when the measure group is not fully authorized and neither the hierarchies nor the
      // measure group supplied any allowed or denied cells.
      throw new CdShouldNotBeHereProgrammingException();
    }

    // $5 - create and return the "MeasureGroupInfo"
    return new OlapRoleSchemaFactFilter.MeasureGroupInfo(
            measureGroupPermissions.getMeasureGroup(),
            allowed,
            denied
    );
  }

  @Nullable
  private List<OlapIterator<? extends OlapTuple>> setupApplyToCells_allowed() {
    // Starts as null rather than an empty list; null signals "no allowed cells" to
    // setupMeasureGroupInfo.
    List<OlapIterator<? extends OlapTuple>> allAllowedCells = null;

    // $1 - for each authorized dimension, gather "apply to cells" allowed
    for (OlapRoleDimensionPermissions dimensionPermissions : authorizedDimensions.values()) {

      // $1.1 - for each hierarchy, gather "apply to cells" allowed
      for (OlapRoleHierarchyPermissions hierarchyPermissions : dimensionPermissions.getHierarchyPermissions()) {

        // $1.1.1 - check if we have regular permissions (instead of either "all" or "None")
        if (hierarchyPermissions instanceof OlapRoleHierarchicalHierarchyRegularPermissions) {
          OlapRoleHierarchicalHierarchyRegularPermissions regularPermissions =
                  (OlapRoleHierarchicalHierarchyRegularPermissions) hierarchyPermissions;

          // $1.1.2 - if the regular permissions is "apply to cells", add to list
          if (regularPermissions.isApplyToCells()) {
            // Only regular hierarchy permissions marked "apply to cells" contribute. If every such
            // getAllowedCells returns null, the result stays null.
            allAllowedCells = addTo(allAllowedCells, regularPermissions.getAllowedCells());
          }
        }
      }
    }

    return allAllowedCells;
  }

  @Nullable
  private List<OlapIterator<? extends OlapTuple>> setupApplyToCells_denied() {
    // Mirrors the allowed collection but reads getDeniedCells; null again means "nothing denied".
    List<OlapIterator<? extends OlapTuple>> allDeniedCells = null;

    // $1 - for each authorized dimension, gather "apply to cells" denied
    for (OlapRoleDimensionPermissions dimensionPermissions : authorizedDimensions.values()) {

      // $1.1 - for each hierarchy, gather "apply to cells" denied
      for (OlapRoleHierarchyPermissions hierarchyPermissions : dimensionPermissions.getHierarchyPermissions()) {

        // $1.1.1 - check if we have regular permissions (instead of either "all" or "None")
        if (hierarchyPermissions instanceof OlapRoleHierarchicalHierarchyRegularPermissions) {
          OlapRoleHierarchicalHierarchyRegularPermissions regularPermissions =
                  (OlapRoleHierarchicalHierarchyRegularPermissions) hierarchyPermissions;

          // $1.1.2 - if the regular permissions is "apply to cells", add to list
          if (regularPermissions.isApplyToCells()) {
            allDeniedCells = addTo(allDeniedCells, regularPermissions.getDeniedCells());
          }
        }
      }
    }

    return allDeniedCells;
  }

  /**
   * Appends a fresh copy of cells to the list and creates the list on first use. For example, with
   * to null and cells non-null, it returns a new one-element list; with cells null, it returns to
   * unchanged, possibly still null.
   */
  @Nullable
  private List<OlapIterator<? extends OlapTuple>> addTo(@Nullable List<OlapIterator<? extends OlapTuple>> to,
                                                        @Nullable OlapIterator<? extends OlapTuple> cells) {
    if (cells == null) {
      return to;
    }

    if (to == null) {
      to = new ArrayList<>();
    }

    // A fresh instance of the cells iterator is added rather than the shared one.
    OlapIterator<? extends OlapTuple> clone = cells.newInstance();

    to.add(clone);

    return to;
  }

}
