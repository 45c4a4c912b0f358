/*
 * Validates a path hierarchy definition after the base hierarchy checks. It requires a path
 * column, which is then validated, a non-blank member separator and a key/name unmarshaller. It
 * also checks the member order settings and the level name pattern. Ordering members by column is
 * rejected outright, range indexing always produces an error, and level checks are skipped.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderPathHierarchyKeyNameStringUnmarshaller;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderPathHierarchy;
import rallemex.iccube.enums.OlapMemberOrderByType;

public class OlapBuilderPathHierarchyValidator extends OlapBuilderHierarchyValidator {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef hierarchy) {
        super.doValidate(context, dimension, hierarchy);

        // The cast assumes only path hierarchies reach this validator; any other type throws
        // ClassCastException.
        OlapBuilderPathHierarchy myHierarchy = (OlapBuilderPathHierarchy) hierarchy;
        IOlapBuilderDataColumnDef pathColumn = myHierarchy.getPathColumn();

        if (pathColumn == null) {
            // A missing path column is reported with the field name and the quoted hierarchy name,
            // and column validation is skipped for it.
            context.addError(OlapBuilderErrorCode.MISSING_ENTITY, "pathColumn", "path hierarchy '" + hierarchy.getName() + "'");
        }
        else {
            validateColumn(context, pathColumn);
        }

        String memberSeparator = myHierarchy.getMemberSeparator();
        // Null and blank separators get different error codes. For example, a separator of "  "
        // trims to empty and is reported as invalid, and the message carries the untrimmed value.
        if (memberSeparator == null) {
            context.addError(OlapBuilderErrorCode.MISSING_ENTITY, "memberSeparator", "path hierarchy '" + hierarchy.getName() + "'");
        }
        else if (memberSeparator.trim().isEmpty()) {
            context.addError(OlapBuilderErrorCode.PATH_HIERARCHY_INVALID_MEMBER_SEPARATOR, memberSeparator);
        }

        // The general order check runs first. A BY_COLUMN order can therefore produce errors from
        // it and also the not-yet-supported error below.
        validateLevelOrder(context, myHierarchy.getOrderMembersByType(), myHierarchy.getOrderMembersColumn());
        validatePatternLevelName(context, myHierarchy.getLevelNamePattern());

        OlapBuilderPathHierarchyKeyNameStringUnmarshaller keyNameStringUnmarshaller = myHierarchy.getKeyNameUnmarshaller();

        if (keyNameStringUnmarshaller == null) {
            context.addError(OlapBuilderErrorCode.MISSING_OR_UNKNOWN_ENTITY, "keyNameUnmarshaller", "path hierarchy '" + hierarchy.getName() + "'");
        }
        // Ordering members by a column is refused for path hierarchies regardless of which order
        // column is set.
        if (myHierarchy.getOrderMembersByType() == OlapMemberOrderByType.BY_COLUMN) {
            context.addError(OlapBuilderErrorCode.ORDER_BY_COLUMN_NOT_YET_SUPPORTED);
        }
    }

    @Override
    protected void validateLevels(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef hierarchy) {
        // Empty
    }

    /**
     * Any call to the range-indexing check adds an error, because path hierarchies cannot be
     * indexed by range.
     */
    @Override
    protected void validateIsIndexingByRange(OlapBuilderValidationContext context, IOlapBuilderHierarchyDef hierarchy) {
        context.addError(OlapBuilderErrorCode.RANGED_DIMENSION_NOT_SUPPORTED_FOR_PATH_HIERARCHY);
    }

    /**
     * As with parent-child hierarchies, the fact link is checked without levels.
     */
    @Override
    public void validateFactLink(OlapBuilderErrorManager errorManager, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef defaultHierarchy, IOlapBuilderDataViewLinksDef linksDef) {
        validateFactLinkWithoutLevels(errorManager, dimension, defaultHierarchy, linksDef);
    }

}
