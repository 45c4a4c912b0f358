/*
 * Converts the result of a LANGUAGE expression into a language identifier entity. It accepts
 * either a non-negative decimal number, looked up by position, or a string, looked up through
 * CdLanguageIdentifierHelper. Anything else, or a value that maps to no identifier, raises an
 * OlapEvaluationException.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.locale.CdLanguageIdentifierHelper;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapLanguageIdentifierNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapLanguageMdxCellPropertyValue extends OlapUnsignedIntegerMdxCellPropertyValue
{
    public OlapLanguageMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
        super(property, expression, value);
    }

    /**
     * Replaces the unsigned check without calling it, so a valid number becomes an
     * OlapLanguageIdentifierNumericEntity built from the identifier rather than the original
     * entity. Negative numbers, numerics that are not decimal, and every other entity type fall
     * through to LANGUAGE_TYPE_MISMATCH.
     */
    @Override
    protected OlapScalarEntity assertEntityType(IOlapEvaluationExceptionContext context, OlapEntity value) {
        if (value instanceof OlapNumericEntity numericEntity && numericEntity.isDecimal() && numericEntity.longValue() >= 0) {
            // fix numeric xmla type
            numericEntity.resetXmlaType(property.getXmlaType());

            CdLanguageIdentifier id = getLanguageFromNumericValue(context, numericEntity.intValue());
            return new OlapLanguageIdentifierNumericEntity(id);
        }
        if (value instanceof OlapStringEntity stringEntity) {
            CdLanguageIdentifier id = getLanguageFromStringValue(context, stringEntity.value());
            return new OlapLanguageIdentifierNumericEntity(id);
        }

        throw new OlapEvaluationException(context, OlapErrorCode.LANGUAGE_TYPE_MISMATCH, value.getFriendlyTypeName());
    }

    /**
     * A position with no identifier raises LANGUAGE_IDENTIFIER_UNSUPPORTED carrying the number;
     * the string variant below does the same with the text.
     */
    private CdLanguageIdentifier getLanguageFromNumericValue(IOlapEvaluationExceptionContext context, int value) {
        CdLanguageIdentifier id = CdLanguageIdentifier.fromPosition(value);
        if (id == null)
            throw new OlapEvaluationException(context, OlapErrorCode.LANGUAGE_IDENTIFIER_UNSUPPORTED, value);

        return id;
    }

    private CdLanguageIdentifier getLanguageFromStringValue(IOlapEvaluationExceptionContext context, String value) {
        CdLanguageIdentifier id = CdLanguageIdentifierHelper.getIdentifier(value);
        if (id == null)
            throw new OlapEvaluationException(context, OlapErrorCode.LANGUAGE_IDENTIFIER_UNSUPPORTED, value);

        return id;
    }
}
