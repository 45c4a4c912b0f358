/*
 * Checks that a property expression evaluated to a non-negative decimal number and retypes it to
 * the property's XMLA type.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapUnsignedIntegerMdxCellPropertyValue extends OlapMdxCellPropertyValue
{
    public OlapUnsignedIntegerMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
        super(property, expression, value);
    }

    @Override
    protected OlapScalarEntity assertEntityType(IOlapEvaluationExceptionContext context, OlapEntity value) {
        // Zero passes and -1 fails. A passing entity is retyped in place and that same instance is
        // returned. Any other result raises PROPERTY_TYPE_MISMATCH with unsigned as the expected
        // kind.
        if (value instanceof OlapNumericEntity numericValue && numericValue.isDecimal() && numericValue.longValue() >= 0) {
            numericValue.resetXmlaType(property.getXmlaType());
            return numericValue;
        }

        throw new OlapEvaluationException(context, OlapErrorCode.PROPERTY_TYPE_MISMATCH, getProperty().getName(), "unsigned",
                value.getFriendlyTypeName());
    }
}
