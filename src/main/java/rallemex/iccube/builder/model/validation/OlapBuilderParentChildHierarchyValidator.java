/*
 * Validates a parent-child hierarchy definition by running the base hierarchy checks and then
 * checking the member name, member key, parent node id and node id columns. It reports an error
 * when the node id and parent node id columns have different types. It also checks the level name
 * pattern and the properties. Level checks and range-indexing checks are turned off, and fact
 * links are validated without levels.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;

public class OlapBuilderParentChildHierarchyValidator extends OlapBuilderHierarchyValidator {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef hierarchy) {
        super.doValidate(context, dimension, hierarchy);

        // The cast assumes this validator is only given parent-child hierarchies; any other
        // hierarchy type throws ClassCastException here.
        OlapBuilderParentChildHierarchy myHierarchy = (OlapBuilderParentChildHierarchy) hierarchy;

        // Each required column is checked on its own, so all missing fields are reported in one
        // pass rather than stopping at the first.
        validateNotNullField(context, OlapBuilderParentChildHierarchy.MEMBER_NAME, myHierarchy.getMemberName());
        validateNotNullField(context, OlapBuilderParentChildHierarchy.MEMBER_KEY, myHierarchy.getMemberKey());
        validateNotNullField(context, OlapBuilderParentChildHierarchy.PARENT_NODE_ID, myHierarchy.getParentId());
        validateNotNullField(context, OlapBuilderParentChildHierarchy.NODE_ID, myHierarchy.getId());

        validateColumn(context, myHierarchy.getMemberName());
        validateColumn(context, myHierarchy.getMemberKey());
        validateColumn(context, myHierarchy.getParentId());
        validateColumn(context, myHierarchy.getId());

        // The null guards stop this check from adding a second error for a column already reported
        // as missing. For example, an id column of one type and a parent id column of another add
        // one error on the parent id field, citing the hierarchy name, the id type and then the
        // parent id type.
        if (myHierarchy.getParentId() != null && myHierarchy.getId() != null && (myHierarchy.getParentId().getType() != myHierarchy.getId().getType())) {
            context.addError(OlapBuilderParentChildHierarchy.PARENT_NODE_ID, OlapBuilderErrorCode.PARENT_CHILD_HIER_PARENT_ID_MISMATCH, myHierarchy.getName(), myHierarchy.getId().getType(), myHierarchy.getParentId().getType());
        }

        validatePatternLevelName(context, myHierarchy.getLevelNamePattern());

        validateProperties(context, myHierarchy, myHierarchy.getProperties());
    }

    /**
     * Overridden to do nothing, so no level rules from the base class apply to this hierarchy
     * type.
     */
    @Override
    protected void validateLevels(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef hierarchy) {
        // Empty
    }

    /**
     * Overridden to do nothing, so range indexing adds no error here, unlike path hierarchies.
     */
    @Override
    protected void validateIsIndexingByRange(OlapBuilderValidationContext context, IOlapBuilderHierarchyDef hierarchy) {
        // Empty
    }

    /**
     * Fact links are checked with the level-free variant, matching the disabled level validation
     * above.
     */
    @Override
    public void validateFactLink(OlapBuilderErrorManager errorManager, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef defaultHierarchy, IOlapBuilderDataViewLinksDef linksDef) {
        validateFactLinkWithoutLevels(errorManager, dimension, defaultHierarchy, linksDef);
    }

}
