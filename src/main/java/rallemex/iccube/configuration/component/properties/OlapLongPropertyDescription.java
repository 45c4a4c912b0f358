/*
 * Describes a `long` configuration property that reports `DBTYPE_I4` as its XMLA type and is
 * printed in decimal. String input is parsed strictly, and a parse failure is turned into a
 * configuration error that carries the property name, the location and the raw value.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapLongPropertyDescription extends OlapPropertyDescription<Long>
{
    public OlapLongPropertyDescription(String name)
    {
        // Defaults to read-write access when no access type is given.
        this(name, OlapPropertyAccessType.READ_WRITE);
    }

    public OlapLongPropertyDescription(String name, OlapPropertyAccessType accessType)
    {
        super(name, Long.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType()
    {
        return CdXmlaSchemaType.DBTYPE_I4;
    }

    @Override
    public String toXmlaValueAsString(Long value)
    {
        return String.valueOf(value);
    }

    @Override
    public OlapProperty<Long> asPropertyFromString(String location, String value) throws OlapConfigurationException
    {
        try {
            // Accepts an optional sign and decimal digits only; hex text, surrounding spaces, or
            // values beyond the `long` range become a configuration error.
            return new OlapProperty<Long>(this, Long.valueOf(value));
        } catch (NumberFormatException ex) {
            throw new OlapConfigurationException(ex, location, OlapConfigurationErrorCode.PROPERTY_ON_ERROR, getName(),
                    value, ex.getMessage());
        }
    }

    /**
     * Wraps an already typed value without parsing, so nothing can fail here.
     */
    public OlapProperty<Long> asPropertyFromLong(String location, Long value)
    {
        return new OlapProperty<Long>(this, value);
    }
}
