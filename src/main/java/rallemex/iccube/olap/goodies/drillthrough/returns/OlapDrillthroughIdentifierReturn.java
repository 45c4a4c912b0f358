/*
 * Drillthrough return for a plain identifier rather than a function call. setup evaluates the
 * identifier and keeps either a dimension or a measure member. When the entity is unknown, it
 * retries without the last part, reading a trailing name or key part as a request for only the
 * dimension's name or only its key. createProcessors then turns whatever setup stored into
 * processors, so setup must run first. The static overloads build the same processor lists for
 * callers that already hold a dimension or a measure.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughIdentifierReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughMeasureReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughMultiKeyReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughNameReturnProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughIdentifierReturn extends OlapDrillthroughReturn {
    private final MdxIdentifierExpression id;
    private final OlapInstr attributeInstr;
    @Nullable
    private OlapDimension dimension;
    /**
     * Null means no restriction. It is true only when the trailing part was name, which drops the
     * multi-key processor.
     */
    @Nullable
    private Boolean dimensionNameOnly;
    /**
     * Set to true only for a trailing key part, which drops the name processor.
     */
    @Nullable
    private Boolean dimensionKeyOnly;
    @Nullable
    private OlapMeasureMember measure;

    public OlapDrillthroughIdentifierReturn(MdxDrillthroughIdentifierReturnExpression returnExpression, OlapInstr attributeInstr) {
        super(returnExpression);
        id = returnExpression.getIdentifier();
        this.attributeInstr = attributeInstr;
    }

    @Override
    public void setup(OlapEvaluationContext context) {
        OlapEntity attribute = null;
        try {
            attribute = attributeInstr.execute(context);
        } catch (OlapEvaluationException ex) {
            // Only an unknown-entity failure triggers the name/key retry; any other evaluation
            // error propagates unchanged.
            if (ex.isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)) {
                attribute = executeForNameKey(context);
                // The retry has already stored dimension and its flag, so setup stops here. When
                // the retry fails, the original exception is thrown rather than one from the
                // retry.
                if (attribute != null)
                    return;
            }
            throw ex;
        }
        // The resolved entity must be a dimension or a measure member; anything else is reported
        // as DRILLTHROUGH_DIM_ATTRIBUTE_TYPE_MISMATCH with the expression's MDX.
        if (attribute instanceof OlapDimension) {
            dimension = (OlapDimension) attribute;
        } else if (attribute instanceof OlapMeasureMember) {
            measure = (OlapMeasureMember) attribute;
        } else
            throw new OlapEvaluationException(
                    getLocationRange(),
                    OlapErrorCode.DRILLTHROUGH_DIM_ATTRIBUTE_TYPE_MISMATCH,
                    returnExpression.asMdx()
            );
    }

    /**
     * Called when the id could not be resolved as an entity. Tries, with the last part of the id removed:
     * <ul>
     *     <li>a last part "name" (ex: [account].name): the dimension name only</li>
     *     <li>a last part starting with "key" (ex: [account].key_id): the dimension key only</li>
     * </ul>
     *
     * @param context evaluation context.
     * @return the resolved dimension, or null if none.
     */
    @Nullable
    private OlapEntity executeForNameKey(OlapEvaluationContext context) {
        // Only an identifier instruction can drop its last part, so any other instruction gets no
        // fallback.
        if (!(attributeInstr instanceof OlapIdentifierInstr)) return null;

        // No fallback is tried when isLastPartDefinedAsKey is true for the id.
        if (id.isLastPartDefinedAsKey()) return null;

        String lastPart = id.getLastPartAsString();
        OlapIdentifierInstr instr = null;
        boolean forName = false;
        boolean forKey = false;
        // The match ignores case, so Name and NAME also qualify, but only when they form the whole
        // part.
        if (lastPart.equalsIgnoreCase("name")) {
            instr = ((OlapIdentifierInstr) attributeInstr).removeLastPart();
            forName = true;
            forKey = false;
        } else if (lastPart.toLowerCase().startsWith("key")) {
            instr = ((OlapIdentifierInstr) attributeInstr).removeLastPart();
            forName = false;
            forKey = true;
        }
        // Reached when neither pattern matched, or when removeLastPart gave null.
        if (instr == null) return null;

        // Any failure of the shortened id, or a result that is not a dimension, returns null so
        // that setup rethrows the original error. The fields are set only on success.
        try {
            OlapEntity attribute = instr.execute(context);
            if (!(attribute instanceof OlapDimension)) return null;
            dimension = (OlapDimension) attribute;
            if (forName)
                dimensionNameOnly = true;
            else if (forKey)
                dimensionKeyOnly = true;
            return attribute;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        // Dimension is checked first if both are set; a single setup call stores only one of them.
        if (dimension != null)
            return createProcessors(nameContext, true, getUserDefinedColumnName(), dimension, dimensionNameOnly, dimensionKeyOnly);
        else if (measure != null)
            return createProcessors(nameContext, true, getUserDefinedColumnName(), measure);
        else
            throw new RuntimeException("internal error: inconsistent drillthrough processing");
    }

    public static List<OlapDrillthroughReturnProcessor> createProcessors(
            OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName, OlapDimension dimension
    ) {
        // Both flags are null, so the list holds the multi-key processor followed by the name
        // processor.
        return createProcessors(nameContext, specifiedInRequest, userDefinedName, dimension, null, null);
    }

    public static List<OlapDrillthroughReturnProcessor> createProcessors(
            OlapNameContext nameContext,
            boolean specifiedInRequest,
            @Nullable String userDefinedName,
            OlapDimension dimension,
            @Nullable Boolean dimensionNameOnly,
            @Nullable Boolean dimensionKeyOnly
    ) {
        // Name-only gives just the name processor, and key-only gives just the multi-key
        // processor. Neither flag gives both, multi-key first. Both flags true would give an empty
        // list.
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        if (dimensionNameOnly == null || !dimensionNameOnly)
            processors.add(new OlapDrillthroughMultiKeyReturnProcessor(nameContext, specifiedInRequest, userDefinedName, false, dimension));
        if (dimensionKeyOnly == null || !dimensionKeyOnly)
            processors.add(new OlapDrillthroughNameReturnProcessor(nameContext, specifiedInRequest, userDefinedName, false, dimension));
        return processors;
    }

    public static List<OlapDrillthroughReturnProcessor> createProcessors(
            OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName, OlapMeasureMember measure
    ) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        // A measure always maps to a single measure processor.
        processors.add(new OlapDrillthroughMeasureReturnProcessor(nameContext, specifiedInRequest, userDefinedName, measure));
        return processors;
    }
}
