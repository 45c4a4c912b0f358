/*
 * Holds a parsed MDX SELECT statement as a tree node. The constructor sorts one mixed list of WITH
 * clauses into six lists by runtime type, and keeps the axes, slicer, sub-select and optional
 * trailing clauses. getChildren flattens their ids, formulas and expressions in a fixed order for
 * tree walkers, and doGetLastToken picks the statement's end token from whichever optional clause
 * is present. extractMeasures gathers measure names from the axes, the slicer and the filter-by
 * clauses, and extractCube follows nested sub-selects down to a one-part identifier.
 * addFilterByAxes and addExtraClauses change the node after construction, so every later result
 * depends on whether they have been called.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxSelectStatementExpression extends MdxStatementExpression {
    /**
     * The query text as given to the constructor; nothing here parses it again, and it is only
     * handed back by getMdx.
     */
    private final String mdx;

    private final CdMdxToken firstToken;

    private final boolean nonVisual;

    /**
     * The six WITH lists below are built once in the constructor from the same input list; a WITH
     * clause of any other subclass is not kept anywhere.
     */
    private final List<MdxSelectMeasure> measureWithClauses;

    private final List<MdxSelectCalcMember> calcMemberWithClauses;

    private final List<MdxSelectNamedSet> namedSetWithClauses;

    private final List<MdxSelectFunction> functionWithClauses;

    private final List<MdxSelectCategoryHierarchy> categoryHierarchyWithClauses;

    private final List<MdxSelectCategoryMember> categoryMemberWithClauses;

    private final @Nullable List<MdxAnnotation> annotations;

    /**
     * Held by reference: addFilterByAxes appends to this list, so the caller must pass a
     * modifiable list, and the caller's list changes too.
     */
    private final List<MdxSelectQueryAxisClause> queryAxisClauses;

    private final @Nullable MdxSelectSlicerAxisClause slicerAxisClause;

    /**
     * Not nullable: getChildren and doGetLastToken dereference it directly. extractCube reads a
     * cube name from it only when it is a one-part identifier or a nested SELECT.
     */
    private final MdxExpression subSelectClause;

    /**
     * The four trailing clauses are not final because addExtraClauses may set or replace them
     * after construction.
     */
    private @Nullable MdxSelectCellPropertyListClause cellPropertyListClause;

    private @Nullable MdxSelectFilterByClauses filterByClauses;

    private @Nullable MdxSelectExtraAxisClauses extraAxisClauses;

    private @Nullable MdxSelectTidyPostProcessorClauses tidyPostProcessorClauses;

    public MdxSelectStatementExpression(
        String mdx,
        CdMdxToken firstToken,
        boolean nonVisual,
        @Nullable List<MdxSelectWithClause> withClauses,
        @Nullable List<MdxAnnotation> annotations,
        List<MdxSelectQueryAxisClause> queryAxisClauses,
        @Nullable MdxSelectSlicerAxisClause slicerAxisClause,
        MdxExpression subSelectClause,
        @Nullable MdxSelectCellPropertyListClause cellPropertyListClause,
        @Nullable MdxSelectFilterByClauses filterByClauses,
        @Nullable MdxSelectExtraAxisClauses extraAxisClauses,
        @Nullable MdxSelectTidyPostProcessorClauses tidyPostProcessorClauses
    ) {
        this.mdx = mdx;

        this.firstToken = firstToken;

        this.nonVisual = nonVisual;

        // Each extract call scans withClauses again. A null input gives six empty lists, so the
        // WITH getters never return null.
        this.measureWithClauses = extractMeasures(withClauses);
        this.calcMemberWithClauses = extractCalcMembers(withClauses);
        this.namedSetWithClauses = extractNamedSets(withClauses);

        this.functionWithClauses = extractFunctions(withClauses);

        this.categoryHierarchyWithClauses = extractCategoryHierarchies(withClauses);
        this.categoryMemberWithClauses = extractCategoryMembers(withClauses);

        this.annotations = annotations;

        this.queryAxisClauses = queryAxisClauses;
        this.slicerAxisClause = slicerAxisClause;

        this.subSelectClause = subSelectClause;

        this.cellPropertyListClause = cellPropertyListClause;
        this.filterByClauses = filterByClauses;
        this.extraAxisClauses = extraAxisClauses;
        this.tidyPostProcessorClauses = tidyPostProcessorClauses;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Children come grouped by WITH kind, not in source order, followed by the axes, the
        // sub-select's children, the slicer, the filter-by clauses and the extra axes. Cell
        // properties, tidy post-processors and annotations are not included. For example, one
        // measure and one named set give four entries: measure id, measure formula, set id, set
        // formula.
        List<MdxExpression> children = new ArrayList<>();

        for (MdxSelectMeasure measureWithClause : measureWithClauses) {
            children.add(measureWithClause.getId());
            children.add(measureWithClause.getFormula());
        }
        for (MdxSelectCalcMember calcMemberWithClause : calcMemberWithClauses) {
            children.add(calcMemberWithClause.getId());
            children.add(calcMemberWithClause.getFormula());
        }
        for (MdxSelectNamedSet namedSetWithClause : namedSetWithClauses) {
            children.add(namedSetWithClause.getId());
            children.add(namedSetWithClause.getFormula());
        }

        for (MdxSelectFunction functionWithClause : functionWithClauses) {
            children.add(functionWithClause.getName());
            children.add(functionWithClause.getBody());
        }

        // A category hierarchy contributes only its id; it has no formula.
        for (MdxSelectCategoryHierarchy categoryHierarchyWithClause : categoryHierarchyWithClauses) {
            children.add(categoryHierarchyWithClause.getId());
        }
        for (MdxSelectCategoryMember categoryMemberWithClause : categoryMemberWithClauses) {
            children.add(categoryMemberWithClause.getId());
            children.add(categoryMemberWithClause.getFormula());
        }

        for (MdxSelectQueryAxisClause queryAxisClause : queryAxisClauses) {
            children.add(queryAxisClause.getExpression());
        }
        // The sub-select node itself is not added, only its children, so a plain identifier
        // sub-select adds only what its own getChildren returns.
        children.addAll(subSelectClause.getChildren());
        if (slicerAxisClause != null) {
            children.add(slicerAxisClause.getExpr());
        }

        if (filterByClauses != null) {
            List<MdxSelectFilterByClause> clauses = filterByClauses.getClauses();
            for (MdxSelectFilterByClause clause : clauses) {
                children.add(clause.getExpression());
            }
        }
        if (extraAxisClauses != null) {
            List<MdxSelectExtraAxisClause> clauses = extraAxisClauses.getClauses();
            for (MdxSelectExtraAxisClause clause : clauses) {
                children.add(clause.getExpression());
            }
        }

        return children;
    }

    public boolean isNonVisual() {
        return nonVisual;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return firstToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The optional clauses are checked in a fixed priority and the first one present wins. For
        // example, when both a slicer and a filter-by are present, the filter-by's last token is
        // returned. The query axes are never consulted; without any optional clause the
        // sub-select's last token is used.
        if (filterByClauses != null) {
            return filterByClauses.getLastToken();
        }
        if (cellPropertyListClause != null) {
            return cellPropertyListClause.getLastToken();
        }
        if (slicerAxisClause != null) {
            return slicerAxisClause.getLastToken();
        }
        if (extraAxisClauses != null) {
            return extraAxisClauses.getLastToken();
        }
        if (tidyPostProcessorClauses != null) {
            return tidyPostProcessorClauses.getLastToken();
        }
        return subSelectClause.getLastToken();
    }

    /**
     * The extract helpers keep the input order and match with instanceof, so subclasses of the
     * wanted type are picked up too. A null input yields an empty list.
     */
    private static List<MdxSelectMeasure> extractMeasures(@Nullable List<MdxSelectWithClause> withClauses) {
        List<MdxSelectMeasure> cmembers = new ArrayList<>();
        if (withClauses != null) {
            for (MdxSelectWithClause withClause : withClauses) {
                if (withClause instanceof MdxSelectMeasure) {
                    cmembers.add((MdxSelectMeasure) withClause);
                }
            }
        }
        return cmembers;
    }

    private static List<MdxSelectCalcMember> extractCalcMembers(@Nullable List<MdxSelectWithClause> withClauses) {
        List<MdxSelectCalcMember> cmembers = new ArrayList<>();
        if (withClauses != null) {
            for (MdxSelectWithClause withClause : withClauses) {
                if (withClause instanceof MdxSelectCalcMember) {
                    cmembers.add((MdxSelectCalcMember) withClause);
                }
            }
        }
        return cmembers;
    }

    private static List<MdxSelectNamedSet> extractNamedSets(@Nullable List<MdxSelectWithClause> withClauses) {
        List<MdxSelectNamedSet> cmembers = new ArrayList<>();
        if (withClauses != null) {
            for (MdxSelectWithClause withClause : withClauses) {
                if (withClause instanceof MdxSelectNamedSet) {
                    cmembers.add((MdxSelectNamedSet) withClause);
                }
            }
        }
        return cmembers;
    }

    private static List<MdxSelectFunction> extractFunctions(@Nullable List<MdxSelectWithClause> withClauses) {
        List<MdxSelectFunction> functions = new ArrayList<>();
        if (withClauses != null) {
            for (MdxSelectWithClause withClause : withClauses) {
                if (withClause instanceof MdxSelectFunction) {
                    functions.add((MdxSelectFunction) withClause);
                }
            }
        }
        return functions;
    }

    private static List<MdxSelectCategoryHierarchy> extractCategoryHierarchies(
        @Nullable List<MdxSelectWithClause> withClauses
    ) {
        List<MdxSelectCategoryHierarchy> hierarchies = new ArrayList<>();
        if (withClauses != null) {
            for (MdxSelectWithClause withClause : withClauses) {
                if (withClause instanceof MdxSelectCategoryHierarchy) {
                    hierarchies.add((MdxSelectCategoryHierarchy) withClause);
                }
            }
        }
        return hierarchies;
    }

    private static List<MdxSelectCategoryMember> extractCategoryMembers(@Nullable List<MdxSelectWithClause> withClauses) {
        List<MdxSelectCategoryMember> members = new ArrayList<>();
        if (withClauses != null) {
            for (MdxSelectWithClause withClause : withClauses) {
                if (withClause instanceof MdxSelectCategoryMember) {
                    members.add((MdxSelectCategoryMember) withClause);
                }
            }
        }
        return members;
    }

    public String getMdx() {
        return mdx;
    }

    public List<MdxSelectMeasure> getMeasureWithClauses() {
        return measureWithClauses;
    }

    public List<MdxSelectCalcMember> getCalcMembersWithClauses() {
        return calcMemberWithClauses;
    }

    public List<MdxSelectNamedSet> getNamedSetWithClauses() {
        return namedSetWithClauses;
    }

    public List<MdxSelectFunction> getFunctionWithClauses() {
        return functionWithClauses;
    }

    public List<MdxSelectCategoryHierarchy> getCategoryHierarchyWithClauses() {
        return categoryHierarchyWithClauses;
    }

    public List<MdxSelectCategoryMember> getCategoryMemberWithClauses() {
        return categoryMemberWithClauses;
    }

    public @Nullable List<MdxAnnotation> getAnnotations() {
        return annotations;
    }

    /**
     * Appends in place. getQueryAxisClausesCount, getChildren and extractMeasures all see the
     * added axes afterwards, though extractMeasures skips any axis that reports isExtra.
     */
    public void addFilterByAxes(List<MdxSelectQueryAxisClause> filterBy) {
        queryAxisClauses.addAll(filterBy);
    }

    public List<MdxSelectQueryAxisClause> getQueryAxisClauses() {
        return queryAxisClauses;
    }

    public int getQueryAxisClausesCount() {
        return queryAxisClauses.size();
    }

    public @Nullable MdxSelectSlicerAxisClause getSlicerAxisClause() {
        return slicerAxisClause;
    }

    public MdxExpression getSubSelectClause() {
        return subSelectClause;
    }

    public @Nullable MdxSelectCellPropertyListClause getCellPropertyListClause() {
        return cellPropertyListClause;
    }

    public @Nullable MdxSelectFilterByClauses getFilterByClauses() {
        return filterByClauses;
    }

    public @Nullable MdxSelectExtraAxisClauses getExtraAxisClauses() {
        return extraAxisClauses;
    }

    public @Nullable MdxSelectTidyPostProcessorClauses getTidyPostProcessorClauses() {
        return tidyPostProcessorClauses;
    }

    /**
     * Null or empty arguments leave the matching clause unchanged. Only the first cell-property
     * clause is used, and it replaces any earlier one. The other kinds either create their
     * container or append to it: for example, two filter-bys followed by one more in a later call
     * give a container of three.
     */
    public void addExtraClauses(
        List<MdxSelectCellPropertyListClause> cellProperties,
        List<MdxSelectExtraAxisClause> axes,
        List<MdxSelectFilterByClause> filterBys,
        List<MdxSelectTidyPostProcessorClause> tidyPostProcessors
    ) {
        if (cellProperties != null && !cellProperties.isEmpty()) {
            cellPropertyListClause = cellProperties.get(0);
        }
        if (axes != null && !axes.isEmpty()) {
            if (extraAxisClauses == null) {
                extraAxisClauses = new MdxSelectExtraAxisClauses(axes);
            }
            else {
                extraAxisClauses.add(axes);
            }
        }
        if (filterBys != null && !filterBys.isEmpty()) {
            if (filterByClauses == null) {
                filterByClauses = new MdxSelectFilterByClauses(filterBys);
            }
            else {
                filterByClauses.add(filterBys);
            }
        }
        if (tidyPostProcessors != null && !tidyPostProcessors.isEmpty()) {
            if (tidyPostProcessorClauses == null) {
                tidyPostProcessorClauses = new MdxSelectTidyPostProcessorClauses(tidyPostProcessors);
            }
            else {
                tidyPostProcessorClauses.add(tidyPostProcessors);
            }
        }
    }

    @Override
    public @Nullable List<String> extractMeasures() {
        // Starts as null and stays null unless some source returns a non-empty list, so null means
        // no measures were found. Sources are visited in order: axes, then slicer, then filter-by
        // clauses. Duplicates are kept: an axis giving [A] and a slicer giving [A, B] yield [A, A,
        // B].
        List<String> measures = null;

        for (MdxSelectQueryAxisClause axis : queryAxisClauses) {
            measures = extractMeasuresFromAxis(measures, axis);
        }
        if (slicerAxisClause != null) {
            measures = extractMeasuresFromSlicer(measures, slicerAxisClause);
        }
        if (filterByClauses != null) {
            measures = extractMeasuresFromFilterBy(measures, filterByClauses);
        }

        return measures;
    }

    @Override
    public @Nullable String extractCube() {
        // A multi-part identifier gives null. A nested SELECT recurses until it reaches an
        // identifier or any other expression.
        if (subSelectClause instanceof MdxIdentifierExpression id && id.getPartCount() == 1) {
            return id.getLastPartAsString();
        }
        if (subSelectClause instanceof MdxSelectStatementExpression select) {
            return select.extractCube();
        }
        return null;
    }

    private static @Nullable List<String> extractMeasuresFromAxis(
        @Nullable List<String> measures, MdxSelectQueryAxisClause axis
    ) {
        // Extra axes add no measures; the accumulated list is passed through unchanged.
        if (axis.isExtra()) {
            return measures;
        }
        MdxExpression expr = axis.getExpression();
        List<String> extracted = expr.extractMeasures();
        return addToMeasures(measures, extracted);
    }

    private static @Nullable List<String> extractMeasuresFromSlicer(
        @Nullable List<String> measures, MdxSelectSlicerAxisClause slicer
    ) {
        MdxExpression expr = slicer.getExpr();
        List<String> extracted = expr.extractMeasures();
        return addToMeasures(measures, extracted);
    }

    private static @Nullable List<String> extractMeasuresFromFilterBy(
        @Nullable List<String> measures, MdxSelectFilterByClauses filterBy
    ) {
        List<MdxSelectFilterByClause> filters = filterBy.getClauses();
        for (MdxSelectFilterByClause filter : filters) {
            MdxExpression expr = filter.getExpression();
            List<String> extracted = expr.extractMeasures();
            measures = addToMeasures(measures, extracted);
        }
        return measures;
    }

    /**
     * Creates the list lazily so that an empty result stays null. It adds to the list it was given
     * and returns that same list, so callers must reassign the returned value.
     */
    private static @Nullable List<String> addToMeasures(
        @Nullable List<String> measures, @Nullable List<String> extracted
    ) {
        if (extracted == null || extracted.isEmpty()) {
            return measures;
        }
        if (measures == null) {
            measures = new ArrayList<>();
        }
        measures.addAll(extracted);
        return measures;
    }

    @Override
    public String toString() {
        // Fixed placeholder; the query text is available through getMdx.
        return "SELECT ...";
    }
}
