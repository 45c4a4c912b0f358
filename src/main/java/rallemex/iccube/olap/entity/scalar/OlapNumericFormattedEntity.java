/*
 * Numeric scalar that also carries a preformatted text, which getFormattedValue returns in place
 * of the interface default null. doAsConstant keeps that text on the constant copy, while
 * arithmetic through the inherited withNewValue produces plain numbers without it.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaSchemaType;

import org.jetbrains.annotations.Nullable;

public class OlapNumericFormattedEntity extends OlapNumericEntity {
    private final String formattedValue;

    @SuppressWarnings("SameParameterValue")
    public OlapNumericFormattedEntity(CdXmlaSchemaType kind, double value, boolean constant, String formattedValue) {
        super(kind, value, constant);
        this.formattedValue = formattedValue;
    }

    public OlapNumericFormattedEntity(double v, String formattedValue) {
        this(DOUBLE_TYPE, v, true, formattedValue);
    }

    @Override
    protected OlapScalarEntity doAsConstant() {
        return new OlapNumericFormattedEntity(kind, value, true, formattedValue);
    }

    @Override
    @Nullable
    public String getFormattedValue() {
        return formattedValue;
    }
}
