/*
 * Cube factory over tables already held in memory. The data source, fact table and dimension
 * tables are fixed at construction, and the hooks return them without using the connection. It
 * reports no line definitions, so the inherited validation records no errors. The base class pairs
 * each dimension table with a name-only dimension info.
 */
package rallemex.iccube.builder.goodies.headerdef.factory;

import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryConnection;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OlapBuilderMemoryHeaderCubeDefFactory extends
        OlapBuilderBaseLineCubeDefFactory<OlapBuilderInMemoryConnection, OlapBuilderInMemoryDataSource> {
    private final OlapBuilderInMemoryDataSource dataSource;
    private final IOlapBuilderTabularDataDef facts;
    private final List<IOlapBuilderTabularDataDef> dimensions;

    public OlapBuilderMemoryHeaderCubeDefFactory(String cubeName, String cubeDescription,
                                                 boolean aggregateDataSourceFacts, OlapBuilderInMemoryDataSource dataSource,
                                                 IOlapBuilderTabularDataDef facts, IOlapBuilderTabularDataDef... dimensions) {
        // Arrays.asList wraps the varargs array, so the list is fixed-size and backed by that
        // array.
        this(cubeName, cubeDescription, aggregateDataSourceFacts, dataSource, facts, Arrays.asList(dimensions));
    }

    public OlapBuilderMemoryHeaderCubeDefFactory(String cubeName, String cubeDescription,
                                                 boolean aggregateDataSourceFacts, OlapBuilderInMemoryDataSource dataSource,
                                                 IOlapBuilderTabularDataDef facts, List<IOlapBuilderTabularDataDef> dimensions) {
        super(cubeName, cubeDescription, aggregateDataSourceFacts);
        this.dataSource = dataSource;
        this.facts = facts;
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // up in the next build.
        this.dimensions = dimensions;
    }

    @Override
    protected List<IFileLineDefinition> getDefinitions() {
        return Collections.emptyList();
    }

    @Override
    protected OlapBuilderInMemoryDataSource createDataSource() {
        // Every build gets this same instance, so each build links its tables to it and adds it to
        // the new cube.
        return dataSource;
    }

    @Override
    protected List<IOlapBuilderTabularDataDef> getDimensionTables(OlapBuilderInMemoryConnection connection) {
        return dimensions;
    }

    @Override
    protected IOlapBuilderTabularDataDef getFactDataTable(OlapBuilderInMemoryConnection connection,
                                                          OlapBuilderErrorManager errorManager) {
        return facts;
    }

    @Override
    public String getContextVisualId() {
        // Uses the simple class name, so every instance of this class reports the same id.
        return getClass().getSimpleName();
    }
}
