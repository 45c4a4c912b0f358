/*
 * Condenses a hierarchical table analysis into groups of one-to-one related columns, the set of
 * columns that act as aliases, and parent-child pairs between the remaining columns. Everything is
 * computed once in build and held in final fields, which the getters return directly.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class UxCruncherHierarchicalReport {


    /**
     * Each group holds columns linked by one-to-one relations; the first column of a group is the
     * one kept, and the others are its aliases.
     */
    private final List<CdArrayList<IOlapBuilderDataColumnDef>> aliasColumn;
    private final List<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>> parentChild;
    /**
     * Every group member except the first of its group.
     */
    private final Set<IOlapBuilderDataColumnDef> aliasOf;
    private final List<IOlapBuilderDataColumnDef> allColumns;

    private UxCruncherHierarchicalReport(List<CdArrayList<IOlapBuilderDataColumnDef>> one2one,
                                         List<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>> parentChild,
                                         Set<IOlapBuilderDataColumnDef> aliasOf,
                                         List<IOlapBuilderDataColumnDef> allColumns) {
        this.aliasColumn = one2one;
        this.parentChild = parentChild;
        this.aliasOf = aliasOf;
        this.allColumns = allColumns;
    }

    /**
     * Returns null for a null analyzer, so callers can pass an absent analysis straight through.
     */
    @Nullable
    public static UxCruncherHierarchicalReport build(@Nullable UxCruncherTableAnalyzerHierarchical analyzer) {
        if (analyzer == null) {
            return null;
        }

        Map<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>, UxCruncherTableAnalyzerHierarchical.Relation> pairs = analyzer.getPairs();

        List<CdArrayList<IOlapBuilderDataColumnDef>> one2one = new ArrayList<>();
        // Builds groups by extending the first group that already holds either column, or by
        // starting a new one; only that first group is extended. Example: if (A,B) comes before
        // (B,C), both end in one group [A,B,C].
        pairs.values().stream().filter(UxCruncherTableAnalyzerHierarchical.Relation::isOneToOneRelation).forEach(r -> {
            CdArrayList<IOlapBuilderDataColumnDef> s = null;
            for (CdArrayList<IOlapBuilderDataColumnDef> s2 : one2one) {
                if (s2.contains(r.c1) || s2.contains(r.c2)) {
                    s = s2;
                    break;
                }
            }
            if (s == null) {
                s = new CdArrayList<>();
                one2one.add(s);

            }
            s.addIfNotPresent(r.c1);
            s.addIfNotPresent(r.c2);
        });

        Set<IOlapBuilderDataColumnDef> aliasOf = new HashSet<>();
        // With group [A,B,C], B and C become aliases and A stays; which column is first depends on
        // the iteration order of the pairs map.
        for (int i = 0; i < one2one.size(); i++) {
            CdArrayList<IOlapBuilderDataColumnDef> s = one2one.get(i);
            for (int j = 1; j < s.size(); j++) {
                aliasOf.add(s.get(j));
            }
        }

        List<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>> parentChild = new ArrayList<>();
        // Drops parent-child relations that touch an alias, so pairs are kept only between group
        // leaders and ungrouped columns.
        pairs.values().stream().filter(UxCruncherTableAnalyzerHierarchical.Relation::isParentChild)
                .filter(rel -> !aliasOf.contains(rel.c1) && !aliasOf.contains(rel.c2))
                .forEach(r -> {
                    parentChild.add(new CdPair<>(r.getParent(), r.getChild()));
                });

        return new UxCruncherHierarchicalReport(one2one, parentChild, aliasOf, analyzer.getAllColumns());
    }

    public Set<IOlapBuilderDataColumnDef> getAliasOf() {
        return aliasOf;
    }

    public List<CdPair<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef>> getParentChild() {
        return parentChild;
    }

    public List<CdArrayList<IOlapBuilderDataColumnDef>> getAliasColumn() {
        return aliasColumn;
    }

    public List<IOlapBuilderDataColumnDef> getAllColumns() {
        return allColumns;
    }
}
