/*
 * Describes a Boolean configuration property, exposed to XMLA as `DBTYPE_BOOL` and printed as
 * "true" or "false". Text is parsed leniently, and any unrecognized word becomes false rather than
 * an error.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapBooleanPropertyDescription extends OlapPropertyDescription<Boolean>
{
    public OlapBooleanPropertyDescription(String name)
    {
        super(name, Boolean.class);
    }

    public OlapBooleanPropertyDescription(String name, OlapPropertyAccessType accessType)
    {
        super(name, Boolean.class, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType()
    {
        return CdXmlaSchemaType.DBTYPE_BOOL;
    }

    @Override
    public String toXmlaValueAsString(Boolean value)
    {
        return String.valueOf(value);
    }

    @Override
    public OlapProperty<Boolean> asPropertyFromString(String location, String value) throws OlapConfigurationException
    {
        // Never throws a configuration error, because every string maps to some Boolean.
        return new OlapProperty<>(this, toBoolean(value));
    }

    /**
     * Case-insensitive: "YES" or "On" give true, while "1", "off" or "maybe" give false. A null
     * string throws `NullPointerException` here.
     */
    private static boolean toBoolean(String name)
    {
        return name.equalsIgnoreCase("true") || name.equalsIgnoreCase("yes") || name.equalsIgnoreCase("on");
    }
}
