/*
 * Turns a plain list of dimension tables into the table-and-info pairs the cube builder loops
 * over. Subclasses only return the tables for a connection. The override then pairs each table
 * with a new dimension info built from the table's name, keeping the subclass's order.
 */
package rallemex.iccube.builder.goodies.headerdef.factory;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapBuilderBaseLineCubeDefFactory<CONNECTION extends IOlapBuilderConnection,
        DATASOURCE extends OlapBuilderBaseDataSource<CONNECTION>> extends
        OlapBuilderLineCubeDefFactory<CONNECTION, DATASOURCE> {

    protected OlapBuilderBaseLineCubeDefFactory() {
    }

    public OlapBuilderBaseLineCubeDefFactory(String cubeName, String cubeDescription,
                                             boolean aggregateDataSourceFacts) {
        super(cubeName, cubeDescription, aggregateDataSourceFacts);
    }

    @Override
    protected List<CdPair<IOlapBuilderTabularDataDef, OlapBuilderXmlDefinitionDimensionInfo>> getDimensionTables(
            CONNECTION connection, OlapBuilderErrorManager errorManager) {
        List<CdPair<IOlapBuilderTabularDataDef, OlapBuilderXmlDefinitionDimensionInfo>> list = new ArrayList<>();
        // Each table gets its own info object, built only from the table name. A list with
        // duplicate tables therefore yields separate pairs, each with its own info.
        for (IOlapBuilderTabularDataDef dimension : getDimensionTables(connection)) {
            OlapBuilderXmlDefinitionDimensionInfo dimensionInfo =
                    new OlapBuilderXmlDefinitionDimensionInfo(dimension.getName());
            CdPair<IOlapBuilderTabularDataDef, OlapBuilderXmlDefinitionDimensionInfo> item =
                    new CdPair<>(dimension, dimensionInfo);
            list.add(item);
        }
        return list;
    }

    /**
     * Called once from the paired overload, which is called once per cube build. An empty list
     * gives a cube with no dimensions.
     */
    protected abstract List<IOlapBuilderTabularDataDef> getDimensionTables(CONNECTION connection);
}
