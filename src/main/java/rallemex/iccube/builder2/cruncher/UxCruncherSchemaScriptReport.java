/*
 * Turns the column relations found by UxCruncherTableAnalyzerHierarchical into a text schema
 * script for one table. build groups one-to-one columns into shared levels, keeps the remaining
 * parent-child pairs, and sets aside columns that held a single value. buildPhase then chains
 * those pairs into Dimension, Hierarchy and Level trees through attach, and merges dimensions that
 * share a name in onFinishAttach. It then adds leftover columns as time dimensions for dates or as
 * one-level dimensions for strings. toUxStructure prints the finished tree as TABLE, D, H, AL, L,
 * P and TD lines.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class UxCruncherSchemaScriptReport {

    private final String tableName;
    /**
     * Filled by attach and addOrphan; onFinishAttach replaces its contents, so after that the
     * order follows HashMap iteration.
     */
    List<Dimension> dimensions = new ArrayList<>();
    /**
     * Date-typed orphan columns, printed as TD lines after all dimensions.
     */
    List<IOlapBuilderDataColumnDef> timeDimensions = new ArrayList<>();

    public UxCruncherSchemaScriptReport(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Offers the parent-child pair to each dimension in list order, and the first one that accepts
     * it wins while the rest are skipped. A dimension accepts when it already holds both columns
     * or can extend its deepest level. Otherwise a new two-level dimension is started. It reuses
     * the group LevelInfo from structures when a column heads a one-to-one group, and otherwise
     * stores a new single-column LevelInfo there.
     */
    public void attach(HashMap<IOlapBuilderDataColumnDef, LevelInfo> structures, CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> pair) {
        boolean done = false;
        for (Dimension dimension : dimensions) {
            if (!done) done = dimension.attach(structures, pair);
        }
        if (!done) {
            LevelInfo level1 = structures.computeIfAbsent(pair.fst, LevelInfo::new);
            LevelInfo level2 = structures.computeIfAbsent(pair.snd, LevelInfo::new);
            dimensions.add(new Dimension(level1, level2));
        }
    }

    public String toUxStructure() {
        StringBuilder builder = new StringBuilder();

        builder.append("""
                # Text version (still beta) \s
                # Format :   [Type] - name [;options separated by ;]
                # Format :   [D|H|L|P] - name [; name column name][; key column name]
                # TABLE - Table Name                            # optional, selects the table that will apply from this line
                # D  - dimension name
                # H  - hierarchy name                           # the first one is the default hierarchy
                # AL - all level name  ; all level member name  # optional
                # L  - level name  ; name column; key column
                # P  - property name  ; column
                # TD - time dimension name  ; column - nullable ; default hierarchy levels; no default hierarchies levels    # levels is a list of level type : Y HY Q M D DY DM for Year, HalfYear, Quarter, Month, Day, DayOfMonth, Day of Quarter

                # MG - measure group name  [; cube type]       #  if no cube, the first one will be taken or created
                # M  - measure name  ; column ; aggregation type [; FORMAT_STRING]

                """);

        // Each dimension appends its own D, H, AL, L and P lines below the TABLE line.
        builder.append("\nTABLE - ").append(tableName).append("\n");
        dimensions.forEach(d -> d.toStructure(builder));

        if (!timeDimensions.isEmpty()) {
            builder.append("\n\n# Time Dimensions");
            // Every time dimension gets the same fixed level lists, Y Q M D as default hierarchy
            // levels and Q M D as the others, whatever the column holds.
            timeDimensions.forEach(c -> builder.append("\nTD - ").append(UxCruncherHelper.mdxName(c.getName())).append(" ; ").append(c.getName()).append(" ; Y Q M D ; Q M D"));
        }

        return builder.toString();
    }

    /**
     * Used to find orphan columns: true when any level of any hierarchy has the column as key,
     * name or property, compared by identity.
     */
    public boolean in(IOlapBuilderDataColumnDef columnDef) {
        return dimensions.stream().anyMatch(d -> d.in(columnDef));
    }

    /**
     * Columns that are neither date nor string typed are dropped and appear nowhere in the script.
     */
    private void addOrphan(IOlapBuilderDataColumnDef orphanCol) {
        if (orphanCol.getType().isDateType()) {
            timeDimensions.add(orphanCol);
        } else if (orphanCol.getType().isString()) {
            dimensions.add(new Dimension(orphanCol));
        }
    }

    /**
     * Reads each Relation's value maps as they stand, so the script reflects only rows analysed
     * before this call.
     */
    public static UxCruncherSchemaScriptReport build(UxCruncherTableAnalyzerHierarchical analyzer) {
        Map<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>, UxCruncherTableAnalyzerHierarchical.Relation> pairs = analyzer.getPairs();

        // groups of columns linked by one-to-one relations
        List<CdArrayList<IOlapBuilderDataColumnDef>> one2one = new ArrayList<>();
        // A relation joins the first group holding either of its columns; for example, one-to-one
        // A-B followed by B-C yields the single group [A, B, C].
        pairs.values().stream().filter(UxCruncherTableAnalyzerHierarchical.Relation::isOneToOneRelation).forEach(relation -> {
            CdArrayList<IOlapBuilderDataColumnDef> set = null;
            for (CdArrayList<IOlapBuilderDataColumnDef> set2 : one2one) {
                if (set2.contains(relation.c1) || set2.contains(relation.c2)) {
                    set = set2;
                    break;
                }
            }
            if (set == null) {
                set = new CdArrayList<>();
                one2one.add(set);
            }
            set.addIfNotPresent(relation.c1);
            set.addIfNotPresent(relation.c2);
        });

        // every column of a group except the first is an alias
        Set<IOlapBuilderDataColumnDef> aliasOf = new HashSet<>();
        for (int i = 0; i < one2one.size(); i++) {
            CdArrayList<IOlapBuilderDataColumnDef> columns = one2one.get(i);
            for (int j = 1; j < columns.size(); j++) {
                aliasOf.add(columns.get(j));
            }
        }

        // A pair becomes (parent, child) unless either column is an alias or either side has at
        // most one distinct value. Aliases are kept out so a group takes part in hierarchies only
        // through its first column.
        List<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>> parentChild = new ArrayList<>();
        pairs.values().stream().filter(UxCruncherTableAnalyzerHierarchical.Relation::isParentChild).filter(rel -> !rel.isOneOrEmpty() && !aliasOf.contains(rel.c1) && !aliasOf.contains(rel.c2))
                .forEach(relation -> parentChild.add(new CdPair<>(relation.getParent(), relation.getChild())));

        Set<IOlapBuilderDataColumnDef> excluded = new HashSet<>();
        // Parent-child relations where a side showed at most one distinct value add that column to
        // excluded, so it is never turned into an orphan dimension.
        pairs.values().stream().filter(UxCruncherTableAnalyzerHierarchical.Relation::isParentChild).filter(UxCruncherTableAnalyzerHierarchical.Relation::isOneOrEmpty).forEach(relation -> {
            relation.addSingleValueColumn(excluded);
        });

        return buildPhase(analyzer, one2one, parentChild, excluded);
    }

    private static UxCruncherSchemaScriptReport buildPhase(UxCruncherTableAnalyzerHierarchical analyzer, List<CdArrayList<IOlapBuilderDataColumnDef>> alias, List<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>> parentChild, Set<IOlapBuilderDataColumnDef> excluded) {
        // Each one-to-one group becomes one LevelInfo, registered under its first column, the only
        // group member that can appear in a parent-child pair.
        List<LevelInfo> info = alias.stream().map(t -> new LevelInfo(t)).collect(Collectors.toList());
        HashMap<IOlapBuilderDataColumnDef, LevelInfo> structures = new HashMap<>();
        info.forEach(al -> structures.put(al.getFirst(), al));

        UxCruncherSchemaScriptReport root = new UxCruncherSchemaScriptReport(analyzer.getTableName());
        parentChild.forEach(pair -> root.attach(structures, pair));
        // Merging runs before orphans are computed, so columns that lived only in a dropped
        // dimension come back as orphans.
        root.onFinishAttach();
        List<IOlapBuilderDataColumnDef> orphanColumns = analyzer.getAllColumns().stream().filter(c -> !excluded.contains(c) && !root.in(c)).collect(Collectors.toList());
        orphanColumns.stream().forEach(c -> root.addOrphan(c));

        return root;
    }


    // keeps only the largest dimension for each name
    private void onFinishAttach() {
        // The name is the last level of the first hierarchy, so dimensions ending at the same
        // column compete; on equal size the one met first in dimensions stays.
        Map<String, Dimension> dims = new HashMap<>();
        dimensions.forEach(d -> dims.compute(d.getName(), (name, mapDim) -> {
            if (mapDim == null) return d;
            if (mapDim.size() >= d.size()) return mapDim;
            return d;
        }));

        dimensions.clear();
        dimensions.addAll(dims.values());
    }

    /**
     * A dimension is named after its first hierarchy; attach tries hierarchies in order and stops
     * at the first that accepts the pair.
     */
    static class Dimension {
        List<Hierarchy> hierarchies = new ArrayList<>();

        public Dimension(LevelInfo level1, LevelInfo level2) {
            hierarchies.add(new Hierarchy(level1, level2));
        }

        public Dimension(IOlapBuilderDataColumnDef orphanCol) {
            hierarchies.add(new Hierarchy(orphanCol));
        }

        public boolean attach(HashMap<IOlapBuilderDataColumnDef, LevelInfo> structures, CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> pair) {
            boolean done = false;
            for (Hierarchy hierarchy : hierarchies) {
                if (!done) done = hierarchy.attach(structures, pair);
            }
            return done;
        }

        public void toStructure(StringBuilder builder) {
            builder.append("\nD - ").append(getName());
            hierarchies.forEach(h -> h.toStructure(builder));
        }

        public String getName() {
            return hierarchies.get(0).getName();
        }

        public boolean in(IOlapBuilderDataColumnDef columnDef) {
            return hierarchies.stream().anyMatch(h -> h.in(columnDef));
        }

        // hierarchy count weighs more than the level count of the first hierarchy
        public int size() {
            // For example, one hierarchy of 3 levels gives 1027, which beats one of 2 levels at
            // 1026.
            return 1024 * hierarchies.size() + hierarchies.get(0).levelSize();
        }
    }

    /**
     * A chain of levels from the top Level down through child links; the hierarchy takes the name
     * of its deepest level.
     */
    static class Hierarchy {
        Level level;

        public Hierarchy(LevelInfo level1, LevelInfo level2) {
            level = new Level(level1);
            level.child = level2 == null ? null : new Level(level2);
        }

        public Hierarchy(IOlapBuilderDataColumnDef orphanCol) {
            level = new Level(orphanCol);
        }

        public boolean attach(HashMap<IOlapBuilderDataColumnDef, LevelInfo> structures, CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> pair) {
            // A pair whose two columns are both already level keys here counts as handled, so it
            // neither adds a level nor starts a new dimension.
            if (isAlready(pair.fst) && isAlready(pair.snd)) return true;
            // Otherwise only the deepest level can grow. For example, chain A→B accepts (B, C) to
            // become A→B→C but rejects (A, D).
            return level.attach(structures, pair);
        }

        /**
         * Walks from the top level down and returns true at the first level the tester accepts; a
         * tester that returns false visits every level and yields false.
         */
        private boolean forEachLevel(Predicate<Level> tester) {
            Level level = this.level;
            do {
                if (tester.test(level)) return true;
                level = level.child;
            } while (level != null);
            return false;
        }


        private boolean isAlready(IOlapBuilderDataColumnDef col) {
            // Compares against each level's key column by identity, not its name or property
            // columns.
            return forEachLevel(l -> l.info.key == col);
        }

        public void toStructure(StringBuilder builder) {
            builder.append("\n  H - ").append(getName());
            // Every hierarchy gets the same fixed all-level line.
            builder.append("\n    ").append("AL - All Level ; All");
            forEachLevel(t -> {
                t.toStructure(builder);
                return false;
            });
        }

        private String getName() {
            return level.getLast().getName();
        }

        public boolean in(IOlapBuilderDataColumnDef columnDef) {
            return level.in(columnDef);
        }

        int levelSize() {
            return level.count();
        }
    }

    static class Level {
        String name;
        LevelInfo info;
        Level child;

        Level(LevelInfo info) {
            this.name = info.getName();
            this.info = info;
        }

        Level(IOlapBuilderDataColumnDef col) {
            this.name = UxCruncherHelper.mdxName(col.getName());
            this.info = new LevelInfo(col);
        }

        /**
         * Recurses to the deepest level. Only there, and only if its key is the pair's parent
         * column, is the child column appended. The child uses the group LevelInfo from structures
         * when one exists.
         */
        public boolean attach(HashMap<IOlapBuilderDataColumnDef, LevelInfo> structures, CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> pair) {
            if (child != null) {
                return child.attach(structures, pair);
            } else {
                if (info.key == pair.fst) {
                    LevelInfo str = structures.get(pair.snd);
                    if (str != null) {
                        this.child = new Level(str);
                    } else {
                        this.child = new Level(pair.snd);
                    }
                    return true;
                }
            }
            return false;
        }

        public void toStructure(StringBuilder builder) {
            // The key column falls back to the name column when none was chosen; column defs are
            // appended through their toString.
            builder.append("\n    L - ").append(name).append(" ; ").append(info.name).append(" ; ").append(info.key == null ? info.name : info.key);
            // Properties are the group's remaining columns; single-column levels have none.
            info.properties.forEach(c -> builder.append("\n      P - ").append(UxCruncherHelper.mdxName(c.getName())).append(" ; ").append(c.getName()));
        }

        public boolean in(IOlapBuilderDataColumnDef columnDef) {
            return info.in(columnDef) || (child != null && child.in(columnDef));
        }

        public Level getLast() {
            if (child == null) return this;
            return child.getLast();
        }

        public String getName() {
            return name;
        }

        public int count() {
            if (this.child == null) return 1;
            return 1 + this.child.count();
        }
    }

    /**
     * Says which columns of a level serve as name, key and properties; in() checks all three by
     * identity.
     */
    static class LevelInfo {

        private final List<IOlapBuilderDataColumnDef> properties;
        private final IOlapBuilderDataColumnDef key;
        private final IOlapBuilderDataColumnDef name;

        private IOlapBuilderDataColumnDef first;

        /**
         * Name and key are picked from the group by UxCruncherHelper, and every other column
         * becomes a property. first stays the group's first column, which is the key used in the
         * structures map.
         */
        public LevelInfo(CdArrayList<IOlapBuilderDataColumnDef> columnDefs) {
            first = columnDefs.get(0);
            name = UxCruncherHelper.getPossibleName(columnDefs);
            key = UxCruncherHelper.getPossibleKey(columnDefs);
            properties = columnDefs.stream().filter(c -> c != name && c != key).collect(Collectors.toList());
        }

        public LevelInfo(IOlapBuilderDataColumnDef c) {
            this.properties = Collections.emptyList();
            this.key = c;
            this.name = c;
            first = c;
        }


        /**
         * Falls back from the name column to the key column to the first property column.
         */
        public String getName() {
            if (name != null) return UxCruncherHelper.mdxName(name.getName());
            if (key != null) return UxCruncherHelper.mdxName(key.getName());
            return UxCruncherHelper.mdxName(properties.get(0).getName());
        }

        public IOlapBuilderDataColumnDef getFirst() {
            return first;
        }

        public boolean in(IOlapBuilderDataColumnDef col) {
            return col == key || col == name || properties.contains(col);
        }
    }


}
