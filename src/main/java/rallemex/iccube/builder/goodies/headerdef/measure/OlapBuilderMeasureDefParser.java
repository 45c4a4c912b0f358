package rallemex.iccube.builder.goodies.headerdef.measure;

import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.measure.annotation.OlapBuilderAggregationTypeAnnotation;
import rallemex.iccube.builder.goodies.headerdef.measure.annotation.OlapBuilderFormatAnnotation;
import rallemex.iccube.builder.goodies.headerdef.parser.OlapBuilderColumnDefInfoParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.entity.properties.cell.OlapFormatStringName;

import java.util.List;

/**
 * <p>
 * Parser for the measure dimension column definition.
 * The measure column definition has the following format:<code>[m:] Measures.MEASURE_NAME[:ANNOTATIONS]</code>
 * </p>
 * 
 * <p>
 * There are many annotations allowed for the measure column and they can be used in any order.
 * The allowed annotations are:
 * <ul>
 * <li>@aggregation-type, E.g. Measures.[Amount Measure]:Aggregation=Sum]. By default Sum is
 * used.</li>
 * <li>@format, E.g. Measures.[Amount Measure]:Format=...]. Sets the measure's named format string.</li>
 * </ul>
 * </p>
 * 
 */
public final class OlapBuilderMeasureDefParser extends OlapBuilderColumnDefInfoParser<IOlapBuilderMeasureDef> {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderMeasureDefParser INSTANCE = new OlapBuilderMeasureDefParser();
    /**
     * The first identifier token must equal this exactly (case-sensitive), e.g. Measures.[Amount].
     */
    private static final String MEASURES_COLUMN_PREFIX = "Measures";

    private OlapBuilderMeasureDefParser() {
    }

    @Override
    protected IOlapBuilderMeasureDef parseDefinition(List<CdMdxIdentifierToken> tokens, IOlapBuilderDataColumnDef columnDef, MdxIdentifierExpression identifierExpression) {
        // The raw column name is used only for error messages.
        String stringDefinition = columnDef.getName();
        final String firstToken = findTokenValue(tokens, 0);

        // Check if first token is Measures
        if (!MEASURES_COLUMN_PREFIX.equals(firstToken)) {
            // NOT_MEASURE_COLUMN tells the multi-column parser that this column is not a measure,
            // so it is skipped instead of failing the whole parse.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.NOT_MEASURE_COLUMN, stringDefinition);
        } else if (tokens.size() != 2) {
            // Exactly two tokens, the prefix and the measure name, so nested names like
            // Measures.A.B are rejected.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_DATA_MEAS_COLUMN_INVALID_TOKENS, stringDefinition, tokens.size());
        }
        // Get unmangled measure name
        final String measureName = findTokenValue(tokens, 1);

        final List<String> annotations = this.parseAnnotations(identifierExpression, stringDefinition);

        // Analyse each annotation
        OlapAggregationType aggregationType = OlapAggregationType.SUM;
        // Stays null unless a Format annotation is seen; annotations may come in any order. A
        // repeated annotation overwrites the earlier one, so the last wins.
        OlapFormatStringName namedFormatString = null;
        for (String annotation : annotations) {
            // Aggregation is tested before Format. Since both are prefix matches, the order
            // matters only if one name is a prefix of the other.
            if (OlapBuilderAggregationTypeAnnotation.INSTANCE.isAnnotation(annotation)) {
                aggregationType = OlapBuilderAggregationTypeAnnotation.INSTANCE.parseEntity(stringDefinition, annotation);
            } else if (OlapBuilderFormatAnnotation.INSTANCE.isAnnotation(annotation)) {
                namedFormatString = OlapBuilderFormatAnnotation.INSTANCE.parseEntity(stringDefinition, annotation);
            } else {
                // Any unrecognised annotation fails the whole column instead of being ignored.
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_UNEXPECTED_ANNOTATION, annotation, stringDefinition);
            }
        }
        if (namedFormatString != null) {
            // The named format becomes an MDX property clause, e.g. FORMAT_STRING = 'X' for a name
            // X.
            return new OlapBuilderMeasure(measureName, aggregationType, columnDef, "FORMAT_STRING = '" + namedFormatString + "'");
        }
        return new OlapBuilderMeasure(measureName, aggregationType, columnDef);
    }
}
