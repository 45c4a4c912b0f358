/*
 * Picks likely key and name columns from a collection of column definitions by running ordered
 * passes over it, each pass returning its first match, and turns column names into display names.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class UxCruncherHelper {
    /**
     * Tries five passes in priority order: integer columns ending "id" or "key", then integer
     * ending "code", then any integer, then any type ending "id"/"key", then any ending "code".
     * Returns null when nothing matches or the collection is empty. Example: string "region", int
     * "rank", int "shop_code" returns "shop_code" in the second pass.
     */
    @Nullable
    public static IOlapBuilderDataColumnDef getPossibleKey(Collection<IOlapBuilderDataColumnDef> names) {
        for (IOlapBuilderDataColumnDef col : names) {
            if (col.getType().isInteger() && (endsWith(col, "id") || endsWith(col, "key"))) {
                return col;
            }
        }
        for (IOlapBuilderDataColumnDef col : names) {
            if (col.getType().isInteger() && endsWith(col, "code")) {
                return col;
            }
        }
        for (IOlapBuilderDataColumnDef col : names) {
            if (col.getType().isInteger()) {
                return col;
            }
        }
        for (IOlapBuilderDataColumnDef col : names) {
            if (!endsWith(col, "id") && !endsWith(col, "key")) continue;
            return col;
        }
        for (IOlapBuilderDataColumnDef col : names) {
            if (endsWith(col, "code")) {
                return col;
            }
        }
        return null;
    }

    /**
     * Only the column name is lower-cased, so the tag must be lower case; any suffix counts, so
     * "Paid" matches "id".
     */
    public static boolean endsWith(IOlapBuilderDataColumnDef col, String tag) {
        return col.getName().toLowerCase().endsWith(tag);
    }

    public static IOlapBuilderDataColumnDef getPossibleName(Collection<IOlapBuilderDataColumnDef> names) {
        for (IOlapBuilderDataColumnDef name : names) {
            // The first pass takes a column whose lower-cased name is a trailing part of the word
            // "name", such as "Name". The second pass takes any name containing "name".
            if (!"name".endsWith(name.getName().toLowerCase())) continue;
            return name;
        }
        for (IOlapBuilderDataColumnDef name : names) {
            if (!name.getName().toLowerCase().contains("name")) continue;
            return name;
        }
        // Falls back to the shortest-named string column, then the shortest-named column of any
        // type, and null for an empty collection.
        Optional<IOlapBuilderDataColumnDef> name = names.stream().filter(c -> c.getType().isString()).min(Comparator.comparingInt(o -> o.getName().length()));
        return name.orElseGet(() -> names.stream().min(Comparator.comparingInt(o -> o.getName().length())).orElse(null));
    }

    public static String mdxName(String str) {
        String name = CdStringUtils.camelCase(str);
        // For example, a camel-cased "Customer Name" becomes "Customer".
        if (name.endsWith(" Name")) {
            return name.substring(0, name.length() - " Name".length());
        }
        return name;
    }
}
