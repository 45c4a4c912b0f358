/*
 * Abstract base for an OLAP cube tied to a schema. It holds the cube's name, description,
 * full-control permissions and an ordered list of dimensions. The list is seeded in the
 * constructor from the schema's dimensions, and the [Measures] dimension is also remembered on its
 * own. Subclasses supply the fact managers, the calculated-member manager and the underlying or
 * regular cube, and many methods here take a separate path when getNullableCubeFactManager returns
 * null. Permission-filtered views of the dimension list feed MDX identifier lookup, which tries
 * request hierarchies, then session hierarchies, then the cube's own hierarchies.
 */
package rallemex.iccube.olap.cube;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubeFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubePermissions;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionMeta;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaReference;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCube implements OlapNameIdentifiable
   {
   /**
    * Indirection to the schema: getSchema and getCaption read through it, and resetForSchema
    * re-points it without rebuilding the cube.
    */
   private final OlapSchemaReference schemaReference;
   private final String              name;
   @Nullable
   private final String              description;

   /**
    * Built once in the constructor from this cube and handed out unchanged by
    * getFullControlPermissions.
    */
   private final OlapRoleCubeFullControlPermissions fullControlPermissions;

   /**
    * Order matters: getDimensionOrdinal returns an index into this list, and
    * lookupHierarchyByPosition counts hierarchies in this order. getDimensions returns this same
    * list object, so callers that add to it change the cube.
    */
   private List<OlapDimension>   dimensions = new ArrayList<>(); // including [Measures] dimension
   /**
    * Set by addDimension whenever an OlapMeasuresDimension is added, so the last one added wins.
    * It stays null if none is added, and then getMeasuresDimension and resetForSchema throw.
    */
   private OlapMeasuresDimension measuresDimension;

   protected OlapCube( OlapSchema schema, String name,
                       @Nullable String description ) {
      this( new OlapSchemaReference( schema ), name, description );
      }

   protected OlapCube( OlapSchemaReference schemaReference, String name,
                       @Nullable String description ) {
      this.schemaReference = schemaReference;
      this.name = name;
      this.description = description;

      // The fields are assigned first, and then a null or whitespace-only name, such as "  ", is
      // rejected with CdRuntimeException.
      if ( this.name == null || name.trim().isEmpty() )
         throw new CdRuntimeException( "Missing cube name!" );

      this.fullControlPermissions = new OlapRoleCubeFullControlPermissions( this );

      // Dimensions come from the schema through addDimension, so the list starts in the schema's
      // order and the [Measures] field gets set if the schema has one.
      final OlapSchema schema = schemaReference.getSchema();
      for ( final OlapDimension dimension : schema.getDimensions() )
         addDimension( dimension );
      }

   /**
    * Note: this is important to identify perspectives wrt "regular" cubes.
    *
    * @return false by default (all cubes except perspective ones)
    */
   public boolean isPerspective() {
      return false;
      }

   /**
    * Tries up to three scopes and keeps the first non-null result: the request hierarchies when
    * non-empty, then the session hierarchies when non-empty, then the cube hierarchies alone (null
    * extra hierarchies). Nothing found gives OlapNullEntity.INSTANCE rather than null. Unlike the
    * instance overload, this does not check for an empty identifier before
    * doLookupEntityByMdxIdentifier reads part 0.
    */
   public static OlapNonScalarEntity lookupEntityByMdxIdentifier( OlapNameContext nameContext,
                                                                  IOlapDimensionsPermission permissions,
                                                                  @Nullable List<OlapHierarchy> requestHierarchies,
                                                                  @Nullable List<OlapHierarchy> sessionHierarchies,
                                                                  List<OlapDimension> myDimensions,
                                                                  List<OlapDimension> allDimensions,
                                                                  OlapEntityIdentifier id ) {
      OlapNonScalarEntity entity = null;
      // first: explicit request hierarchies
      if ( requestHierarchies != null && !requestHierarchies.isEmpty() )
         entity = doLookupEntityByMdxIdentifier( nameContext, permissions, requestHierarchies, myDimensions, allDimensions, id );
      // second: session hierarchies
      if ( entity == null && sessionHierarchies != null && !sessionHierarchies.isEmpty() )
         entity = doLookupEntityByMdxIdentifier( nameContext, permissions, sessionHierarchies, myDimensions, allDimensions, id );
      // and last, cube hierarchies
      if ( entity == null )
         entity = doLookupEntityByMdxIdentifier( nameContext, permissions, null, myDimensions, allDimensions, id );
      // ok
      return entity != null ? entity : OlapNullEntity.INSTANCE;
      }

   /**
    * Makes three passes over allDimensions in list order. The first pass checks whether the
    * identifier's first part names a dimension. The second resolves the whole identifier inside
    * each own dimension. The third does the same inside the remaining dimensions. Returns null
    * only when no pass yields a non-null entity, so the caller moves on to its next scope.
    */
   @Nullable
   private static OlapNonScalarEntity doLookupEntityByMdxIdentifier( OlapNameContext nameContext,
                                                                     IOlapDimensionsPermission permissions,
                                                                     @Nullable List<OlapHierarchy> extraHierarchies,
                                                                     List<OlapDimension> myDimensions,
                                                                     List<OlapDimension> allDimensions,
                                                                     OlapEntityIdentifier id ) {

      // dimension (own dimensions, but not only)
      final OlapEntityIdentifierPart dimensionId = id.getPart( 0 );
      int dimensionsSize = allDimensions.size();
      for ( int idx = 0; idx < dimensionsSize; idx++ ) {
         final OlapDimension dimension = allDimensions.get( idx );
         // Once the first part names a dimension, the result is returned directly, even if it is
         // the MDX null entity, and the own/other dimension passes are skipped.
         if ( dimensionId.isIdentifying( nameContext, dimension ) ) {
            // it is a dimension! (also below)
            if ( id.getPartCount() == 1 )
               return dimension;
            // Example: for [Geo].[Europe], part 0 matches dimension Geo, and subIdentifier(1)
            // leaves [Europe] to be resolved inside Geo.
            OlapEntityIdentifier next = id.subIdentifier( 1 );
            return dimension.lookupEntityByMdxIdentifier( nameContext, permissions, extraHierarchies, next );
            }
         }
      // own dimensions
      for ( int idx = 0; idx < dimensionsSize; idx++ ) {
         final OlapDimension dimension = allDimensions.get( idx );
         // Membership uses List.contains, so this costs a linear scan per dimension. Own
         // dimensions are tried before foreign ones, so a name that exists in both resolves to the
         // own one.
         if ( myDimensions.contains( dimension ) ) {
            OlapNonScalarEntity entity = dimension.lookupEntityByMdxIdentifier( nameContext, permissions, extraHierarchies, id );
            if ( !entity.isMdxNull() )
               return entity;
            }
         }
      // only other dimensions
      for ( int idx = 0; idx < dimensionsSize; idx++ ) {
         final OlapDimension dimension = allDimensions.get( idx );
         if ( !myDimensions.contains( dimension ) ) {
            // The same lookup as the previous pass, restricted to authorized dimensions not in
            // myDimensions.
            OlapNonScalarEntity entity = dimension.lookupEntityByMdxIdentifier( nameContext, permissions, extraHierarchies, id );
            if ( !entity.isMdxNull() )
               return entity;
            }
         }

      return null;
      }

   /**
    * Re-points the schema reference, then resets only the [Measures] dimension using the dimension
    * and hierarchy index offsets.
    */
   public void resetForSchema( OlapSchema schema,
                               int nextDimensionIndexOffset, int nextHierarchyIndexOffset,
                               int nextPartitionIndexOffset ) {
      this.schemaReference.resetForSchema( schema );
      // Fails with a plain RuntimeException when no measures dimension was ever added.
      if ( measuresDimension == null )
         throw new RuntimeException( "internal error: missing [Measures] dimension" );
      measuresDimension.resetForSchema( schema, nextDimensionIndexOffset, nextHierarchyIndexOffset );
      }

   public String getSchemaName() {
      return getSchema().getName();
      }

   public OlapSchema getSchema() {
      return schemaReference.getSchema();
      }

   public OlapSchemaReference getSchemaReference() {
      return schemaReference;
      }

   public OlapRoleCubePermissions getFullControlPermissions() {
      return fullControlPermissions;
      }

   public abstract boolean isFactless();

   public abstract List<IOlapBuilderBaseFactsDef> getCubeFacts();

   /**
    * Without a fact manager (factless or virtual cube), any dimension in this cube's list counts
    * as own. Otherwise the fact manager decides.
    */
   public boolean isOwnDimension( OlapDimension dimension ) {
      OlapFactCubeManager fm = getNullableCubeFactManager();
      if ( fm == null )
         // factless or virtual
         return dimensions.contains( dimension );
      else
         return fm.containsDimension( dimension );
      }

   /**
    * Without a fact manager, nothing is own for a measure group, so the per-group
    * getOwnDimensionsWithoutMeasures keeps only fact-indexing dimensions marked always visible.
    */
   public boolean isOwnDimension( OlapDimension dimension, String measureGroupName ) {
      OlapFactCubeManager fm = getNullableCubeFactManager();
      if ( fm == null )
         // factless or virtual
         return false;
      else
         return fm.containsDimension( dimension, measureGroupName );
      }

   /**
    * Protected hook used by the constructor. It appends to the list and caches the [Measures]
    * dimension when the argument is one.
    */
   protected void addDimension( OlapDimension dimension ) {
      dimensions.add( dimension );
      if ( dimension instanceof OlapMeasuresDimension )
         measuresDimension = ( OlapMeasuresDimension ) dimension;
      }

   @Override
   public String getName( OlapNameContext nameContext ) {
      return name;
      }

   public String getNameX() {
      return getName( OlapNameContext.DEFAULT_VALUES );
      }

   @Override
   public String getUniqueName( OlapNameContext nameContext ) {
      // The name is escaped and then wrapped in brackets, so a cube named Sales gives [Sales].
      return "[" + CdMdxUtils.escape( getName( nameContext ) ) + "]";
      }

   public String getDescription() {
      // Never returns null: a missing description becomes the empty string.
      return description == null ? "" : description;
      }

   @Override
   public String getCaption( Locale locale, OlapNameContext nameContext ) {
      final OlapSchema schema = schemaReference.getSchema();
      final OlapSchemaLocalization localization = schema.getLocalization();

      // The localized caption for the locale is used when present. A null or blank caption falls
      // back to the plain cube name.
      String caption = localization.getCubeCaption( locale, this );
      if ( CdStringUtils.isNullOrBlank( caption ) )
         caption = getName( nameContext );
      return caption;
      }

   /**
    * getClusterCube follows this chain, so an implementation that returns itself marks the end of
    * the chain.
    */
   public abstract OlapCube getUnderlying();

   public abstract OlapRegularCube getRegularCube();

   public abstract OlapRegularCube getNonEmptyCube();

   @Nullable
   public abstract OlapSubSelectTupleFilter getSubSelectTupleFilter();

   /**
    * Returns the cube calculated member manager.
    *
    * @return the cube calculated member manager instance.
    */
   public abstract OlapCubeCalculatedMemberManager getCalcMemberManager();

   public abstract List<OlapMember> getCalcMembers();


   // --

   public List<OlapDimension> getDimensions() {
      return dimensions;
      }

   /**
    * The [Measures] dimension is always kept whatever the permissions say. The others must be
    * authorized. The result is a new list in cube order.
    */
   public List<OlapDimension> getDimensions( IOlapDimensionsPermission permissions ) {
      List<OlapDimension> authorized = new ArrayList<>();
      for ( final OlapDimension dimension : getDimensions() )
         if ( dimension.isMeasures() || permissions.isDimensionAuthorized( dimension ) )
            authorized.add( dimension );
      return authorized;
      }

   /**
    * Appends the measures field at the end of a fresh list, so [Measures] comes last here, unlike
    * its position in getDimensions. The value appended is null if no measures dimension exists.
    */
   public List<OlapDimension> getOwnDimensions( IOlapDimensionsPermission permissions ) {
      final List<OlapDimension> dimensions = getOwnDimensionsWithoutMeasures( permissions );
      dimensions.add( measuresDimension );
      return dimensions;
      }

   /**
    * Per-measure-group form of the filter below. Ownership is checked against the named measure
    * group instead of the whole cube.
    */
   public List<OlapDimension> getOwnDimensionsWithoutMeasures( IOlapDimensionsPermission permissions, String measureGroupName ) {
      final List<OlapDimension> authorized = new ArrayList<>();
      for ( final OlapDimension dimension : getDimensions() ) {
         if ( !dimension.isMeasures()
              && permissions.isDimensionAuthorized( dimension )
              && ( !dimension.isFactIndexing()
                   || dimension.isAlwaysVisibleReporting()
                   || isOwnDimension( dimension, measureGroupName ) ) )
            authorized.add( dimension );
         }
      return authorized;
      }

   /**
    * One meta entry for each authorized non-measures dimension, in cube order. Measure-group names
    * and captions come from the fact manager, or are empty lists when there is none.
    */
   public List<OlapDimensionMeta> getDimensionsMeta( Locale locale, IOlapCubePermission cPerms, IOlapDimensionsPermission dPerms ) {
      final List<OlapDimensionMeta> meta = new ArrayList<>();
      for ( final OlapDimension dimension : getDimensions() ) {
         if ( !dimension.isMeasures() && dPerms.isDimensionAuthorized( dimension ) ) {
            List<String> measureGroupNames = getDimensionMeasureGroupNames( cPerms, dimension );
            List<String> measureGroupCaptions = getDimensionMeasureGroupCaptions( locale, cPerms, dimension );
            meta.add( new OlapDimensionMeta( dimension, measureGroupNames, measureGroupCaptions ) );
            }
         }
      return meta;
      }

   private List<String> getDimensionMeasureGroupNames( IOlapCubePermission cPerms, OlapDimension dimension ) {
      OlapFactCubeManager fm = getNullableCubeFactManager();
      if ( fm != null ) {
         List<String> measureGroups = fm.getMeasureGroupNames( cPerms, dimension );
         return measureGroups;
         }
      return Collections.emptyList();
      }

   private List<String> getDimensionMeasureGroupCaptions( Locale locale, IOlapCubePermission cPerms, OlapDimension dimension ) {
      OlapFactCubeManager fm = getNullableCubeFactManager();
      if ( fm != null ) {
         List<String> measureGroups = fm.getMeasureGroupCaptions( locale, cPerms, dimension );
         return measureGroups;
         }
      return Collections.emptyList();
      }

   /**
    * Authorized dimensions without [Measures]; fact-indexing dimensions are kept only if they are
    * always visible or owned by this cube.
    */
   public List<OlapDimension> getOwnDimensionsWithoutMeasures( IOlapDimensionsPermission permissions ) {
      final List<OlapDimension> authorized = new ArrayList<>();
      for ( final OlapDimension dimension : getDimensions() ) {
         if ( !dimension.isMeasures()
              && permissions.isDimensionAuthorized( dimension )
              && ( !dimension.isFactIndexing()
                   || dimension.isAlwaysVisibleReporting()
                   || isOwnDimension( dimension ) ) )
            authorized.add( dimension );
         }
      return authorized;
      }

   @Nullable
   public OlapHierarchy getDefaultTimeHierarchy( IOlapDimensionsPermission permissions ) {
      // The permission-filtered list includes [Measures]. The first dimension flagged as default
      // time wins, and null means no authorized dimension has the flag.
      final List<OlapDimension> allDimensions = getDimensions( permissions );
      for ( final OlapDimension dimension : allDimensions ) {
         if ( dimension.isDefaultTimeDimension() )
            return dimension.getDefaultTimeHierarchy( permissions );
         }
      return null;
      }

   public OlapMeasuresDimension getMeasuresDimension() {
      if ( measuresDimension == null )
         throw new CdProgrammingException( "Dimension [Measures] not found in cube [" + ONames.name4Log( this ) + "]" );
      return measuresDimension;
      }

   public int getHierarchyCount( IOlapDimensionsPermission permissions ) {
      int count = 0;
      // Sums the per-dimension authorized hierarchy counts across every authorized dimension,
      // [Measures] included.
      final List<OlapDimension> allDimensions = getDimensions( permissions );
      for ( int idx = 0; idx < allDimensions.size(); idx++ ) {
         final OlapDimension dimension = allDimensions.get( idx );
         count += dimension.getHierarchyCount( permissions );
         }
      return count;
      }

   public int getDimensionOrdinal( OlapDimension dimension ) {
      final List<OlapDimension> allDimensions = getDimensions();
      for ( int idx = 0; idx < allDimensions.size(); idx++ ) {
         final OlapDimension d = allDimensions.get( idx );
         // Compares by identity (==), not equals, so an equal but distinct dimension object is
         // reported as not found and throws.
         if ( d == dimension )
            return idx;
         }
      throw new CdProgrammingException( "Dimension [" + dimension + "] no found in cube [" + ONames.name4Log( this ) + "]" );
      }


   // --

   public abstract OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName );

   public abstract OlapFactCubeManager getCubeFactManager();

   @Nullable
   public abstract OlapFactCubeManager getNullableCubeFactManager();

   // --

   public OlapNonScalarEntity lookupEntityByMdxIdentifier( OlapNameContext nameContext,
                                                           IOlapDimensionsPermission permissions,
                                                           @Nullable List<OlapHierarchy> requestHierarchies,
                                                           @Nullable List<OlapHierarchy> sessionHierarchies,
                                                           OlapEntityIdentifier id ) {
      // An empty identifier gives the null entity right away, which keeps the static lookup from
      // reading part 0 of nothing.
      if ( id.getPartCount() == 0 )
         return OlapNullEntity.INSTANCE;
      // myDimensions includes [Measures] (appended by getOwnDimensions), so measures resolve in
      // the own-dimensions pass.
      final List<OlapDimension> myDimensions = getOwnDimensions( permissions );
      final List<OlapDimension> allDimensions = getDimensions( permissions );
      return lookupEntityByMdxIdentifier( nameContext, permissions, requestHierarchies, sessionHierarchies, myDimensions, allDimensions, id );
      }

   /**
    * Looks only at the first identifier part. Dimension names are tested in a full pass before any
    * hierarchy names are tested.
    */
   public boolean isDimensionOrHierarchyPrefix( IOlapDimensionsPermission permissions, OlapNameContext nameContext, OlapEntityIdentifier id ) {
      if ( id.getPartCount() == 0 )
         return false;
      final OlapEntityIdentifierPart firstPart = id.getPart( 0 );
      // dimension prefix
      final List<OlapDimension> dimensions = getDimensions( permissions );
      int dimensionsSize = dimensions.size();
      for ( int idx = 0; idx < dimensionsSize; idx++ ) {
         final OlapDimension dimension = dimensions.get( idx );
         if ( firstPart.isIdentifying( nameContext, dimension ) )
            return true;
         }
      // hierarchy prefix
      for ( int idx = 0; idx < dimensionsSize; idx++ ) {
         final OlapDimension dimension = dimensions.get( idx );
         final List<OlapHierarchy> allHierarchies = dimension.getHierarchies( permissions );
         for ( final OlapHierarchy hierarchy : allHierarchies )
            if ( firstPart.isIdentifying( nameContext, hierarchy ) )
               return true;
         }

      return false;
      }

   @Nullable
   public OlapMeasureMember lookupMeasureByName( OlapNameContext nameContext, String name ) {
      // Unfiltered: no permission check is applied to the measure found.
      return getMeasuresDimension().unfilteredLookupMeasureByName( nameContext, name );
      }

   @Nullable
   public OlapDimension lookupDimensionByName( OlapNameContext nameContext, String name ) {
      final List<OlapDimension> allDimensions = getDimensions();
      for ( int idx = 0; idx < allDimensions.size(); idx++ ) {
         final OlapDimension dimension = allDimensions.get( idx );
         // Case-insensitive match on the name in the given context. The first match in cube order
         // is returned.
         if ( OlapCaseInsensitiveName.equals( dimension.getName( nameContext ), name ) )
            return dimension;
         }
      return null;
      }


   /**
    * Position 0 is the [Measures] hierarchy; the other authorized hierarchies are counted from 1.
    */
   public OlapNonScalarEntity lookupHierarchyByPosition( IOlapDimensionsPermission permissions, int position ) {
      // Counting starts at 1 because position 0 is reserved for [Measures]. Example: authorized
      // dimensions [Measures], Geo (Country, City), Time (Calendar) give 1 = Country, 2 = City, 3
      // = Calendar. Position 4 or a negative position gives the null entity.
      int pos = 1;
      final List<OlapDimension> allDimensions = getDimensions( permissions );
      for ( int idx = 0; idx < allDimensions.size(); idx++ ) {
         final OlapDimension dimension = allDimensions.get( idx );
         if ( position == 0 ) {
            if ( dimension.isMeasures() )
               return dimension.getMeasureHierarchy();
            }
         else {
            if ( !dimension.isMeasures() ) {
               final List<OlapHierarchy> allHierarchies = dimension.getHierarchies( permissions );
               for ( final OlapHierarchy hierarchy : allHierarchies ) {
                  if ( pos == position )
                     return hierarchy;
                  pos++;
                  }
               }
            }
         }
      return OlapNullEntity.INSTANCE;
      }

   @Nullable
   public OlapHierarchy lookupHierarchyByTupleDimensionalityIndex( IOlapDimensionsPermission permissions, int index ) {
      // first authorized hierarchy with the given tuple dimensionality index
      for ( OlapDimension dimension : getDimensions() ) {
         if ( permissions.isDimensionAuthorized( dimension ) ) {
            IOlapDimensionPermission dimensionPermissions = permissions.getDimensionPermissions( dimension );
            for ( OlapHierarchy hierarchy : dimension.getHierarchies() ) {
               if ( dimensionPermissions.isHierarchyAuthorized( hierarchy ) && hierarchy.getTupleDimensionalityIndex() == index )
                  return hierarchy;
               }
            }
         }
      return null;
      }

   public List<OlapMeasureMember> getMeasuresMembers( IOlapSchemaPermission permissions, String measureGroupName ) {
      final IOlapCubePermission cubePermissions = permissions.getCubePermissions( this );
      // An unauthorized measure group yields an empty immutable list before any measure is read.
      if ( !cubePermissions.isMeasureGroupAuthorized( measureGroupName ) )
         return Collections.emptyList();

      List<OlapMeasureMember> measures = new ArrayList<>();
      final IOlapDimensionsPermission dimPermissions = permissions.getDimensionsPermissions( this );
      // The measures are first narrowed by the member filter from the dimension permissions, then
      // kept only when their group name matches case-insensitively.
      final List<OlapMeasureMember> authorizedMeasures = getMeasuresDimension().getMeasureMembers( dimPermissions.getMemberFilter() );
      for ( OlapMeasureMember authorizedMeasure : authorizedMeasures )
         if ( OlapCaseInsensitiveName.equals( measureGroupName, authorizedMeasure.getMeasureGroupName() ) )
            measures.add( authorizedMeasure );
      return measures;
      }

   public List<OlapMeasureMember> getMeasuresMembers( String measureGroupName ) {
      List<OlapMeasureMember> measures = new ArrayList<>();
      // A null filter reads every measure member, with no permission check.
      for ( OlapMeasureMember measure : getMeasuresDimension().getMeasureMembers( null ) )
         if ( OlapCaseInsensitiveName.equals( measureGroupName, measure.getMeasureGroupName() ) )
            measures.add( measure );
      return measures;
      }

   /**
    * The cube permissions are optional: when null, no measure group is filtered out.
    */
   public Set<String> getMeasureGroupNames( @Nullable IOlapCubePermission perms ) {
      // A HashSet removes duplicate groups but keeps no order, and names that differ only by case
      // stay separate entries.
      final Set<String> measureGroupNames = new HashSet<>();
      final List<OlapMeasureMember> measures = getMeasuresDimension().getMeasureMembers( null );
      for ( OlapMeasureMember measure : measures ) {
         final String group = measure.getMeasureGroupName();
         // A group is skipped only when permissions are given and deny it.
         if ( perms != null && !perms.isMeasureGroupAuthorized( group ) )
            continue;
         measureGroupNames.add( measure.getMeasureGroupName() );
         }
      return measureGroupNames;
      }


   public List<OlapDimension> getIndexingDimensions() {
      final OlapCube underlying = getUnderlying();
      // Checks whether the underlying cube is factless, not this one. A factless underlying cube
      // returns the schema's own dimension list. Otherwise the cube fact manager decides.
      if ( underlying.isFactless() )
         // factless: all the schema dimensions
         return getSchema().getDimensions();
      final OlapFactCubeManager factManager = getCubeFactManager();
      return factManager.getIndexingDimensions();
      }

   @Nullable
   public Collection<OlapDimension> getIndexingDimensions( String measureName ) {
      final OlapFactCubeManager factManager = getCubeFactManager();
      return factManager.getIndexingDimensions( measureName );
      }

   // --

   @Override
   public String toString() {
      return ONames.name4Log( this );
      }

   /**
    * @return the perspective of this cube (null by default)
    */
   @Nullable
   public OlapPerspective getPerspective() {
      return null;
      }

   public Date getLastDataUpdatedTime() {
      // Returns the current time on every call.
      return new Date();
      }

   /**
    * @return true if *this* cube is either explicitly queried by using a perspective or a default perspective is defined
    */
   public boolean hasPerspective() {
      final OlapSchema schema = schemaReference.getSchema();
      // True when the schema defines a default perspective, even if this cube returns no
      // perspective of its own.
      return schema.getDefaultPerspective() != null || getPerspective() != null;
      }

   /*
    Follows the underlying cubes until a cube is its own underlying one.
    */
   public OlapCube getClusterCube() {
      // Recurses through underlying cubes and stops at the first cube whose getUnderlying returns
      // itself.
      OlapCube cube = getUnderlying();
      if ( cube == this )
         return cube;
      else
         // recursion on underlying
         return cube.getClusterCube();
      }

   public List<OlapUserMeasureMember> getUserMeasures( @Nullable OlapMemberFilter filter ) {
      final OlapCubeCalculatedMemberManager manager = getCalcMemberManager();
      // Delegates to the calculated-member manager. The filter may be null.
      return manager.lookupUserMeasures( filter );
      }

   }
