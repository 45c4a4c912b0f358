/*
 * Holds the state shared by one load run of cubes, measure groups or partitions: the requested
 * cubes with their facts definitions, the fact-table listeners registered per table, the partition
 * names reported as new or reloaded, and the unresolved-rows managers with their pending commands.
 * Subclasses only state which kind of load this is and name it for logs and errors. A cube must be
 * registered before its facts, and setUnresolvedRows must come before the adopt calls, which
 * forward this context and the stored managers to the existing manager. The partition lists are
 * locked on themselves; the other collections are not synchronized.
 */
package rallemex.iccube.builder;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

//------------------------------------------------------------------------------
public abstract class OlapBuilderLoadEntityContext {

  //------------------------------------------------------------------------------
  protected final Logger schemaLogger;

  //------------------------------------------------------------------------------
  private final OlapFileCleaner fileCleaner;

  //------------------------------------------------------------------------------
  private final Map<IOlapBuilderCubeDef, RequestedCube> requestedCubes = new HashMap<>();

  //------------------------------------------------------------------------------
  private final Map<IOlapBuilderTabularDataDef, List<IOlapBuilderTableListener>> factBuilders = new HashMap<>();
  
  //------------------------------------------------------------------------------
  private final List<String> newPartitions = new ArrayList<>();
  /**
   * Each list is only appended to while locked on itself by its register method; names keep their
   * arrival order and duplicates are not filtered.
   */
  private final List<String> reLoadedPartitions = new ArrayList<>();

  //------------------------------------------------------------------------------
  public abstract boolean isLoadMeasureGroup();
  /**
   * Fixed command name that each subclass returns to label logs and error messages.
   */
  public abstract String commandForLogsAndErrors();

  //------------------------------------------------------------------------------
  @Nullable
  protected OlapUnresolvedRowsManager loadedUnresolvedRows;
  /**
   * Both managers stay null until setUnresolvedRows; the adopt methods dereference
   * existingUnresolvedRows directly, so they require it to be set first.
   */
  @Nullable
  protected OlapUnresolvedRowsManager existingUnresolvedRows;
  /**
   * Filled by registerUnresolvedRowsCommand, handed to adopt2, and emptied by setUnresolvedRows.
   */
  protected List<URowsCommand> uRowsCommands = new ArrayList<>();

  //------------------------------------------------------------------------------
  public OlapBuilderLoadEntityContext(
      Logger schemaLogger,
      OlapFileCleaner fileCleaner
  ) {
    this.schemaLogger = schemaLogger;
    this.fileCleaner = fileCleaner;
  }

  //------------------------------------------------------------------------------
  public Logger getSchemaLogger() {
    return schemaLogger;
  }

  //------------------------------------------------------------------------------
  public OlapFileCleaner getFileCleaner() {
    return fileCleaner;
  }

  //------------------------------------------------------------------------------
  private int currentTask;

  /**
   * A plain field with no synchronization, only stored and returned.
   */
  public int getCurrentTask() {
    return currentTask;
  }

  public void setCurrentTask(int currentTask) {
    this.currentTask = currentTask;
  }

  //------------------------------------------------------------------------------
  public void registerRequestedCube(IOlapBuilderCubeDef cubeDef, OlapRegularCube cube) {
    // put returns the previous mapping, so a second registration of an equal def throws, after the
    // new entry has already replaced the old one.
    if (requestedCubes.put(cubeDef, new RequestedCube(cubeDef, cube)) != null) {
      throw new RuntimeException("internal error: multiple cube registration [" + cubeDef.getName() + "]");
    }
  }

  //------------------------------------------------------------------------------
  public void registerRequestedFacts(IOlapBuilderCubeDef cubeDef, IOlapBuilderBaseFactsDef factsDef) {
    RequestedCube cube = requestedCubes.get(cubeDef);
    // Facts can only be attached to a cube def that registerRequestedCube has already recorded.
    if (cube == null) {
      throw new RuntimeException("internal error: missing cube [" + cubeDef.getName() + "] registration for facts [" + factsDef.getName() + "]");
    }
    // Held in a set, so the same facts def registered twice is kept once.
    cube.factsDefs.add(factsDef);
  }

  //------------------------------------------------------------------------------
  public void registerFactBuilder(IOlapBuilderTableListener factBuilder, IOlapBuilderTabularDataDef table) {
    // The list is created on the first builder for a table; the same builder added twice appears
    // twice.
    List<IOlapBuilderTableListener> builders = factBuilders.computeIfAbsent(table, key -> new ArrayList<>());
    builders.add(factBuilder);
  }

  public List<IOlapBuilderTableListener> getFactBuilders(IOlapBuilderTabularDataDef table) {
    List<IOlapBuilderTableListener> builders = factBuilders.get(table);
    // An unknown table yields an immutable empty list; for a known table the registry's own list
    // is returned, so changes to it alter the registry.
    return builders != null ? builders : Collections.emptyList();
  }

  //------------------------------------------------------------------------------
  @Nullable
  public OlapRegularCube getRequestedCube(IOlapBuilderCubeDef cubeDef) {
    RequestedCube cube = requestedCubes.get(cubeDef);
    if (cube != null) {
      return cube.cube;
    }
    return null;
  }

  //------------------------------------------------------------------------------
  public List<RequestedCube> getRequestedCubes() {
    // A fresh list in HashMap iteration order, so the order is unspecified.
    List<RequestedCube> cubes = new ArrayList<>();
    for (RequestedCube requestedCube : requestedCubes.values()) {
      cubes.add(requestedCube);
    }
    return cubes;
  }

