/*
 * Turns the property lists of category declarations into OlapCategoryMemberProperties and
 * OlapCategoryHierarchyProperties. Each public method starts from defaults and walks the
 * properties in order, matching names case-insensitively. Each value goes to a private converter
 * that accepts only certain literal kinds. An unknown name or an unsupported value raises an
 * OlapCompilationException naming the category member id. A property given twice is applied twice,
 * so the last value wins.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryProperty;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import org.jetbrains.annotations.Nullable;

public abstract class MdxCreateCategoryExpressionCompilerHelper {
    public static OlapCategoryMemberProperties compileMemberProperties(OlapCompilationContext context, String categoryMemberId, @Nullable MdxSelectCategoryProperties properties) {
        // Both flags default to false, which is also the result when properties is null.
        boolean addChildren = false;
        boolean addDescendant = false;

        if (properties != null) {
            for (final MdxSelectCategoryProperty mdxProperty : properties.getProperties()) {
                if ("ADD_CHILDREN".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    // ADD_CHILDREN and ADD_DESCENDANTS share one converter and differ only in the
                    // error code reported for a bad value.
                    addChildren = compileAddChildrenProperty(context, categoryMemberId, mdxProperty.getValue(), OlapErrorCode.INVALID_ADD_CHILDREN);
                } else if ("ADD_DESCENDANTS".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    addDescendant = compileAddChildrenProperty(context, categoryMemberId, mdxProperty.getValue(), OlapErrorCode.INVALID_ADD_DESCENDANTS);
                } else {
                    // Any other property name stops compilation instead of being ignored.
                    throw new OlapCompilationException(context, OlapErrorCode.CAT_MEMBER_PROPERTY_UNKNOWN, categoryMemberId, mdxProperty.getResolvedName());
                }
            }
        }

        return new OlapCategoryMemberProperties(addChildren, addDescendant);
    }

    /**
     * Accepts true and false literals and long literals, where any non-zero value is true: 0 gives
     * false, while 2 or -1 gives true. A string literal gives true only for true or yes in any
     * letter case, so no or 1 gives false. Any other expression kind raises the caller's error
     * code with the expression's MDX text.
     */
    private static boolean compileAddChildrenProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression, OlapErrorCode ERROR) {
        if (expression instanceof MdxTrueLiteralExpression) {
            return true;
        } else if (expression instanceof MdxFalseLiteralExpression) {
            return false;
        } else if (expression instanceof MdxLongLiteralExpression value) {
            return value.value() != 0;
        } else if (expression instanceof MdxStringLiteralExpression stringLiteral) {
            final String svalue = stringLiteral.value();
            return "true".equalsIgnoreCase(svalue) || "yes".equalsIgnoreCase(svalue);
        }

        throw new OlapCompilationException(context, ERROR, expression.asMdx(), id);
    }

    public static OlapCategoryHierarchyProperties compileHierarchyProperties(OlapCompilationContext context, String categoryMemberId, @Nullable MdxSelectCategoryProperties properties) {
        // These defaults apply when a property is absent; the description stays null unless one is
        // given.
        String defaultMemberName = "All-M";
        String levelNamePattern = "L - ${hierarchyName} - ${levelDepth}";
        String description = null;

        if (properties != null) {
            for (final MdxSelectCategoryProperty mdxProperty : properties.getProperties()) {
                if ("DEFAULT_MEMBER_NAME".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    // Each recognised property overwrites its default, so later duplicates replace
                    // earlier ones.
                    defaultMemberName = compileDefaultMemberNameProperty(context, categoryMemberId, mdxProperty.getValue());
                } else if ("LEVEL_NAME_PATTERN".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    levelNamePattern = compileLevelNamePatternProperty(context, categoryMemberId, mdxProperty.getValue());
                } else if ("DESCRIPTION".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    description = compileDescriptionProperty(context, categoryMemberId, mdxProperty.getValue());
                } else {
                    // Hierarchy properties report unknown names with their own error code,
                    // separate from the one used for member properties.
                    throw new OlapCompilationException(context, OlapErrorCode.CAT_HIERARCHY_PROPERTY_UNKNOWN, categoryMemberId, mdxProperty.getResolvedName());
                }
            }
        }

        return new OlapCategoryHierarchyProperties(defaultMemberName, levelNamePattern, description);
    }

    private static String compileDefaultMemberNameProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        // Only string literals are accepted. A value that OlapCaseInsensitiveName.equals matches
        // to all is rejected with a distinct error code rather than the generic invalid-value
        // code.
        if (expression instanceof MdxStringLiteralExpression value) {
            final String svalue = value.value();
            if (OlapCaseInsensitiveName.equals("all", svalue)) {
                throw new OlapCompilationException(context, OlapErrorCode.INVALID_DEFAULT_MEMBER_NAME_ALL, id);
            } else {
                return svalue;
            }
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_DEFAULT_MEMBER_NAME, expression.asMdx(), id);
    }

    private static String compileLevelNamePatternProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        // Any string literal is returned unchanged, with no check of its content; other expression
        // kinds fail.
        if (expression instanceof MdxStringLiteralExpression value) {
            final String svalue = value.value();
            return svalue;
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_LEVEL_NAME_PATTERN, expression.asMdx(), id);
    }

    private static String compileDescriptionProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        // The description follows the same string-literal-only rule as the level name pattern, but
        // reports its own error code.
        if (expression instanceof MdxStringLiteralExpression value) {
            final String svalue = value.value();
            return svalue;
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_DESCRIPTION, expression.asMdx(), id);
    }
}
