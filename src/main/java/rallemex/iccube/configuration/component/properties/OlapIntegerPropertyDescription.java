/*
 * Describes an `int` configuration property, exposed to XMLA as `DBTYPE_I4` and printed in
 * decimal. String input is parsed strictly, and a parse failure becomes a configuration error that
 * names the property, the location and the raw value.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapIntegerPropertyDescription extends OlapPropertyDescription<Integer>
{
    public OlapIntegerPropertyDescription(String name)
    {
        // Properties are read-write unless a subclass passes another access type.
        this(name, OlapPropertyAccessType.READ_WRITE);
    }

    public OlapIntegerPropertyDescription(String name, OlapPropertyAccessType accessType)
    {
        super(name, Integer.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType()
    {
        return CdXmlaSchemaType.DBTYPE_I4;
    }

    @Override
    public String toXmlaValueAsString(Integer value)
    {
        return String.valueOf(value);
    }

    @Override
    public OlapProperty<Integer> asPropertyFromString(String location, String value) throws OlapConfigurationException
    {
        try {
            // Accepts an optional sign and decimal digits only. For example, "0x10", " 5" or
            // 3000000000 all raise `NumberFormatException`.
            return new OlapProperty<Integer>(this, Integer.valueOf(value));
        } catch (NumberFormatException ex) {
            throw new OlapConfigurationException(ex, location, OlapConfigurationErrorCode.PROPERTY_ON_ERROR, getName(),
                    value, ex.getMessage());
        }
    }

    /**
     * Skips parsing, so this path has no error case.
     */
    public OlapProperty<Integer> asPropertyFromInteger(String location, int value)
    {
        return new OlapProperty<Integer>(this, value);
    }
}
