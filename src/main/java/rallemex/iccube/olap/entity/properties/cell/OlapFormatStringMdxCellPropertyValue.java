/*
 * FORMAT_STRING cell property value that, after the parent's string check, reads an optional
 * syntax prefix. "e:" produces an Excel format string entity and "j:" a Java format string entity,
 * each holding the text that follows the prefix. Any other string is returned unchanged.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapExcelFormatStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapJavaFormatStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapFormatStringMdxCellPropertyValue extends OlapStringMdxCellPropertyValue {

    public OlapFormatStringMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
        super(property, expression, value);
    }

    /**
     * The result has to be a String
     */
    @Override
    protected OlapScalarEntity assertEntityType(IOlapEvaluationExceptionContext context, OlapEntity value) {
        // The parent is relied on to have asserted a string entity; the cast on the next line
        // assumes that.
        OlapScalarEntity assertedEntity = super.assertEntityType(context, value);
        OlapAbstractStringEntity stringEntity = (OlapAbstractStringEntity) assertedEntity;
        String formatString = stringEntity.value();
        // The prefix check is case-sensitive: "e:0.00" becomes an Excel entity holding "0.00",
        // while "E:0.00" stays a plain string.
        if (formatString.startsWith("e:")) {
            String val = formatString.substring(2, formatString.length());
            return new OlapExcelFormatStringEntity(val);
        } else if (formatString.startsWith("j:")) {
            String val = formatString.substring(2, formatString.length());
            return new OlapJavaFormatStringEntity(val);
        } else {
            return stringEntity;
        }
    }
}
