/*
 * Matches an identifier key part made of one key string against keyed entities. isIdentifying
 * compares that string with the entity's member key, and equals and toString use the same string.
 * Parsing the string into a native value is left to the given input type.
 */
package rallemex.iccube.olap.entity.id;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapKeyIdentifiable;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.util.OlapIdentifiable;

import org.jetbrains.annotations.Nullable;

/**
 * Key part holding a single key string, rendered as &[key].
 */
public class OlapEntityIdentifierSingleValueKeyPart extends OlapEntityIdentifierKeyPart {
    private final String key;

    public OlapEntityIdentifierSingleValueKeyPart(String key) {
        this.key = key;
    }

    @Override
    public boolean isDelimited() {
        // Always reported as delimited, matching the &[...] form that toString writes.
        return true;
    }

    @Override
    public int getValueCount() {
        // Always one value, the single key string.
        return 1;
    }

    /**
     * Parses the key with the given type; null when it does not parse.
     */
    @Nullable
    public Comparable getJavaNativeValue(OlapBuilderInputType type) {
        // The raw key string goes to the type as written, for example "42" with a numeric type.
        return type.parseJavaNativeValue(this.key);
    }

    @Override
    public boolean isIdentifying(OlapNameContext nameContext, OlapIdentifiable entity) {
        // Only key-identifiable entities can match. Any other entity falls through to false.
        if (entity instanceof OlapKeyIdentifiable) {
            OlapKeyIdentifiable keyIdentifiable = (OlapKeyIdentifiable) entity;
            OlapMemberKey keyEntity = keyIdentifiable.getKey();

            // Comparison is left to the member key's isEquals with the raw key string.
            return keyEntity.isEquals(this.key);
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same class counts, so a subclass instance with the same key is not equal.
        if (o == null || getClass() != o.getClass()) return false;

        OlapEntityIdentifierSingleValueKeyPart that = (OlapEntityIdentifierSingleValueKeyPart) o;
        // The key compares exactly, with case kept.
        return this.key.equals(that.key);
    }

    @Override
    public String toString() {
        // A key 42 renders as &[42].
        return "&[" + this.key + "]";
    }
}
