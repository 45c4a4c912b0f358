/*
 * Scans rows of one table to learn, for every pair of string-typed columns, whether their values
 * are one-to-one, parent-child or unrelated. The constructor creates one Relation per unordered
 * pair, and analyse feeds each row's two values to every Relation still collecting.
 * UxCruncherSchemaScriptReport.build reads the results through getPairs and getAllColumns. A
 * Relation stops collecting for good once each column has a value seen with several values of the
 * other.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class UxCruncherTableAnalyzerHierarchical implements IUxCruncherTableAnalyzer {

    private final Map<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>, Relation> pairs = new HashMap<>();
    /**
     * Only string-typed columns are paired, while allColumns keeps every selected column so the
     * report can place leftovers.
     */
    private final List<IOlapBuilderDataColumnDef> compatibleColumns;
    private final List<IOlapBuilderDataColumnDef> allColumns;
    private final String tableName;

    private int rowCount;

    public UxCruncherTableAnalyzerHierarchical(IOlapBuilderTabularDataDef table) {
        allColumns = table.getSelectedColumns();
        this.tableName = table.getName();
        compatibleColumns = allColumns.stream().filter(c -> c.getType().isString()).collect(Collectors.toList());
        init();
    }

    public String getTableName() {
        return tableName;
    }

    private void init() {
        for (int i = 0; i < compatibleColumns.size(); i++) {
            // j starts after i, so each unordered pair appears once, with c1 earlier in column
            // order.
            for (int j = i + 1; j < compatibleColumns.size(); j++) {
                IOlapBuilderDataColumnDef c1 = compatibleColumns.get(i);
                IOlapBuilderDataColumnDef c2 = compatibleColumns.get(j);
                pairs.putIfAbsent(new CdPair<>(c1, c2), new Relation(c1, c2));
            }
        }
    }

    @Override
    public boolean analyse(IOlapBuilderTableRow row) {
        rowCount++;
        MutableBoolean oneLive = new MutableBoolean();
        pairs.forEach((col, o) -> {
            if (o.acceptsData()) {
                Comparable val1 = row.getJavaNativeDataValue(o.c1);
                Comparable val2 = row.getJavaNativeDataValue(o.c2);
                o.addValues(val1, val2);
                oneLive.setValue(true);
            }
        });
        // False once every relation has dropped its maps, after which further rows change no
        // result.
        return oneLive.booleanValue();
    }

    Map<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>, Relation> getPairs() {
        return pairs;
    }

    List<IOlapBuilderDataColumnDef> getAllColumns() {
        return allColumns;
    }


    static class Relation {

        final IOlapBuilderDataColumnDef c1, c2;
        /**
         * isc1Root is set once some c1 value is seen with two or more c2 values, making c1 the
         * parent; isc2Root does the same for c2.
         */
        boolean isc1Root, isc2Root;

        private Map<Comparable, Set<Comparable>> c1_c2;
        private Map<Comparable, Set<Comparable>> c2_c1;

        public Relation(IOlapBuilderDataColumnDef c1, IOlapBuilderDataColumnDef c2) {
            this.c1 = c1;
            this.c2 = c2;
            this.c1_c2 = new HashMap<>();
            this.c2_c1 = new HashMap<>();
        }

        private void addValues(Comparable valueC1, Comparable valueC2) {
            if (c1_c2 == null) return;
            // For example, rows (Europe, France) and (Europe, Spain) give c1_c2[Europe] = {France,
            // Spain}, so isc1Root becomes true; nulls are recorded as values too.
            Set<Comparable> setc1c2 = c1_c2.computeIfAbsent(valueC1, comparable -> new HashSet<>());
            setc1c2.add(valueC2);
            if (setc1c2.size() > 1) isc1Root = true;

            Set<Comparable> setc2c1 = c2_c1.computeIfAbsent(valueC2, comparable -> new HashSet<>());
            setc2c1.add(valueC1);
            if (setc2c1.size() > 1) isc2Root = true;

            // many-to-many in both directions: no relation, stop collecting values
            if (isc1Root && isc2Root) {
                // Nulled maps make acceptsData, isOneToOneRelation and isParentChild false, and
                // isOneOrEmpty true.
                c1_c2 = null;
                c2_c1 = null;
            }
        }

        public IOlapBuilderDataColumnDef getParent() {
            // When neither flag is set, c2 is reported as parent.
            return isc1Root ? c1 : c2;
        }

        public IOlapBuilderDataColumnDef getChild() {
            return isc1Root ? c2 : c1;
        }

        public boolean isOneToOneRelation() {
            // Requires the same number of distinct values on both sides and exactly one partner
            // for every c1 value.
            return c1_c2 != null && !c1_c2.isEmpty() && c1_c2.size() == c2_c1.size()
                    && c1_c2.values().stream().noneMatch(s -> s.size() != 1) &&
                    c1_c2.values().stream().noneMatch(s -> s.size() != 1);
        }

        private boolean acceptsData() {
            return c1_c2 != null;
        }

        public boolean isParentChild() {
            return c1_c2 != null && !c1_c2.isEmpty() && !isOneToOneRelation();
        }

        boolean isOneOrEmpty() {
            // True for dropped relations, or when either column showed at most one distinct value.
            return c1_c2 == null || c2_c1 == null || c1_c2.size() <= 1 || c2_c1.size() <= 1;
        }

        void addSingleValueColumn(Set<IOlapBuilderDataColumnDef> set) {
            // Reads both maps directly; build calls it only on relations that passed
            // isParentChild, which means the maps are still present.
            if (c1_c2.size() == 1) set.add(c1);
            if (c2_c1.size() == 1) set.add(c2);
        }
    }
}
