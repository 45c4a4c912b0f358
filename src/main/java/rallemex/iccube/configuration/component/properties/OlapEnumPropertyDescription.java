/*
 * Describes an enum-valued configuration property, exposed to XMLA as a wide string and printed as
 * the constant's name. Parsing first tries the exact constant name. It then falls back to a
 * number, matched against each constant's position for `CdAbstractEnum` types or against its
 * ordinal otherwise. A value that matches neither way becomes a configuration error carrying the
 * name lookup's message.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdAbstractEnum;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapEnumPropertyDescription<T extends Enum<T>> extends OlapPropertyDescription<T>
{
    public OlapEnumPropertyDescription(String name, Class<T> type)
    {
        super(name, type);
    }

    public OlapEnumPropertyDescription(String name, Class<T> type, OlapPropertyAccessType accessType)
    {
        super(name, type, accessType);
    }

    @Override
    public CdXmlaSchemaType getXmlaType()
    {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    public String toXmlaValueAsString(T value)
    {
        return value.name();
    }

    @Override
    public OlapProperty<T> asPropertyFromString(String location, String value) throws OlapConfigurationException
    {
        try {
            // Name matching is case-sensitive, so "lambda" does not find `LAMBDA`.
            T enumValue= Enum.valueOf(getType(), value);
            return new OlapProperty<T>(this, enumValue);
        } catch (IllegalArgumentException ex) {
            // fallback: match a numeric value (hex with 0x) against the position or the ordinal
            try {
                int valueAsInt;
                // Only a lowercase "0x" prefix switches to hex. For example, "0x2" becomes "2",
                // parses to 2, and matches the constant at position or ordinal 2, while "0X2"
                // fails to parse.
                if (value.startsWith("0x")) {
                    value= value.substring(2);
                    valueAsInt= Integer.parseInt(value, 16);
                } else valueAsInt= Integer.valueOf(value);
                T[] enumValues= getType().getEnumConstants();
                // The first constant whose position or ordinal equals the number wins, in
                // declaration order.
                for (T enumValue : enumValues) {
                    if (enumValue instanceof CdAbstractEnum) {
                        if (((CdAbstractEnum)enumValue).getPosition() == valueAsInt) {
                            return new OlapProperty<T>(this, enumValue);
                        }
                    } else {
                        if (enumValue.ordinal() == valueAsInt) {
                            return new OlapProperty<T>(this, enumValue);
                        }
                    }
                }
            } catch (NumberFormatException e) {}

            // After a hex attempt, the value reported here has already lost its "0x" prefix.
            throw new OlapConfigurationException(ex, location, OlapConfigurationErrorCode.PROPERTY_ON_ERROR, getName(),
                    value, ex.getMessage());
        }
    }
}
