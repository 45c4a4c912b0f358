/*
 * Holds the state an unload command shares while it runs: the schema logger, the file cleaner, the
 * cubes requested with their measure groups, the names of partitions unloaded so far and a current
 * task number. Subclasses supply the command name used in logs and errors. The collected partition
 * names feed an OlapSchemaUnloadPartitionsInfo built for a given loaded schema.
 */
package rallemex.iccube.builder;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class OlapBuilderUnloadEntityContext {

    private final Logger schemaLogger;
    private final OlapFileCleaner fileCleaner;
    private final List<RequestedCube> requestedCubes = new ArrayList<>();
    private final List<String> unloadedPartitions = new ArrayList<>();
    private int currentTask;

    public OlapBuilderUnloadEntityContext(Logger schemaLogger, OlapFileCleaner fileCleaner) {
        this.schemaLogger = schemaLogger;
        this.fileCleaner = fileCleaner;
    }

    public abstract String commandForLogsAndErrors();

    public Logger getSchemaLogger() {
        return schemaLogger;
    }

    public OlapFileCleaner getFileCleaner() {
        return fileCleaner;
    }

    public int getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(int currentTask) {
        this.currentTask = currentTask;
    }

    public void addRequestedCubes(OlapRegularCube cube, List<OlapFactMeasureGroupBaseManager> measureGroups) {
        requestedCubes.add(new RequestedCube(cube, measureGroups));
    }

    public List<RequestedCube> getRequestedCubes() {
        return requestedCubes;
    }

    public void registerAsUnloadedPartition(String partition) {
        // Appends are synchronized on the list itself, so several threads can register partitions
        // at once.
        synchronized (unloadedPartitions) {
            unloadedPartitions.add(partition);
        }
    }

    public OlapSchemaUnloadPartitionsInfo getUnloadPartitionsInfo(OlapSchema loadedSchema) {
        return new OlapSchemaUnloadPartitionsInfo(loadedSchema, unloadedPartitions);
    }

    /**
     * Pairs a cube with the measure groups requested for it.
     */
    public static class RequestedCube {

        public final OlapRegularCube cube;
        public final List<OlapFactMeasureGroupBaseManager> measureGroups;

        public RequestedCube(OlapRegularCube cube, List<OlapFactMeasureGroupBaseManager> measureGroups) {
            this.cube = cube;
            this.measureGroups = measureGroups;
        }

        public String getNameX() {
            // Appends the measure group names to the cube's getNameX value: for groups A and B the
            // suffix is " : A, B", and with no groups it is just " :".
            String measureGroupNames = " :";
            for (int ii=0; ii<measureGroups.size(); ++ii) {
                OlapFactMeasureGroupBaseManager measureGroup = measureGroups.get(ii);
                measureGroupNames += (ii > 0 ? ", " : " ") + measureGroup.getMeasureGroupName();
            }
            return cube.getNameX() + measureGroupNames;
        }
    }
}
