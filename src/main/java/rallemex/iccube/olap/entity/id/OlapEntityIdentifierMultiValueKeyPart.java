/*
 * Key part holding one or more raw key strings, printed as &[k1]&[k2]. It matches an entity by
 * handing those strings to the entity's member key for comparison, and can turn them into Java
 * values given one input type per position. Equality compares the key arrays element by element,
 * in order.
 */
package rallemex.iccube.olap.entity.id;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapKeyIdentifiable;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.util.OlapIdentifiable;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class OlapEntityIdentifierMultiValueKeyPart extends OlapEntityIdentifierKeyPart {
    private final String[] keys;

    public OlapEntityIdentifierMultiValueKeyPart(String[] keys) {
        this.keys = keys;
    }

    @Override
    public boolean isDelimited() {
        return true;
    }

    @Override
    public int getValueCount() {
        return this.keys.length;
    }

    public String getKey(int idx) {
        return this.keys[idx];
    }

    /**
     * Parses keys[idx] with types[idx]; the loop follows the types length, so more types than keys
     * raises an index error and fewer types ignore the trailing keys. Returns null at the first
     * key that parses to null, never a partly filled array.
     */
    @Nullable
    public Comparable[] getJavaNativeValues(OlapBuilderInputType[] types) {
        Comparable[] values = new Comparable[types.length];

        for (int idx = 0; idx < values.length; idx++) {
            Comparable value = types[idx].parseJavaNativeValue(this.keys[idx]);

            if (value == null) {
                return null;
            }

            values[idx] = value;
        }

        return values;
    }

    /**
     * Only entities exposing a member key can match; any other entity gives false.
     */
    @Override
    public boolean isIdentifying(OlapNameContext nameContext, OlapIdentifiable entity) {
        if (entity instanceof OlapKeyIdentifiable) {
            OlapKeyIdentifiable keyIdentifiable = (OlapKeyIdentifiable) entity;
            OlapMemberKey keyEntity = keyIdentifiable.getKey();

            return keyEntity.isEquals(this.keys);
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapEntityIdentifierMultiValueKeyPart that = (OlapEntityIdentifierMultiValueKeyPart) o;
        if (!Arrays.equals(this.keys, that.keys)) return false;

        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : this.keys) {
            sb.append("&[").append(key).append("]");
        }
        return sb.toString();
    }
}
