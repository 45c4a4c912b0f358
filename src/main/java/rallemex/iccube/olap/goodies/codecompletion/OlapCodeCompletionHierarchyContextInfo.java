/*
 * Schema context narrowed to one dimension and hierarchy, both returned unchanged by their
 * getters. notAuthorized is inherited from the schema class, so the denied form loses the
 * dimension, the hierarchy and the schema. Its empty token is always null, because this
 * constructor passes none.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.schema.OlapSchema;

public class OlapCodeCompletionHierarchyContextInfo extends OlapCodeCompletionSchemaContextInfo {

    private final OlapDimension dimension;
    private final OlapHierarchy hierarchy;

    public OlapCodeCompletionHierarchyContextInfo(OlapEngineRequestContext context, OlapSchema schema, OlapDimension dimension, OlapHierarchy hierarchy) {
        super(context, schema);
        this.dimension = dimension;
        this.hierarchy = hierarchy;
    }

    @Override
    public OlapDimension getDimension() {
        return dimension;
    }

    @Override
    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }
}
