/*
 * Converts one position of a split path into a level member name, key and key type. The single
 * DEFAULT strategy uses the trimmed segment as the name and the joined path prefix as a string
 * key.
 */
package rallemex.iccube.builder.goodies.headerdef;

import rallemex.iccube.builder.type.OlapBuilderInputType;

import jakarta.xml.bind.annotation.XmlEnum;

import org.jetbrains.annotations.Nullable;

@XmlEnum
public enum OlapBuilderPathHierarchyKeyNameStringUnmarshaller {

    DEFAULT {
        @Override
        public @Nullable String getName(String separator, String[] members, int pos) {
            String name = members[pos];
            // A null or empty segment gives no name, but a blank segment such as "  " is not
            // empty, so it trims to an empty string instead.
            if (name == null || name.isEmpty()) {
                return null;
            }
            return name.trim();
        }

        @Override
        public @Nullable Comparable getKey(String separator, String[] members, int pos) {
            StringBuilder sb = new StringBuilder();
            // Joins segments 0 through pos, so separator "/" with members A, B, C and pos 1 gives
            // "A/B"; unlike the name, the key keeps the segments untrimmed.
            for (int idx = 0; idx <= pos; idx++) {
                String member = members[idx];
                if (idx > 0) {
                    sb.append(separator);
                }
                sb.append(member);
            }
            return sb.toString();
        }

        @Override
        public @Nullable OlapBuilderInputType getKeyType(String separator, String[] members, int pos) {
            return OlapBuilderInputType.STRING;
        }
    };

    public abstract @Nullable String getName(String separator, String[] members, int pos);

    public abstract
    @Nullable("if key is name")
    Comparable getKey(String separator, String[] members, int pos);

    public abstract
    @Nullable("if key is name")
    OlapBuilderInputType getKeyType(String separator, String[] members, int pos);

}
