/*
 * Holds one measure group manager per facts definition of a regular cube and routes cube-level
 * requests to them. The constructor builds an M_FactsLocalMeasureGroupManager for each definition
 * and registers it in two maps: one keyed by measure group name, one keyed by the definition
 * object itself. Lookups by measure go through the identity map and lookups by name through the
 * name map. Most other methods loop over one of the maps, delegating to each manager or gathering
 * their answers into a list. Partition adoption and unloading also go through these managers,
 * driven by builder contexts.
 */
package rallemex.iccube.olap.facts;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapFactsStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapFactCubeManager implements IOlapCubeFactsForEval {
   /**
    * Cube whose facts definitions the constructor reads; it also supplies the schema for
    * localization and the cube name used in log and error messages.
    */
   private final OlapRegularCube cube;
   /**
    * Managers keyed by factsDef.getMeasureGroupName(); used by name lookups,
    * getLinkingMeasureGroups, getFactsCount and the loops that set up, reset or delete bitmaps. If
    * two definitions' names collide as keys, the later put replaces the earlier here, while both
    * stay in the identity map.
    */
   private final Map<String, OlapFactMeasureGroupBaseManager> factManagersPerMeasureGroupName = new CdCaseInsensitiveHashMap<>();
   /**
    * Managers keyed by the definition object compared with ==, so a lookup only succeeds with the
    * very instance the constructor registered, which getFactManager(measure) and adoptPartitions
    * rely on. Iteration order is not defined.
    */
   private final Map<IOlapBuilderBaseFactsDef, OlapFactMeasureGroupBaseManager> factManagersPerMeasureGroup = new IdentityHashMap<>();

   /**
    * Throws OlapBuilderErrorException with FACT_PARTITION_NOT_LICENSED when the schema uses facts
    * partitioning but the context lacks the license; the check sits inside the loop, so a cube
    * with no facts definitions never throws.
    */
   public OlapFactCubeManager(OlapBuilderContext context,
                              IOlapFactListFactory factColumnListFactory,
                              S_FactBitmapContainerFactory factsBitmapContainerFactory,
                              OlapRegularCube cube) {
      this.cube = cube;
      for (IOlapBuilderBaseFactsDef factsDef : cube.getCubeFacts()) {
         OlapSchema schema = cube.getSchema();
         if (schema.useFactsPartitioning() && !context.isFactsPartitioningLicensed()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
         }
         OlapPartitioningType partitionType;
         // Without schema-level partitioning every measure group gets NONE, whatever partitioning
         // its definition asks for.
         if (schema.useFactsPartitioning()) {
            partitionType = factsDef.getPartitioningType();
         } else {
            partitionType = OlapPartitioningType.NONE;
         }
         // Each group is backed by a local manager built from the shared list and bitmap
         // factories, the cube, its definition and the chosen partitioning type.
         OlapFactMeasureGroupBaseManager factBaseManager = new M_FactsLocalMeasureGroupManager(context,
                                                                                               factColumnListFactory,
                                                                                               factsBitmapContainerFactory,
                                                                                               cube,
                                                                                               factsDef,
                                                                                               partitionType);
         // Both maps are filled in the same step, so every manager built here is reachable through
         // the identity map.
         factManagersPerMeasureGroupName.put(factsDef.getMeasureGroupName(), factBaseManager);
         factManagersPerMeasureGroup.put(factsDef, factBaseManager);
      }
   }

   /**
    * Lists names of measure groups the permission authorizes and whose facts contain the
    * dimension, in identity map order; empty when none match.
    */
   public List<String> getMeasureGroupNames(IOlapCubePermission cPerms,
                                            OlapDimension dimension) {
      List<String> measureGroups = new ArrayList<>();
      for (OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
         String measureGroupName = measureGroup.getMeasureGroupName();
         if (cPerms.isMeasureGroupAuthorized(measureGroupName)) {
            if (measureGroup.containsDimension(dimension)) {
               measureGroups.add(measureGroupName);
            }
         }
      } // for
      return measureGroups;
   }
   
   /**
    * Same filtering as getMeasureGroupNames, but each entry is the caption localized for the
    * locale, falling back to the measure group name when the caption is null or blank.
    */
   public List<String> getMeasureGroupCaptions(Locale locale,
                                               IOlapCubePermission cPerms,
                                               OlapDimension dimension) {
      List<String> measureGroups = new ArrayList<>();
      for (OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
         String measureGroupName = measureGroup.getMeasureGroupName();
         if (cPerms.isMeasureGroupAuthorized(measureGroupName)) {
            if (measureGroup.containsDimension(dimension)) {
               OlapSchemaLocalization localization = cube.getSchema().getLocalization();
               String caption = localization.getMeasureGroupCaption(locale, cube, measureGroupName);
               measureGroups.add(CdStringUtils.isNotNullAndNotBlank(caption) ? caption : measureGroupName);
            }
         }
      } // for
      return measureGroups;
   }
   
   /**
    * Keeps managers whose facts definition is in the given set; membership follows the set's own
    * equality rather than the identity used by the map.
    */
   public List<OlapFactMeasureGroupBaseManager> getMeasureGroups(Set<IOlapBuilderBaseFactsDef> factsDefs) {
      List<OlapFactMeasureGroupBaseManager> measureGroups = new ArrayList<>();
      for (OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
         if (factsDefs.contains(measureGroup.getFactsDefinition())) {
            measureGroups.add(measureGroup);
         }
      }
      return measureGroups;
   }

   public void setupClusterInformation() {
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroupName.values()) {
         manager.setupClusterInformation();
      }
   }

   /**
    * Forwards the schema and the three index offsets unchanged to every manager in the name map.
    */
   public void resetForSchema(OlapSchema schema,
                              int nextDimensionIndexOffset,
                              int nextHierarchyIndexOffset,
                              int nextPartitionIndexOffset) {
      for (OlapFactMeasureGroupBaseManager factManager : factManagersPerMeasureGroupName.values()) {
         factManager.resetForSchema(schema,
                                    nextDimensionIndexOffset,
                                    nextHierarchyIndexOffset,
                                    nextPartitionIndexOffset);
      }
   }

   /**
    * Gets the fact manager of the measure group with the given name
    *
    * @param measureGroupName the name of measure group
    * @return the fact manager
    */
   public OlapFactMeasureGroupBaseManager getFactManager(String measureGroupName) {
      // Returns null when no manager is registered under that name key.
      return factManagersPerMeasureGroupName.get(measureGroupName);
   }

   /**
    * Gets the fact manager identified by measure which the given measure belongs
    *
    * @param measure the measure
    * @return the fact manager
    */
   @Override
   @Nullable
   public OlapFactMeasureGroupBaseManager getFactManager(OlapMeasureMember measure) {
      // Uses the identity of the measure's group definition, so it returns null unless that object
      // is one the constructor registered.
      return factManagersPerMeasureGroup.get(measure.getMeasureGroup());
   }

   @Override
   public List<String> getLinkingMeasureGroups(OlapDimension dimension) {
      ArrayList<String> names = new ArrayList<>();
      // Tests membership in each group's indexing dimension list, unlike getMeasureGroupNames,
      // which asks containsDimension and checks permissions; names are the name map keys.
      factManagersPerMeasureGroupName.forEach((measGroupName, measureGroup) -> {
         if (measureGroup.getIndexingDimensions().contains(dimension)) {
            names.add(measGroupName);
         }
      });
      return names;
   }

   /**
    * Gets the fact managers.
    *
    * @return the fact managers.
    */
   public Collection<OlapFactMeasureGroupBaseManager> getFactManagers() {
      // Returns the identity map's values view rather than a copy, so it tracks later changes to
      // the map.
      return factManagersPerMeasureGroup.values();
   }

   public OlapRegularCube getCube() {
      return cube;
   }

   /**
    * Gets the number of measure groups managed by this manager.
    *
    * @return the number of measure groups.
    */
   public int getFactsCount() {
      // Counts the name map, so definitions whose names collide as keys count once.
      return factManagersPerMeasureGroupName.size();
   }

   /**
    * Tells if the given {@linkplain OlapDimension} belongs to measure groups managed by this manager
    *
    * @param dimension the dimension
    * @return <code>true</code> if this manager knows about the given {@linkplain OlapDimension}
    */
   public boolean containsDimension(OlapDimension dimension) {
      // Stops at the first manager containing the dimension; false when there are no managers.
      for (OlapFactMeasureGroupBaseManager factBaseManager : factManagersPerMeasureGroup.values()) {
         if (factBaseManager.containsDimension(dimension)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Tells if the given {@linkplain OlapDimension} belongs to the provided measure group
    *
    * @param dimension       the dimension to check
    * @param measureGroupName the measure group name
    * @return <code>true</code> if this manager knows about the given {@linkplain OlapDimension}
    */
   public boolean containsDimension(OlapDimension dimension, String measureGroupName) {
      // A name with no registered manager gives false instead of failing.
      OlapFactMeasureGroupBaseManager facts = factManagersPerMeasureGroupName.get(measureGroupName);
      return facts != null && facts.containsDimension(dimension);
   }

   /**
    * Gets all known indexing dimensions by the measure groups managed by this manager
    *
    * @return all known dimensions
    */
   public List<OlapDimension> getIndexingDimensions() {
      List<OlapDimension> dimensions = null;
      // With one measure group, that group's own list is returned as is; the loop over the name
      // map only fetches that single manager.
      if (factManagersPerMeasureGroup.size() == 1) {
         for (OlapFactMeasureGroupBaseManager factBaseManager : factManagersPerMeasureGroupName.values()) {
            dimensions = factBaseManager.getIndexingDimensions();
         }
      } else {
         // union of the indexing dimensions of all measure groups, without duplicates
         dimensions = new ArrayList<>();
         // Bits are dimensionality indexes, so a dimension shared by several groups is added once,
         // in first-seen order. Example: groups with dimensions at indexes {0, 2} and {2, 3} yield
         // dimensions at 0, 2, 3.
         BitSet indices = new BitSet();
         for (OlapFactMeasureGroupBaseManager factBaseManager : factManagersPerMeasureGroupName.values()) {
            List<OlapDimension> mgDimensions = factBaseManager.getIndexingDimensions();
            int size = mgDimensions.size();
            for (int dd = 0; dd < size; dd++) {
               OlapDimension mgDimension = mgDimensions.get(dd);
               if (!indices.get(mgDimension.getDimensionalityIndex())) {
                  indices.set(mgDimension.getDimensionalityIndex());
                  dimensions.add(mgDimension);
               }
            }
         }
      }
      // The else branch always makes a list, so null arises only when the identity map holds one
      // manager and the name map none; with no managers the result is an empty list.
      if (dimensions == null) {
         throw new RuntimeException("internal error: inconsistent indexing dimensions for cube ["
                                    + cube.getNameX()
                                    + "]");
      }
      return dimensions;
   }

   /**
    * Gets the indexing dimensions for the given measure
    *
    * @param measureName the measure's name
    * @return the indexing dimension or <code>null</code> if measure doesn't exist
    */
   @Nullable
   public Collection<OlapDimension> getIndexingDimensions(String measureName) {
      // Returns the first manager holding the measure in identity map order; if several do, which
      // one wins is not fixed.
      for (OlapFactMeasureGroupBaseManager factBaseManager : factManagersPerMeasureGroup.values()) {
         if (factBaseManager.containsMeasure(measureName)) {
            return factBaseManager.getIndexingDimensions();
         }
      }
      return null;
   }

   public void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy) {
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroupName.values()) {
         manager.deleteCategoryHierarchyBitmaps(hierarchy);
      }
   }

   /**
    * Lists the information about all the fact columns and bitmap containers.
    *
    * @param partitions The list of partitions information that was created.
    * @param cube       The cube name.
    * @return the list of partitions information.
    */
   public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions,
                                                              String cube) {
      // Appends to the caller's list and returns that same list; the cube parameter shadows the
      // field and is passed on as given with each manager's group name.
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
         manager.listPartitions(partitions,
                                cube,
                                manager.getMeasureGroupName());
      }
      return partitions;
   }

   /**
    * Gets the information about columns and bitmap containers size for performance tests.
    *
    * @param info The storage information that was created.
    */
   public void getInformationForPerformanceTests(OlapSchemaInformationForTests info) {
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
         // Logged at warn level, above info, once per measure group.
         OlapLoggers.GENERAL.warn("[###] facts : " + manager.getMeasureGroupName());
         manager.getInformationForPerformanceTests(info);
      }
   }

   public void dumpIndex(FileOutputStream out,
                         OlapSchemaDumpIndexHierarchies hierarchies) throws IOException {
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
         OlapLoggers.GENERAL.info("[DumpSchemaIndex] facts : " + manager.getMeasureGroupName());
         manager.dumpIndex(out, hierarchies);
      }
   }

   /**
    * Creates the statistics about all the cube facts and bitmap containers.
    *
    * @param context    The default loading context.
    * @param dimensions The cube dimension statistics.
    * @return the list of facts statistics.
    */
   public List<OlapFactsStats> createStats(OlapStatsContext context,
                                           Map<String, OlapDimensionStats> dimensions) {
      List<OlapFactsStats> facts = new ArrayList<>();
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
         // The guard skips building the message string when debug logging is off.
         if (OlapLoggers.BUILDER.isDebugEnabled()) {
            OlapLoggers.BUILDER.debug("[stats] facts : " + manager.getMeasureGroupName());
         }
         // One stats entry per manager, in identity map order.
         facts.add(manager.createStats(context, dimensions));
      }
      return facts;
   }

   /**
    * Creates the statistics about all the cube facts and bitmap containers (incremental data load).
    *
    * @param context The default loading context.
    * @return the list of facts statistics.
    */
   public List<OlapFactsStats> createIncrLoadStats(OlapStatsContext context) {
      List<OlapFactsStats> facts = new ArrayList<>();
      for (OlapFactMeasureGroupBaseManager manager : factManagersPerMeasureGroup.values()) {
         facts.add(manager.createIncrLoadStats(context));
      }
      return facts;
   }

   /**
    * @return <code>true</code> if at least one measure group adopted the loaded partitions
    */
   public boolean adoptPartitions(OlapBuilderLoadEntityContext context,
                                  OlapBuilderContext bContext,
                                  OlapFactCubeManager loadedCubeFactManager,
                                  Set<IOlapBuilderBaseFactsDef> loadedFactsDefs) {
      boolean adopted = false;
      Logger schemaLogger = context.getSchemaLogger();
      // Only definitions in loadedFactsDefs are considered, and each must be the same object in
      // both managers' identity maps.
      for (IOlapBuilderBaseFactsDef loadedFactsDef : loadedFactsDefs) {
         OlapFactMeasureGroupBaseManager loadedMeasureGroupManager = loadedCubeFactManager.factManagersPerMeasureGroup.get(loadedFactsDef);
         // A definition the loaded manager lacks is logged and skipped, not treated as an error.
         if (loadedMeasureGroupManager == null) {
            if (schemaLogger.isInfoEnabled()) {
               schemaLogger.info("[schema] "
                                 + context.commandForLogsAndErrors()
                                 + " cube ["
                                 + cube.getNameX()
                                 + "] missing loaded facts ["
                                 + loadedFactsDef.getName()
                                 + "]");
            }
            continue;
         }
         OlapFactMeasureGroupBaseManager existingMeasureGroupManager = factManagersPerMeasureGroup.get(loadedFactsDef);
         // Skipped the same way when this cube has no manager for the definition.
         if (existingMeasureGroupManager == null) {
            if (schemaLogger.isInfoEnabled()) {
               schemaLogger.info("[schema] "
                                 + context.commandForLogsAndErrors()
                                 + " cube ["
                                 + cube.getNameX()
                                 + "] missing existings facts ["
                                 + loadedFactsDef.getName()
                                 + "]");
            }
            continue;
         }
         if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] "
                              + context.commandForLogsAndErrors()
                              + " cube ["
                              + cube.getNameX()
                              + "] updating facts ["
                              + loadedFactsDef.getName()
                              + "]");
         }
         // Later definitions are still processed after one adopts, since the result is only
         // recorded in adopted.
         if (existingMeasureGroupManager.adoptPartitions(context, bContext, loadedMeasureGroupManager)) {
            adopted = true;
         }
      }
      return adopted;
   }

   /**
    * Unloads the given facts partitions of the measure group
    *
    * @return <code>true</code> if the measure group unloaded partitions
    */
   public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context,
                                   OlapFactMeasureGroupBaseManager measureGroup,
                                   List<String> partitionKeys) {
      // IdentityHashMap.containsValue compares by reference, so the manager must be one this cube
      // registered, not merely an equal one.
      if (!factManagersPerMeasureGroup.containsValue(measureGroup)) {
         throw new RuntimeException("internal error: cube ["
                                    + getCube().getNameX()
                                    + "] missing measure group ["
                                    + measureGroup.getMeasureGroupName()
                                    + "]");
      }

      boolean unloaded = false;
      Logger schemaLogger = context.getSchemaLogger();
      if (schemaLogger.isInfoEnabled()) {
         schemaLogger.info("[schema] "
                           + context.commandForLogsAndErrors()
                           + " schema [" + cube.getSchema().getName()
                           + "] cube ["
                           + cube.getNameX()
                           + "] facts ["
                           + measureGroup.getMeasureGroupName()
                           + "] unloading facts");
      }
      // The return value is what the manager's own unloadPartitions reports for these keys.
      if (measureGroup.unloadPartitions(context, partitionKeys)) {
         unloaded = true;
      }
      return unloaded;
   }

   @Nullable
   public OlapFactMeasureGroupBaseManager lookupMeasureGroup(S_MeasureGroupRef measureGroupRef) {
      // Linear scan comparing cluster refs with equals; null when none matches.
      for (OlapFactMeasureGroupBaseManager measureGroup : factManagersPerMeasureGroup.values()) {
         if (measureGroup.getClusterRef().equals(measureGroupRef)) {
            return measureGroup;
         }
      }
      return null;
   }
}
