/*
 * Accepts a property expression result only when it is a string entity.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapStringMdxCellPropertyValue extends OlapMdxCellPropertyValue
{
    public OlapStringMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
        super(property, expression, value);
    }

    @Override
    protected OlapScalarEntity assertEntityType(IOlapEvaluationExceptionContext context, OlapEntity value) {
        // Any OlapAbstractStringEntity subtype is returned as is. Other results raise
        // PROPERTY_TYPE_MISMATCH naming the property, the expected kind string and the actual
        // type.
        if (value instanceof OlapAbstractStringEntity)
            return (OlapAbstractStringEntity) value;

        throw new OlapEvaluationException(context, OlapErrorCode.PROPERTY_TYPE_MISMATCH, getProperty().getName(), "string",
                value.getFriendlyTypeName());
    }
}
