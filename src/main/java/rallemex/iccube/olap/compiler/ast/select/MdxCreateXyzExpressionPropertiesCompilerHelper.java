/*
 * Turns the optional property list of an MDX member definition into one OlapCellProperties value.
 * compileProperties walks the properties in order and sends eleven well-known names, matched
 * ignoring case, to dedicated converters. Each converter accepts only certain literal or
 * identifier shapes. Every other name goes through OlapCellPropertyManager, and its value
 * expression is compiled by the compilation context. Any shape a converter does not accept raises
 * OlapCompilationException carrying the expression's MDX text and the member id. The static
 * format-string table is filled once at class load and is read only when a format-string property
 * is written as a bare identifier.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNameExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxAggrTypeExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxCubeExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMemberProperties;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMemberProperty;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.entity.cmember.OlapScopeIsolation;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyManager;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.properties.cell.OlapFormatStringName;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
public abstract class MdxCreateXyzExpressionPropertiesCompilerHelper {
    /**
     * Maps each of the five OlapFormatStringName constants listed below, keyed by the constant's
     * own name, to that constant; hackFormatString reads it.
     */
    private static final Map<String, OlapFormatStringName> FORMAT_STRING_NAMES = new CdCaseInsensitiveHashMap<>();

    static {
        FORMAT_STRING_NAMES.put(OlapFormatStringName.Fixed.name(), OlapFormatStringName.Fixed);
        FORMAT_STRING_NAMES.put(OlapFormatStringName.Percent.name(), OlapFormatStringName.Percent);
        FORMAT_STRING_NAMES.put(OlapFormatStringName.Standard.name(), OlapFormatStringName.Standard);
        FORMAT_STRING_NAMES.put(OlapFormatStringName.Currency.name(), OlapFormatStringName.Currency);
        FORMAT_STRING_NAMES.put(OlapFormatStringName.Scientific.name(), OlapFormatStringName.Scientific);
    }

    /**
     * Builds the cell properties for the member identified by calcMemberId. With null properties
     * the result has visible 1, solveOrder 0, an empty custom list and null for every other field.
     * If a well-known name is given twice, the later value overwrites the earlier one, while
     * custom properties are appended in source order.
     */
    public static OlapCellProperties compileProperties(OlapCompilationContext context, String calcMemberId, @Nullable MdxSelectMemberProperties<?> properties) {
        List<OlapCellPropertyValue> cellProperties = new ArrayList<>();

        String caption = null;
        String description = null;
        String displayFolder = null;
        String associatedMeasureGroup = null;
        List<OlapEntityIdentifier> nonEmptyBehavior = null;
        // visible and solveOrder are primitives with defaults of 1 and 0; the other fields stay
        // null so that an absent property can be told apart from a given one.
        int visible = 1;
        int solveOrder = 0;
        Boolean isCached = null;
        OlapScopeIsolation scopeIsolation = null;
        OlapAggregationType aggregation = null;
        Boolean emptyIsZero = null;

        if (properties != null) {
            // The first converter or compileProperty call that throws aborts the whole loop, so
            // one bad property fails the entire definition.
            for (MdxSelectMemberProperty mdxProperty : properties.getProperties()) {
                String resolvedName = mdxProperty.getResolvedName();
                if ("CAPTION".equalsIgnoreCase(resolvedName)) {
                    caption = compileCaptionProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("DESCRIPTION".equalsIgnoreCase(resolvedName)) {
                    description = compileDescriptionProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("DISPLAY_FOLDER".equalsIgnoreCase(resolvedName)) {
                    displayFolder = compileDisplayFolderProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("ASSOCIATED_MEASURE_GROUP".equalsIgnoreCase(resolvedName)) {
                    associatedMeasureGroup = compileAssociatedMeasureGroupProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("NON_EMPTY_BEHAVIOR".equalsIgnoreCase(resolvedName)) {
                    nonEmptyBehavior = compileNonEmptyBehaviorProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("VISIBLE".equalsIgnoreCase(resolvedName)) {
                    visible = compileVisibleProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("SOLVE_ORDER".equalsIgnoreCase(resolvedName)) {
                    solveOrder = compileSolveOrderProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("REQUEST_CACHED".equalsIgnoreCase(resolvedName)) {
                    isCached = compileCachedProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("SCOPE_ISOLATION".equalsIgnoreCase(resolvedName)) {
                    scopeIsolation = compileScopeIsolationProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("AGGREGATION".equalsIgnoreCase(resolvedName)) {
                    aggregation = compileAggregationProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("EMPTY_IS_ZERO".equalsIgnoreCase(resolvedName)) {
                    emptyIsZero = compileEmptyAsZeroProperty(context, calcMemberId, mdxProperty.getValue());
                } else {
                    // add it to properties
                    OlapCellPropertyValue property = compileProperty(context, calcMemberId, mdxProperty);
                    // Only names outside the eleven handled above reach this point;
                    // compileProperty has already rejected unknown and read-only names by
                    // throwing.
                    cellProperties.add(property);
                }
            }
        }

        return new OlapCellProperties(caption, description,
                displayFolder, associatedMeasureGroup,
                nonEmptyBehavior, visible, solveOrder,
                isCached, scopeIsolation,
                aggregation, emptyIsZero,
                cellProperties
        );
    }

    /**
     * Accepts an aggregation keyword token, a string literal, a one-part identifier or a function
     * name. The text is upper-cased, a leading AGGR_ is removed, and the rest is looked up with
     * OlapAggregationType.valueOf. For example, 'aggr_sum' becomes AGGR_SUM, then SUM, and is
     * accepted only if the enum has a SUM constant. A multi-part identifier leaves value null and
     * goes straight to the error.
     */
    private static OlapAggregationType compileAggregationProperty(OlapCompilationContext context, String id, MdxExpression expression) {
        String value = null;
        if (expression instanceof MdxAggrTypeExpression aggrExpr) {
            value = aggrExpr.getFirstToken().getLexeme();
        } else if (expression instanceof MdxStringLiteralExpression stringExpr) {
            value = stringExpr.value();
        } else if (expression instanceof MdxIdentifierExpression identExpr) {
            if (identExpr.getPartCount() == 1) {
                CdMdxIdentifierToken part = identExpr.getPart(0);
                value = part.getLexeme();
            }
        } else if (expression instanceof MdxFunctionNameExpression funcExpr) {
            value = funcExpr.getName();
        }

        if (value != null) {
            value = value.toUpperCase();
        }
        if (value != null && value.startsWith("AGGR_")) {
            value = value.substring("AGGR_".length());
        }

        if (value != null) {
            try {
                // valueOf throws IllegalArgumentException for unknown names; catching it lets the
                // method report INVALID_AGGREGATION_TYPE with the source MDX rather than a raw
                // Java exception.
                OlapAggregationType aggrType = OlapAggregationType.valueOf(value);
                return aggrType;
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_AGGREGATION_TYPE, expression.asMdx(), id);
    }

    /**
     * Only a cube expression is accepted, and it maps to OlapScopeIsolation.CUBE; every other
     * expression is a compilation error.
     */
    private static OlapScopeIsolation compileScopeIsolationProperty(OlapCompilationContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxCubeExpression) {
            return OlapScopeIsolation.CUBE;
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_SCOPE_ISOLATION, expression.asMdx(), id);
    }

    /**
     * TRUE and FALSE literals map directly, and a long literal is true when non-zero, so 0 gives
     * false and 5 gives true. A string is true only for "true" or "yes" in any case; any other
     * string, such as "no" or "1", gives false rather than an error. Any other expression throws.
     */
    private static boolean compileCachedProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxTrueLiteralExpression) {
            return true;
        } else if (expression instanceof MdxFalseLiteralExpression) {
            return false;
        } else if (expression instanceof MdxLongLiteralExpression longExpr) {
            return longExpr.value() != 0;
        } else if (expression instanceof MdxStringLiteralExpression stringExpr) {
            String svalue = stringExpr.value();
            return "true".equalsIgnoreCase(svalue) || "yes".equalsIgnoreCase(svalue);
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_REQUEST_CACHED, expression.asMdx(), id);
    }

    /**
     * Only a string literal is accepted, and its value is returned unchanged; identifiers and
     * expressions are rejected.
     */
    private static String compileCaptionProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression value) {
            String svalue = value.value();
            return svalue;
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_CAPTION, expression.asMdx(), id);
    }

    /**
     * Same rule as the caption: the value must be a string literal, which is returned as is.
     */
    private static String compileDescriptionProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression value) {
            String svalue = value.value();
            return svalue;
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_CAPTION, expression.asMdx(), id);
    }

    /**
     * Accepts only a string literal; its text is returned untouched.
     */
    private static String compileDisplayFolderProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression value) {
            String svalue = value.value();
            return svalue;
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_DISPLAY_FOLDER, expression.asMdx(), id);
    }

    /**
     * Accepts a string literal, or a one-part identifier such as [Sales], which yields its name as
     * plain text. A multi-part identifier fails the part-count test and falls through to the
     * error.
     */
    private static String compileAssociatedMeasureGroupProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression value) {
            String svalue = value.value();
            return svalue;
        } else if (expression instanceof MdxIdentifierExpression value && value.getPartCount() == 1) {
            String svalue = value.getLastPartAsString();
            return svalue;
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_ASSOCIATED_MEASURE_GROUP, expression.asMdx(), id);
    }

    /**
     * Returns a one-element list for a single identifier. For a set, every element must be an
     * identifier that converts to a non-null OlapEntityIdentifier. For example, {[A], [B]} yields
     * two identifiers. {[A], 1} collects one identifier for two elements and is rejected. An empty
     * set {} collects zero and is also rejected.
     */
    private static List<OlapEntityIdentifier> compileNonEmptyBehaviorProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxIdentifierExpression) {
            OlapEntityIdentifier mg = getNonEmptyBehaviorMeasure((MdxIdentifierExpression) expression);
            if (mg != null) {
                return Collections.singletonList(mg);
            }
        }
        if (expression instanceof MdxSetExpression setExpr) {
            List<MdxExpression> exprs = setExpr.getExprs();
            List<OlapEntityIdentifier> mgs = new ArrayList<>();
            for (MdxExpression expr : exprs) {
                if (expr instanceof MdxIdentifierExpression) {
                    OlapEntityIdentifier mg = getNonEmptyBehaviorMeasure((MdxIdentifierExpression) expr);
                    if (mg != null) {
                        mgs.add(mg);
                    }

                }
            }
            // Comparing the two sizes ensures that no element was silently dropped, whether it was
            // not an identifier or converted to null.
            if (mgs.size() > 0 && mgs.size() == exprs.size()) {
                return mgs;
            }
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_NON_EMPTY_BEHAVIOR, expression.asMdx(), id);
    }

    /**
     * Delegates to MdxEntityCompiler.createOlapIdentifier; callers treat a null result as an
     * unusable entry.
     */
    private static OlapEntityIdentifier getNonEmptyBehaviorMeasure(MdxIdentifierExpression idExpr) {
        return MdxEntityCompiler.createOlapIdentifier(idExpr);
    }

    /**
     * A long literal is narrowed to int. A string literal is parsed with Integer.parseInt, so '0'
     * gives 0; a non-numeric string such as 'yes' drops through to INVALID_VISIBLE.
     */
    private static int compileVisibleProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxLongLiteralExpression value) {
            return (int) value.value();
        } else if (expression instanceof MdxStringLiteralExpression) {
            try {
                MdxStringLiteralExpression stringExpr = (MdxStringLiteralExpression) expression;
                String svalue = stringExpr.value();
                return Integer.parseInt(svalue);
            } catch (NumberFormatException e) {
                // invalid throws exception
            }
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_VISIBLE, expression.asMdx(), id);
    }

    /**
     * Stricter than REQUEST_CACHED: only TRUE or FALSE literals are allowed, so numbers and
     * strings raise INVALID_EMPTY_IS_ZERO.
     */
    private static boolean compileEmptyAsZeroProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxTrueLiteralExpression) {
            return true;
        }
        if (expression instanceof MdxFalseLiteralExpression) {
            return false;
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_EMPTY_IS_ZERO, expression.asMdx(), id);
    }

    /**
     * Accepts a long literal, a numeric string literal, or a signed long literal. A string that
     * fails to parse does not throw here; it falls through the unary check and reaches the final
     * INVALID_SOLVE_ORDER error.
     */
    private static int compileSolveOrderProperty(OlapCompilationExceptionContext context, String id, MdxExpression expression) {
        if (expression instanceof MdxLongLiteralExpression value) {
            return (int) value.value();
        } else if (expression instanceof MdxStringLiteralExpression) {
            try {
                MdxStringLiteralExpression stringExpr = (MdxStringLiteralExpression) expression;
                String svalue = stringExpr.value();
                return Integer.parseInt(svalue);
            } catch (NumberFormatException e) {
                // invalid throws exception
            }
        }
        // A signed number reaches the compiler as a unary operator call, not as a literal, so the
        // sign is applied here: -5 has kind MINUS and operand 5, giving -1 * 5 = -5. Other
        // operators, or a non-literal operand, fall through to the error.
        if (expression instanceof MdxUnaryOperatorCallExpression expr) {
            MdxExpression operand = expr.operand();
            CdMdxTokenKind kind = expr.getFirstToken().getKind();
            if (kind == CdMdxTokenKind.MINUS || kind == CdMdxTokenKind.PLUS) {
                if (operand instanceof MdxLongLiteralExpression longExpr) {
                    return (kind == CdMdxTokenKind.MINUS ? -1 : 1) * (int) longExpr.value();
                }
            }
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_SOLVE_ORDER, expression.asMdx(), id);
    }

    /**
     * Looks the property up by its resolved name; an unknown name or a read-only property is
     * rejected before its value is compiled. For a format-string property written as a bare
     * identifier, hackFormatString may first turn it into a string literal. The value is then
     * compiled by the context, and the property value is created from the compiled instruction
     * together with the MDX text of that instruction's location range.
     */
    private static OlapCellPropertyValue compileProperty(OlapCompilationContext context, String id, MdxSelectMemberProperty property) {
        OlapCellProperty cellProperty = OlapCellPropertyManager.getProperty(property.getResolvedName());
        if (cellProperty == null) {
            throw new OlapCompilationException(context, OlapErrorCode.CELL_PROPERTY_UNKNOWN_X, property.getResolvedName(), id);
        } else if (cellProperty.isReadOnly()) {
            throw new OlapCompilationException(context, OlapErrorCode.CELL_PROPERTY_READ_ONLY, cellProperty.getName());
        } else {
            MdxExpression expression = property.getValue();
            // Without this rewrite, FORMAT_STRING = Percent would be compiled as a reference to an
            // entity named Percent instead of the named format.
            if (cellProperty.isFormatString() && expression instanceof MdxIdentifierExpression fsID) {
                expression = hackFormatString(fsID);
            }

            OlapInstr value = context.compile(expression);
            return cellProperty.createValue(value.getLocationRange().mdx(), value);
        }
    }

    /**
     * A one-part identifier whose name is in FORMAT_STRING_NAMES becomes a new string literal
     * token placed at the identifier's location. The enum constant's name is passed for both text
     * arguments of CdMdxStringToken. Any other identifier is returned unchanged and is compiled as
     * an ordinary identifier.
     */
    private static MdxExpression hackFormatString(MdxIdentifierExpression id) {
        if (id.getPartCount() == 1) {
            // convert to a string
            String fsID = id.getLastPartAsString();
            OlapFormatStringName name = FORMAT_STRING_NAMES.get(fsID);
            if (name != null) {
                // convert id to string literal
                return new MdxStringLiteralExpression(
                        new CdMdxStringToken(
                                id.getFirstToken().getLocation(),
                                name.name(),
                                name.name()
                        )
                );
            }
        }

        return id;
    }
}
