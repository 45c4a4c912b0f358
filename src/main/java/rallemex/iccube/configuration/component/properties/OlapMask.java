/*
 * Base for typed bit-flag values, where each subclass declares its named flags as static fields of
 * its own type. The value is an immutable `int`; parsing and naming are delegated to the helper.
 * Equality and flag tests compare the concrete class as well as the bits.
 */
package rallemex.iccube.configuration.component.properties;

public abstract class OlapMask<T extends OlapMask<T>>
{
    private final int mask;

    protected OlapMask(int mask)
    {
        this.mask= mask;
    }

    /**
     * A null or empty array yields mask 0; for example, masks 1 and 2 combine into 3.
     */
    protected OlapMask(OlapMask<T>... values)
    {
        int mask= 0;
        if (values != null) {
            for (OlapMask<T> value : values) {
                mask|= value.mask;
            }
        }
        this.mask= mask;
    }

    public static <T extends OlapMask<T>> T valueOf(Class<T> type, String value)
    {
        return OlapMaskHelper.valueOf(type, value);
    }

    public int mask()
    {
        return mask;
    }

    /**
     * For example, mask 3 has 1 and 2 but not 4. A zero bit is always contained, and flags of
     * another mask class never are.
     */
    public boolean has(OlapMask<T> bit)
    {
        if (getClass() != bit.getClass()) {
            return false;
        } else {
            return (mask & bit.mask) == bit.mask;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The exact runtime class must match, so equal bits in two different mask types are not
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        OlapMask olapMask = (OlapMask) o;
        if (mask != olapMask.mask) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return mask;
    }

    @Override
    public String toString()
    {
        return OlapMaskHelper.toString(this);
    }
}
