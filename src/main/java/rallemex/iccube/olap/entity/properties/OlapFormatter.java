/*
 * Base type for cell formatters: subclasses turn a scalar cell value into a string entity. It
 * supplies shared fallbacks for a missing value, an MDX null and a value the subclass does not
 * handle, and these return null unless overridden.
 */
package rallemex.iccube.olap.entity.properties;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFormatter {

    protected OlapFormatter() {
    }

    public abstract String asStringImage();

    @Nullable
    public abstract OlapStringEntity format(final GFCellPropertyEvalContext context, @Nullable final OlapScalarEntity cellValue);

    @Nullable
    protected OlapStringEntity asDefaultError() {
        return null;
    }

    @Nullable
    protected OlapStringEntity asDefaultNull() {
        return null;
    }

    @Nullable
    protected OlapStringEntity asNonFormatted(@Nullable final OlapScalarEntity cellValue) {
        if  (cellValue == null) {
            return asDefaultError();
        }
        if  (cellValue.isMdxNull()) {
            return asDefaultNull();
        }
        return new OlapStringEntity<>(cellValue.asString());
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
