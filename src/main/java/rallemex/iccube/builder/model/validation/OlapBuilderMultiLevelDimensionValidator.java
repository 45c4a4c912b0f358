/*
 * Validates a multi-level dimension. It runs the parent dimension checks, then looks at each
 * dynamic hierarchy and parent-child expression property. Only an expression that starts with a
 * backslash is checked, as a Java regular expression; blank or plain values pass.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.property.CdProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderMultiLevelDimensionValidator<T extends IOlapBuilderHierarchyDef>
        extends OlapBuilderDimensionValidator<T> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, @Nullable IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        // The base dimension checks run first, so their errors come before those for the
        // expressions.
        super.doValidate(context, cube, dimension);

        // This cast requires the dimension to be a multi-level dimension; any other kind throws
        // ClassCastException.
        OlapBuilderMultiLevelDimension dimDef = (OlapBuilderMultiLevelDimension) dimension;

        // Each call checks one property on its own and attaches any error to that property. A bad
        // pattern in one does not stop the rest from being checked.
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_COLUMN, dimDef.getDynHierIsColumn());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_NAME, dimDef.getDynHierName());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_LEVEL_NAME, dimDef.getDynHierLevelName());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_ALLMEMBER, dimDef.getDynHierAllMember());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_KEY, dimDef.getDynHierIsKey());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_ORDER, dimDef.getDynHierIsOrder());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_ORDER_BY_NAME, dimDef.getDynHierIsOrderByName());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_ORDER_DESC, dimDef.getDynHierIsOrderDesc());

        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_MISSING_ATTRIBUTE_NAME, dimDef.getDynMissingAttributeName());

        validateExpr(context, OlapBuilderMultiLevelDimension.IS_PARENT_CHILD_HIERARCHY, dimDef.getIsParentChildHierarchy());
        validateExpr(context, OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_ID_COL, dimDef.getParenChildIsIdCol());
        validateExpr(context, OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_KEY_COL, dimDef.getParentChildIsKeyCol());
        validateExpr(context, OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_PARENT_ID_COL, dimDef.getParentChildIsParentIdCol());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_ADD_ALL_MEMBER_TO_PARENT_CHILD, dimDef.getDynAddAllMemberToParentChild());
    }

    /**
     * Takes the raw expression text for one property and adds an error only if it is a
     * backslash-prefixed, invalid regular expression.
     */
    private void validateExpr(OlapBuilderValidationContext context, CdProperty prop, String expr) {
        // A null or blank expression means the property is not set, so there is nothing to check.
        if (CdStringUtils.isNullOrBlank(expr))
            return;

        // A leading backslash marks the rest of the expression as a regular expression
        if (expr.startsWith("\\"))
            validateNullableJavaRegExp(context, prop, expr.substring(1));
    }

}
