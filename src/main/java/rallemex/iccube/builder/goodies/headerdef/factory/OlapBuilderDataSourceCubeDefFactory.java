/*
 * Builds a header cube definition from a data source through a fixed sequence of hooks.
 * createCubeDefinition validates the settings, creates the data source and borrows an opened
 * connection from the pool. It then reads the fact table and the dimension tables, links each
 * table to the data source and assembles an OlapBuilderHeaderCube. The connection goes back to the
 * pool in a finally block, whether the build returns or throws. Subclasses supply the data source,
 * validation, fact table and dimension tables, and may override onCreateCubeDefinitionBegin. The
 * nested classes are JAXB-mapped holders for a facts file name and a dimension info.
 */
package rallemex.iccube.builder.goodies.headerdef.factory;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.factory.cube.OlapBuilderBaseCubeDefFactory;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.iccube.builder.goodies.headerdef.dimension.OlapBuilderHeaderDefinitionDimensionFactory;
import rallemex.iccube.builder.goodies.headerdef.measure.OlapBuilderMeasuresDefParser;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHeaderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderHeaderCube;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapBuilderDataSourceCubeDefFactory<CONNECTION extends IOlapBuilderConnection,
        DATASOURCE extends OlapBuilderBaseDataSource<CONNECTION>> extends OlapBuilderBaseCubeDefFactory {
    /**
     * Delegates with a null cube name and description, and with fact aggregation disabled.
     */
    protected OlapBuilderDataSourceCubeDefFactory() {
        this(null, null, false);
    }

    public OlapBuilderDataSourceCubeDefFactory(String cubeName, String cubeDescription,
                                               boolean aggregateDataSourceFacts) {
        super(cubeName, cubeDescription, aggregateDataSourceFacts);
    }

    @Override
    public IOlapBuilderHeaderCubeDef createCubeDefinition(OlapRuntimeContext context, OlapBuilderConnectionPool connectionPool,
                                                          OlapBuilderErrorManager errorManager) {
        // Validation runs before any connection is taken. Errors it records in the error manager
        // do not, by themselves, stop the steps below.
        validate(errorManager);
        DATASOURCE datasource = createDataSource();
        // The connection is obtained outside the try. If getting it throws, the finally block does
        // not run, so nothing is released.
        CONNECTION connection =
                connectionPool.getOrCreateOpenedConnection(context, datasource);
        try {
            // Runs with the opened connection before any table is read; the default implementation
            // does nothing.
            onCreateCubeDefinitionBegin(context, errorManager, connection, datasource);
            IOlapBuilderTabularDataDef factDataTable = getFactDataTable(connection, errorManager);
            // The fact table is linked to the data source before its selected columns are parsed
            // into measure definitions.
            datasource.link(factDataTable);
            List<IOlapBuilderMeasureDef> measureDefinitions =
                    OlapBuilderMeasuresDefParser.INSTANCE.parse(factDataTable.getSelectedColumns());
            OlapBuilderFacts<IOlapBuilderTabularDataDef> facts =
                    new OlapBuilderFacts<>("default", factDataTable, measureDefinitions, isAggregateDataSourceFacts());
            List<IOlapBuilderDimensionDef> dimensions = new ArrayList<>();
            for (CdPair<IOlapBuilderTabularDataDef, OlapBuilderXmlDefinitionDimensionInfo> cont :
                    getDimensionTables(connection, errorManager)) {
                // Each dimension table is linked to the same data source before a dimension
                // definition is built from the table, its info and the cube name.
                datasource.link(cont.fst);
                IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> dimDef =
                        OlapBuilderHeaderDefinitionDimensionFactory.create(cont.fst, cont.snd, getCubeName());
                dimensions.add(dimDef);
            }
            // The cube is created from the facts and dimensions. The same dimension list and the
            // data source are then added to it before it is returned.
            OlapBuilderHeaderCube cube = OlapBuilderHeaderCube.createCubeAndLinks(getCubeName(), getCubeDescription(),
                    facts, dimensions);
            cube.addDimensions(dimensions);
            cube.addDataSource(datasource);
            return cube;
        } finally {
            // Runs on both normal return and exception, so each call releases the connection it
            // obtained.
            connectionPool.releaseOpenedConnection(connection);
        }
    }

    /**
     * Called once per build. The returned source is used to get a pooled connection and is then
     * added to the resulting cube.
     */
    protected abstract DATASOURCE createDataSource();

    protected void onCreateCubeDefinitionBegin(OlapRuntimeContext context, OlapBuilderErrorManager errorManager, CONNECTION connection,
                                               DATASOURCE dataSource) {
    }

    /**
     * Each pair holds a table to link and the info used to build its dimension; list order becomes
     * the order of dimensions.
     */
    protected abstract List<CdPair<IOlapBuilderTabularDataDef, OlapBuilderXmlDefinitionDimensionInfo>> getDimensionTables(
            CONNECTION connection, OlapBuilderErrorManager errorManager);

    /**
     * Must return the table whose selected columns define the measures, since its columns are read
     * right after this call.
     */
    protected abstract IOlapBuilderTabularDataDef getFactDataTable(CONNECTION connection,
                                                                   OlapBuilderErrorManager errorManager);

    /**
     * Called first in every build, before the data source or connection exists, so it can only
     * check or adjust the factory's own settings.
     */
    protected abstract void validate(OlapBuilderErrorManager errorManager);

    /**
     * JAXB binds the fields directly, and fileName is declared as a required element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FactsDefinition {
        @XmlElement(name = "fileName", required = true)
        private String fileName;

        public FactsDefinition() {
        }

        public FactsDefinition(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {return this.fileName;}


        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Has only a getter, so the info is set through the constructor or by unmarshalling the
     * "dimensionInfo" element.
     */
    public static class DimensionDefinition {


        @XmlElement(name = "dimensionInfo", required = true)
        private OlapBuilderXmlDefinitionDimensionInfo dimensionInfo;

        public DimensionDefinition() {
        }

        public DimensionDefinition(OlapBuilderXmlDefinitionDimensionInfo dimensionInfo) {
            this.dimensionInfo = dimensionInfo;
        }

        public OlapBuilderXmlDefinitionDimensionInfo getDimensionInfo() {return this.dimensionInfo;}
    }
}
