/*
 * Wraps an OlapFunction as a non-scalar entity with the friendly type name "function". It prints
 * as "function:" followed by the function name, shows the bare name in the debugger, and yields
 * empty MDX text. Equality and hash code defer to the wrapped function, so two wrappers of equal
 * functions act as the same key.
 */
package rallemex.iccube.olap.entity.lambda;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.eval.function.OlapFunction;

public class OlapFunctionEntity
extends OlapOtherNonScalarAbstractEntity {
    public static final String FRIENDLY_NAME = "function";


    private final OlapFunction function;

    public OlapFunctionEntity(OlapFunction function) {
        this.function = function;
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }


    public OlapFunction getFunction() {
        return this.function;
    }

    /**
     * Returns an empty string whatever truncate and maxSize are, so OlapTruncatedString is never
     * thrown here.
     */
    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize)
    throws OlapTruncatedString {
        return "";
    }

    @Override
    public String toString() {
        return FRIENDLY_NAME + ":" + this.function.getName();
    }

    @Override
    public String toStringForDebugger() {
        return this.function.getName();
    }

    @Override
    public String toStringForDebuggerAsValue() {
        return this.toStringForDebugger();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapFunctionEntity that = (OlapFunctionEntity) o;
        if (!this.function.equals(that.function)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.function.hashCode();
    }
}
