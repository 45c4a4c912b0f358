/*
 * Holds a cube built from the schema definition, together with the fact manager that owns its
 * measure groups and partitions. The constructor wires the measures dimension, the calculated
 * member manager and the fact manager in a fixed order. Most data operations forward to the fact
 * manager: partition adoption and unloading, listing, stats and index dumps. Adopting or unloading
 * partitions refreshes a volatile last-update time only when the fact manager reports a change,
 * and a perspective cube reads that time through getLastDataUpdatedTime. The cube answers itself
 * for its underlying, regular and non-empty views.
 */
package rallemex.iccube.olap.cube;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapFactsStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A cube of the schema definition: its own [Measures] dimension, its facts (one measure group per
 * facts definition, held by the fact manager) and its calculated members. It is its own
 * underlying, regular and non-empty cube.
 */
public class OlapRegularCube extends OlapCube
   {
   /**
    * Stored as the reference passed in, and the same reference is returned by getCubeFacts.
    */
   private final List<IOlapBuilderBaseFactsDef> cubeFacts;
   private final OlapCubeCalculatedMemberManager calcMemberManager;
   /**
    * Created last in the constructor with this cube, after the facts, the measures dimension and
    * the calculated member manager are in place.
    */
   private final OlapFactCubeManager factManager;

   /**
    * Set when the data of the cube changes (build, adopted or unloaded partitions).
    */
   private volatile Date lastDataUpdatedTime = new Date();

   public OlapRegularCube( OlapBuilderContext context,
                           IOlapFactListFactory factColumnListFactory,
                           S_FactBitmapContainerFactory factsBitmapContainerFactory,
                           OlapSchema schema,
                           String name, @Nullable String description,
                           List<IOlapBuilderBaseFactsDef> cubeFacts,
                           OlapMeasuresDimension measuresDimension ) {
      // Name and description go to OlapCube, and the description may be null.
      super( schema, name, description );
      // The facts must be set before the fact manager is built: it reads them from this cube.
      this.cubeFacts = cubeFacts;
      // The measures dimension is added before it is set up with this cube and before the fact
      // manager is built.
      addDimension( measuresDimension );
      // Built before measuresDimension.setupCube(this), so this cube already has its calculated
      // member manager when the measures are set up.
      this.calcMemberManager = new OlapCubeCalculatedMemberManager( getNameX(), schema.getCalcMemberManager() );
      // The fact manager reads the measures, which reach the calculated measures through the cube.
      measuresDimension.setupCube( this );
      // This cube is passed before the constructor returns, so any field assigned below this line
      // would still be unset when the manager is built.
      this.factManager = new OlapFactCubeManager( context, factColumnListFactory, factsBitmapContainerFactory, this );
      }

   @Override
   public void resetForSchema( OlapSchema schema,
                               int nextDimensionIndexOffset, int nextHierarchyIndexOffset,
                               int nextPartitionIndexOffset ) {
      // The base state is reset first, then the fact manager gets the same offsets, so both keep
      // one numbering of dimensions, hierarchies and partitions.
      super.resetForSchema( schema, nextDimensionIndexOffset, nextHierarchyIndexOffset, nextPartitionIndexOffset );
      factManager.resetForSchema( schema, nextDimensionIndexOffset, nextHierarchyIndexOffset, nextPartitionIndexOffset );
      }

   @Override
   public boolean isFactless() {
      return false;
      }

   @Override
   public List<IOlapBuilderBaseFactsDef> getCubeFacts() {
      return cubeFacts;
      }

   @Override
   public OlapCube getUnderlying() {
      return this;
      }

   @Override
   public OlapRegularCube getRegularCube() {
      return this;
      }

   @Override
   public OlapRegularCube getNonEmptyCube() {
      return this;
      }

   @Nullable
   @Override
   public OlapSubSelectTupleFilter getSubSelectTupleFilter() {
      return null;
      }

   @Override
   public OlapCubeCalculatedMemberManager getCalcMemberManager() {
      return calcMemberManager;
      }

   @Override
   public List<OlapMember> getCalcMembers() {
      // all
      return calcMemberManager.getVisibleCalculatedMembers( null );
      }

   @Override
   public OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName ) {
      // Lookup by measure group name. hasMeasureGroup treats a null result from the same lookup as
      // absent.
      return factManager.getFactManager( measureGroupName );
      }

   @Override
   public OlapFactCubeManager getCubeFactManager() {
      return factManager;
      }

   @Override
   public OlapFactCubeManager getNullableCubeFactManager() {
      return factManager;
      }

   public boolean hasMeasureGroup( String measureGroupName ) {
      // True only when the fact manager returns a non-null manager for that name.
      return factManager.getFactManager( measureGroupName ) != null;
      }

   @Nullable
   public OlapFactMeasureGroupBaseManager lookupMeasureGroup( S_MeasureGroupRef measureGroupRef ) {
      // Null when no measure group of this cube matches the reference.
      return factManager.lookupMeasureGroup( measureGroupRef );
      }

   public List<OlapFactMeasureGroupBaseManager> getMeasureGroups( Set<IOlapBuilderBaseFactsDef> factsDefs ) {
      return factManager.getMeasureGroups( factsDefs );
      }

   @Override
   public Date getLastDataUpdatedTime() {
      // Starts at construction time. It changes only through setLastDataUpdatedTime and through
      // adopt or unload calls that report a change.
      return lastDataUpdatedTime;
      }

   public void setLastDataUpdatedTime( Date lastDataUpdatedTime ) {
      // The field is volatile, so a new time is visible to other threads without a lock.
      this.lastDataUpdatedTime = lastDataUpdatedTime;
      }

   /**
    * The facts of the loaded cube that were requested are adopted by the matching measure groups of
    * this cube; the data update time is set when any of them changed.
    */
   public boolean adoptPartitions( OlapBuilderLoadEntityContext context,
                                   OlapBuilderContext bContext,
                                   OlapRegularCube loadedCube ) {
      // Only the facts the load context requested for the loaded cube are handed on, not all of
      // its facts.
      final Set<IOlapBuilderBaseFactsDef> loadedFactsDefs = context.getRequestedFacts( loadedCube );
      // The loaded cube's fact manager is the source and this cube's fact manager the receiver.
      final boolean adopted = factManager.adoptPartitions( context, bContext, loadedCube.getCubeFactManager(), loadedFactsDefs );
      // A load that adopts nothing leaves the time as it was, so readers comparing times see no
      // data change.
      if ( adopted )
         lastDataUpdatedTime = new Date();
      return adopted;
      }

   /**
    * The data update time is set when the measure group did unload partitions.
    */
   public boolean unloadPartitions( OlapBuilderUnloadPartitionsContext context,
                                    OlapFactMeasureGroupBaseManager measureGroup,
                                    List<String> partitionKeys ) {
      // The same rule as adoption: the time moves only when the fact manager reports that
      // partitions were unloaded.
      final boolean unloaded = factManager.unloadPartitions( context, measureGroup, partitionKeys );
      if ( unloaded )
         lastDataUpdatedTime = new Date();
      return unloaded;
      }

   public void deleteCategoryHierarchyBitmaps( OlapHierarchy hierarchy ) {
      factManager.deleteCategoryHierarchyBitmaps( hierarchy );
      }

   public List<OlapSchemaPartitionInformation> listPartitions( List<OlapSchemaPartitionInformation> partitions ) {
      // The caller's list and this cube's name are handed to the fact manager, which returns the
      // result.
      return factManager.listPartitions( partitions, getNameX() );
      }

   public void getInformationForPerformanceTests( OlapSchemaInformationForTests info ) {
      factManager.getInformationForPerformanceTests( info );
      }

   public void dumpIndex( FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies ) throws IOException {
      factManager.dumpIndex( out, hierarchies );
      }

   public List<OlapFactsStats> createStats( OlapStatsContext context, Map<String, OlapDimensionStats> dimensions ) {
      return factManager.createStats( context, dimensions );
      }

   public List<OlapFactsStats> createIncrLoadStats( OlapStatsContext context ) {
      return factManager.createIncrLoadStats( context );
      }
   }
