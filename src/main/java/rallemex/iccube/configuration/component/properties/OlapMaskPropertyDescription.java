/*
 * Describes a configuration property whose value is a bit-flag mask, exposed to XMLA as
 * `DBTYPE_I4` and printed as the decimal mask. Input goes through the mask helper, so it can be
 * blank, a decimal number, or names joined by "|". Any parse failure is reported as a
 * configuration error for this property.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapMaskPropertyDescription<T extends OlapMask<T>> extends OlapPropertyDescription<T>
{
    public OlapMaskPropertyDescription(String name, Class<T> clazz)
    {
        this(name, clazz, OlapPropertyAccessType.READ_WRITE);
    }

    public OlapMaskPropertyDescription(String name, Class<T> clazz, OlapPropertyAccessType accessType)
    {
        super(name, clazz, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType()
    {
        return CdXmlaSchemaType.DBTYPE_I4;
    }

    @Override
    public String toXmlaValueAsString(T value)
    {
        // For example, `SET_CALC` with `PARALLEL_AXIS` prints "3", which reads back through the
        // decimal path to the same mask.
        return String.valueOf(value.mask());
    }

    @Override
    public OlapProperty<T> asPropertyFromString(String location, String value) throws OlapConfigurationException
    {
        try {
            T mask= OlapMask.valueOf(getType(), value);
            return new OlapProperty<T>(this, mask);
        } catch (IllegalArgumentException ex) {
            throw new OlapConfigurationException(ex, location, OlapConfigurationErrorCode.PROPERTY_ON_ERROR, getName(),
                    value, ex.getMessage());
        }
    }
}
