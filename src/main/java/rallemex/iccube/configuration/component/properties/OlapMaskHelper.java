/*
 * Parses and prints bit-flag masks by name, using per-class metadata built by reflection. The
 * metadata comes from the mask class's own static fields of its own type and its `(int)`
 * constructor. It is cached in a shared map the first time a class is seen. `toString` joins the
 * names of the flags a value contains with " | ". `valueOf` accepts a blank string, a decimal
 * integer, or such a list of names, and builds the result through the cached constructor. Both
 * public methods are synchronized on the helper class, which serializes every access to the shared
 * map.
 */
package rallemex.iccube.configuration.component.properties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class OlapMaskHelper
{
    /**
     * One entry per mask class, never evicted. A plain `HashMap` is sufficient only because the
     * private accessor is reached solely from the synchronized methods.
     */
    private final static Map<Class, MetaInfo> allMetaInfos= new HashMap<Class, MetaInfo>();

    public synchronized static String toString(OlapMask value)
    {
        if (value == null) {
            return "null";
        }

        MetaInfo metaInfo= getOrCreateMetaInfo(value.getClass());

        // Counts the non-zero flags present, so that zero-valued names such as `NONE` are printed
        // only when nothing else matches.
        int count= 0;
        // Count how many non-zero values are set
        for (Map.Entry<String, OlapMask> entry : metaInfo.fields.entrySet()) {
            OlapMask mask= entry.getValue();
            if (mask.mask() != 0 && value.has(mask)) {
                count++;
            }
        }

        StringBuilder sb= new StringBuilder();
        // `HashMap` iteration order decides the order of the names. For example, mask 3 prints
        // `SET_CALC` and `PARALLEL_AXIS` in either order with `NONE` left out, while mask 0 prints
        // only `NONE`.
        for (Map.Entry<String, OlapMask> entry : metaInfo.fields.entrySet()) {
            String name= entry.getKey();
            OlapMask mask= entry.getValue();
            if (value.has(mask)) {
                // Avoid to write 0 values if there are other values as well
                if (mask.mask() != 0 || count <= 0) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(name);
                }
            }
        }
        return sb.toString();
    }

    public synchronized static <T extends OlapMask<T>> T valueOf(Class<T> type, String value)
    {
        MetaInfo metaInfo= getOrCreateMetaInfo(type);
        // A blank or whitespace-only string yields mask 0.
        if (value.trim().isEmpty()) {
            return (T) metaInfo.create(0);
        }

        try {
            // Try as int
            int mask= Integer.parseInt(value);
            return (T) metaInfo.create(mask);
        } catch (NumberFormatException e) {
            // fall through
        }

        // Names are trimmed and matched case-sensitively. For example, "SET_CALC | PARALLEL_AXIS"
        // gives 1 OR 2 = 3, and any unknown name fails the whole string with
        // `IllegalArgumentException`.
        String[] bits= value.split("\\|");
        int mask= 0;
        for (String bit : bits) {
            String name= bit.trim();
            OlapMask fieldMask= metaInfo.fields.get(name);
            if (fieldMask == null) {
                throw new IllegalArgumentException("unrecognized mask value " + value);
            }
            mask|= fieldMask.mask();
        }

        return (T) metaInfo.create(mask);
    }

    private static <T extends OlapMask<T>> MetaInfo getOrCreateMetaInfo(Class<T> type)
    {
        MetaInfo metaInfo= allMetaInfos.get(type);
        if (metaInfo == null) {
            allMetaInfos.put(type, metaInfo= createMetaInfo(type));
        }
        return metaInfo;
    }

    private static <T extends OlapMask<T>> MetaInfo createMetaInfo(Class<T> type)
    {
        Map<String, OlapMask> maskFields= new HashMap<String, OlapMask>();
        Constructor<T> ctor;

        // Only fields declared directly on this class count, and only those whose type is exactly
        // this class.
        final Field[] fields= type.getDeclaredFields();
        if (fields != null) {
            for (Field field : fields) {
                final Class<?> fieldType= field.getType();
                if (fieldType.equals(type)) {
                    try {
                        field.setAccessible(true);
                        String fieldName= field.getName();
                        // The field is read with a null receiver, so mask constants are expected
                        // to be static.
                        OlapMask fieldMask= (OlapMask) field.get(null);
                        maskFields.put(fieldName, fieldMask);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException("internal error: mask class error", ex);
                    }
                }
            }
        }

        // A class that declares no flags of its own type cannot be named or parsed, so it is
        // rejected when the metadata is built.
        if (maskFields.isEmpty()) {
            throw new IllegalArgumentException("internal error: mask class error [" + type.getSimpleName() + "]");
        }

        try {
            // Requires a constructor taking a single `int`, made accessible so that a non-public
            // one also works.
            ctor= type.getDeclaredConstructor(int.class);
            ctor.setAccessible(true);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException("internal error: mask class error", ex);
        }

        return new MetaInfo(type, ctor, maskFields);
    }

    /**
     * Cached description of one mask class: its constructor and its flags keyed by field name.
     */
    static class MetaInfo
    {
        final Class<?> clazz;
        final Constructor<?> ctor;
        final Map<String, OlapMask> fields;

        MetaInfo(Class<?> clazz, Constructor<?> ctor, Map<String, OlapMask> fields)
        {
            this.clazz= clazz;
            this.ctor= ctor;
            this.fields= fields;
        }

        OlapMask create(int mask)
        {
            try {
                return (OlapMask) ctor.newInstance(mask);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                // Reflective construction failures, including an exception from the constructor
                // itself, are rethrown unchecked.
                throw new IllegalArgumentException("internal error: mask class error", ex);
            }
        }
    }
}
