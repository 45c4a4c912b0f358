package rallemex.iccube.builder.factory.cube;

import rallemex.common.xml.CdXmlSerializable;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderHeaderCubeDef;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

/**
 * Factory for a cube definition that is persisted as XML and identified in messages through its
 * contextual visual id.
 */
public interface IOlapBuilderCubeDefFactory extends CdXmlSerializable, IOlapContextual {
    String getCubeName();

    String getCubeDescription();

    /**
     * Builds a new header cube definition using the given runtime context and connection pool and
     * reports problems to the given error manager.
     */
    IOlapBuilderHeaderCubeDef createCubeDefinition(
            OlapRuntimeContext context,
            OlapBuilderConnectionPool connectionPool,
            OlapBuilderErrorManager errorManager
    );
}
