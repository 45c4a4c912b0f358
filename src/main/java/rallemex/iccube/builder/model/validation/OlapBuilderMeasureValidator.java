/*
 * Validates one measure of a facts definition. It checks for required parts (a valid name,
 * aggregation type, column, key and value type) and for combinations the aggregation or fact type
 * cannot support. It also checks the rollup hierarchy's MDX identifier syntax, and it parses and
 * compiles the optional cell properties. Each problem becomes an error on the validation context,
 * so one call can report several. Parse and compile failures are caught and turned into located
 * errors.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParserIdentifierHelper;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class OlapBuilderMeasureValidator
        extends OlapBuilderValidator<IOlapBuilderBaseFactsDef, IOlapBuilderMeasureDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderBaseFactsDef facts,
                              IOlapBuilderMeasureDef measure) {

        if (!CdMdxNameValidator.isValidMeasureName(measure.getName())) {
            context.addError(OlapBuilderErrorCode.MEASURE_NAME_INVALID,
                    getNullableString(measure.getName()));
        }

        // The type is read once. Every later rule that uses it tests for null, so a missing type
        // yields only the mandatory error below.
        OlapAggregationType aggregationType = measure.getAggregationType();
        if (aggregationType == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_AGGREGATION_TYPE_MANDATORY,
                    getNullableString(measure.getName()));
        }

        // The rollup hierarchy syntax error is added before the column, key and value type errors.
        validateRollupHierarchy(context, measure);

        if (measure.getColumn() == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_MISSING_COLUMN,
                    getNullableString(measure.getName()));
        }
        if (measure.getKey() == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_KEY_MANDATORY,
                    getNullableString(measure.getName()));
        }
        if (measure.getInputValueType() == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_VALUE_TYPE_MANDATORY,
                    getNullableString(measure.getName()));
        }
        // Treating empty cells as zero is accepted only when the chosen aggregation supports it.
        if (aggregationType != null && measure.emptyIsZero() && !aggregationType.supportsEmptyToZero()) {
            context.addError(OlapBuilderErrorCode.MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED,
                    aggregationType.getFriendlyName(),
                    getNullableString(measure.getName()));
        }

        // An aggregation that needs a rollup hierarchy is accepted with a blank one only if the
        // schema has a default time dimension to fall back on.
        if (aggregationType != null
                && aggregationType.isRollupHierarchyRequired()
                && CdStringUtils.isNullOrBlank(measure.getRollupHierarchy())
                && !hasDefaultTimeDimension(context.getSchemaDef())) {

            context.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING,
                    measure.getName(),
                    aggregationType.getFriendlyName());
        }

        // An array fact column needs both a fact data type that accepts arrays and, in the next
        // check, an aggregation that does. Both errors can be reported for one measure.
        if (measure.getColumn() != null && measure.getColumn().isArray() && !measure.getFactDataType().supportsArrayFactColumn()) {
            context.addError(OlapBuilderErrorCode.MEASURE_DATA_TYPE_NOT_SUPPORT_ARRAY_TYPE,
                    measure.getInputValueType());
        }

        if (measure.getColumn() != null && measure.getColumn().isArray() && aggregationType != null && !aggregationType.supportsArrayFactColumn()) {
            context.addError(OlapBuilderErrorCode.MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE,
                    aggregationType.getFriendlyName());
        }

        doValidateCellProperties(context, measure);
    }

    /**
     * Parses the cell properties text as calculated member properties, then compiles it against
     * the measure name. Parse and compile errors become located errors on the CELL_PROPERTIES
     * field.
     */
    private void doValidateCellProperties(final OlapBuilderValidationContext context,
                                          final IOlapBuilderMeasureDef measureDef) {

        String cellProperties = measureDef.getCellProperties();
        if (StringUtils.isBlank(cellProperties))
            return;

        try {

            // Parse properties
            String mdx = cellProperties;
            // A fresh random UUID is passed as the hash argument on every call.
            String mdxHash = UUID.randomUUID().toString();
            MdxParsingContext parsingContext = context.setupParsingContext();
            MdxSelectCalcMemberProperties mdxProperties = MdxParser.parseCalcMemberProperties(
                    parsingContext, mdx, mdxHash);

            // Compile properties
            OlapCompilationContext compilationContext = context.setupCompilationContext();
            OlapCellProperties properties = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(compilationContext,
                    measureDef.getName(), mdxProperties);

            // An associated measure group is refused in a measure's cell properties, even when the
            // text parses and compiles.
            String amg = properties.getAssociatedMeasureGroup();
            if (CdStringUtils.isNotNullAndNotBlank(amg)) {
                // The location comes from the compilation context, so the editor can point into
                // the properties text.
                OlapInstrLocationRange errorLocation = compilationContext.getErrorLocation();
                context.addError(OlapBuilderMeasure.CELL_PROPERTIES,
                        errorLocation,
                        OlapBuilderErrorCode.MEASURE_CELL_PROPERTIES_INVALID,
                        measureDef.getName(),
                        "ASSOCIATED_MEASURE_GROUP");
            }

        } catch (CdMdxException ex) {
            // Parse errors carry their own location, which is used to place the error.
            context.addError(OlapBuilderMeasure.CELL_PROPERTIES,
                    ex.getError().getLocation(),
                    OlapBuilderErrorCode.MEASURE_CELL_PROPERTIES_INVALID,
                    measureDef.getName(),
                    ex.getError());

        } catch (OlapCompilationException ex) {
            // Compilation errors are reported the same way as parse errors, with the compiler's
            // location.
            context.addError(OlapBuilderMeasure.CELL_PROPERTIES,
                    ex.getError().getLocation(),
                    OlapBuilderErrorCode.MEASURE_CELL_PROPERTIES_INVALID,
                    measureDef.getName(), ex.getError());
        }
    }

    private void validateRollupHierarchy(final OlapBuilderValidationContext context,
                                         final IOlapBuilderMeasureDef measureDef) {

        // A null or blank rollup hierarchy is accepted here. The rule that needs one when there is
        // no default time dimension is checked in doValidate.
        String rollupHierarchy = measureDef.getRollupHierarchy();
        if (!CdStringUtils.isNullOrBlank(rollupHierarchy)) {
            try {
                // The parsed identifier is discarded; only whether the text parses as an MDX
                // identifier matters here.
                MdxParserIdentifierHelper.parseIdentifierX(rollupHierarchy, "rollup hierarchy");

            } catch (CdMdxException ex) {
                context.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR,
                        measureDef.getName(),
                        rollupHierarchy,
                        ex.getError());
            }
        }

    }

}
