/*
 * Cell property value whose expression must produce a numeric entity. The accepted entity is
 * retagged with the property's XMLA type and returned.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapIntegerMdxCellPropertyValue extends OlapMdxCellPropertyValue {
    public OlapIntegerMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
        super(property, expression, value);
    }

    /**
     * The result has to be numeric
     */
    @Override
    protected OlapScalarEntity assertEntityType(IOlapEvaluationExceptionContext context, OlapEntity value) {
        // Only a numeric entity whose isDecimal is true is accepted. Anything else, a non-decimal
        // numeric included, raises PROPERTY_TYPE_MISMATCH naming the property and the actual type.
        if (value instanceof OlapNumericEntity) {
            OlapNumericEntity numericValue = (OlapNumericEntity) value;
            if (numericValue.isDecimal()) {
                // The XMLA type is reset on the evaluated entity itself, and that same entity is
                // returned.
                numericValue.resetXmlaType(property.getXmlaType());
                return numericValue;
            }
        }

        throw new OlapEvaluationException(context, OlapErrorCode.PROPERTY_TYPE_MISMATCH, getProperty().getName(), "numeric", value.getFriendlyTypeName());
    }

}