  //------------------------------------------------------------------------------
  public List<OlapRegularCube> getRequestedCubesX() {
    List<OlapRegularCube> cubes = new ArrayList<>();
    for (RequestedCube requestedCube : requestedCubes.values()) {
      // One entry per registered def, so a cube registered under two defs appears twice.
      cubes.add(requestedCube.cube);
    }
    return cubes;
  }

  //------------------------------------------------------------------------------
  public Set<IOlapBuilderBaseFactsDef> getRequestedFacts(OlapRegularCube cube) {
    Set<IOlapBuilderBaseFactsDef> defs = new HashSet<>();
    for (RequestedCube requestedCube : requestedCubes.values()) {
      // Merges the facts of every def mapped to an equal cube, e.g. two defs for cube C with facts
      // {A} and {B} give {A, B}; an unknown cube gives an empty set.
      if (requestedCube.cube.equals(cube)) {
        defs.addAll(requestedCube.factsDefs);
      }
    }
    return defs;
  }

  //------------------------------------------------------------------------------
  public void registerAsNewPartition(String partition) {
    synchronized (newPartitions) {
      newPartitions.add(partition);
    }
  }

  //------------------------------------------------------------------------------
  public void registerAsReLoadedPartition(String partition) {
    synchronized (reLoadedPartitions) {
      reLoadedPartitions.add(partition);
    }
  }

  //------------------------------------------------------------------------------
  public OlapSchemaLoadPartitionsInfo getLoadPartitionsInfo(OlapSchema loadedSchema) {
    // Passes the lists themselves, without taking their locks.
    return new OlapSchemaLoadPartitionsInfo(loadedSchema, newPartitions, reLoadedPartitions);
  }
  
  //------------------------------------------------------------------------------
  public void setUnresolvedRows(
      OlapUnresolvedRowsManager loadedUnresolvedRows,
      OlapUnresolvedRowsManager existingUnresolvedRows
  ) {
    this.loadedUnresolvedRows = loadedUnresolvedRows;
    this.existingUnresolvedRows = existingUnresolvedRows;
    // Clears commands left from an earlier run so adopt2 sees only the ones registered after this
    // call.
    this.uRowsCommands.clear();
  }

  //------------------------------------------------------------------------------
  public void adoptUnresolvedRowsRemoveMeasureGroup(
      OlapBuilderContext bContext,
      M_FactsLocalMeasureGroupManager measureGroup
  ) {
    // Forwards this context, the schema logger and the loaded manager to the existing manager for
    // the removed measure group.
    existingUnresolvedRows.adoptRemoveMeasureGroup(this,
        bContext, schemaLogger, loadedUnresolvedRows, measureGroup);
  }

  //------------------------------------------------------------------------------
  public void adoptUnresolvedRows1(
      OlapBuilderContext bContext,
      M_FactsLocalMeasureGroupManager measureGroup,
      @Nullable IOlapBuilderTablePartitionKey tablePartitionKey
  ) {
    // Same forwarding as above, adding an optional table partition key.
    existingUnresolvedRows.adopt1(this,
        bContext, schemaLogger, loadedUnresolvedRows, measureGroup, tablePartitionKey);
  }

  //------------------------------------------------------------------------------
  public void adoptUnresolvedRows2(
      OlapBuilderContext bContext
  ) {
    // adopt2 receives the whole list of commands accumulated since setUnresolvedRows.
    existingUnresolvedRows.adopt2(this,
        bContext, schemaLogger, loadedUnresolvedRows, uRowsCommands);
  }

  //------------------------------------------------------------------------------
  public void registerUnresolvedRowsCommand(
      OlapRegularCube cube,
      M_FactsLocalMeasureGroupManager measureGroup,
      @Nullable IOlapBuilderTablePartitionKey partitionKey
  ) {
    // Only queued here; the command is handed to the existing manager when adoptUnresolvedRows2
    // runs.
    uRowsCommands.add(new URowsCommand(cube, measureGroup, partitionKey));
  }

  //------------------------------------------------------------------------------
  public static class RequestedCube {
    final IOlapBuilderCubeDef def;
    /**
     * Filled by registerRequestedFacts after construction.
     */
    final Set<IOlapBuilderBaseFactsDef> factsDefs = new HashSet<>();
    final OlapRegularCube cube;

    //------------------------------------------------------------------------------
    public RequestedCube(IOlapBuilderCubeDef def, OlapRegularCube cube) {
      this.def = def;
      this.cube = cube;
    }

    //------------------------------------------------------------------------------
    public String getNameX() {
      // With cube name X and facts for groups Sales and Stock: " :" becomes " : Sales", then " :
      // Sales, Stock", giving "X : Sales, Stock"; with no facts it gives "X :". Group order
      // follows HashSet iteration.
      String measureGroupNames = " :";
      int ii = 0;
      for (IOlapBuilderBaseFactsDef measureGroup : factsDefs) {
        measureGroupNames += (ii++ > 0) ? ", " : " ";
        measureGroupNames += measureGroup.getMeasureGroupName();
      }

      return cube.getNameX() + measureGroupNames;
    }
  }

  //------------------------------------------------------------------------------
  public static class URowsCommand {
    /**
     * Immutable record of one unresolved-rows command; the partition key may be null.
     */
    public final OlapRegularCube cube;
    public final M_FactsLocalMeasureGroupManager measureGroup;
    @Nullable
    public final IOlapBuilderTablePartitionKey tablePartitionKey;

    //------------------------------------------------------------------------------
    public URowsCommand(
        OlapRegularCube cube,
        M_FactsLocalMeasureGroupManager measureGroup,
        @Nullable IOlapBuilderTablePartitionKey tablePartitionKey
    ) {
      this.cube = cube;
      this.measureGroup = measureGroup;
      this.tablePartitionKey = tablePartitionKey;
    }
  }
}
//------------------------------------------------------------------------------
