/*
 * Abstract object-kind base that has no Java or Excel formatted text, so both format methods
 * return null. Its toString delegates to the subclass's asString.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.Locale;

public abstract class OlapBaseArrayEntity extends OlapAbstractObjectEntity {

    @Override
    public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
        return null;
    }

    @Override
    public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
        return null;
    }

    @Override
    public String toString() {
        return asString();
    }
}
