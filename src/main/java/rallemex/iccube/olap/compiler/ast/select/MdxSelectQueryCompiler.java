/*
 * Compiles a parsed MDX SELECT statement into one OlapTopLevelSelectInstr. doCompile runs a fixed
 * sequence: declared functions, the cube source, annotations, measures, calculated members, named
 * sets, category hierarchies and members, axes, slicer, cell properties and tidy post-processors.
 * The cube source is either a single-part cube name or a sub-select that is compiled recursively,
 * with FILTER BY clauses first turned into or merged into a sub-select. Axes are merged with extra
 * axis clauses, optionally wrapped in CompactSet and VisualTotals, then checked for contiguous
 * numbering and sorted in place. Every step shares the OlapCompilationContext, which compiles
 * sub-expressions, resolves functions and post-processors, and receives the MDX entity pushed
 * before certain errors are raised.
 */
package rallemex.iccube.olap.compiler.ast.select;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectAxisName;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCalcMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryHierarchy;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCategoryMember;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectCellPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectDimensionPropertyListClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectExtraAxisClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectFilterByClauses;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectMeasure;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectNamedSet;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectSlicerAxisClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClause;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectTidyPostProcessorClauses;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationException;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyManager;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapSingleArgFunctionCallInstr;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.OlapBaseSubSelectInstr;
import rallemex.iccube.olap.eval.select.OlapCreateCalcMemberSelectInstr;
import rallemex.iccube.olap.eval.select.OlapCreateCategoryHierarchySelectInstr;
import rallemex.iccube.olap.eval.select.OlapCreateCategoryMemberSelectInstr;
import rallemex.iccube.olap.eval.select.OlapCreateFunctionSelectInstr;
import rallemex.iccube.olap.eval.select.OlapCreateMeasureSelectInstr;
import rallemex.iccube.olap.eval.select.OlapCreateSetSelectInstr;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;
import rallemex.iccube.olap.eval.select.OlapSubSelectInstr;
import rallemex.iccube.olap.eval.select.OlapSubSubSelectInstr;
import rallemex.iccube.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessor;
import rallemex.iccube.olap.eval.select.tidypostprocessor.OlapTidyPostProcessorInstr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The class declares no fields, so each doCompile call carries all of its state in the context and
 * statement passed in; all axis, cell property and tidy post-processor helpers are static.
 */
@SuppressWarnings("Duplicates")
public class MdxSelectQueryCompiler extends MdxEntityCompiler<MdxSelectStatementExpression> {

    public MdxSelectQueryCompiler() {
    }

    /**
     * Axes are compiled in merged-clause order, not numeric order; inSubSelect is passed through
     * only so that compileAxisExpression can decide on the CompactSet wrapper.
     */
    private static OlapAxisInstr[] compileAxes(OlapCompilationContext context, MdxSelectStatementExpression mdx,
                                               boolean inSubSelect) {
        List<MdxSelectQueryAxisClause> exprs = fixQueryAxisClauses(mdx);
        OlapAxisInstr[] instrs = new OlapAxisInstr[exprs.size()];
        for (int idx = 0; idx < exprs.size(); idx++) {
            MdxSelectQueryAxisClause expr = exprs.get(idx);
            OlapAxisInstr instr = compileAxis(context, expr, inSubSelect);
            instrs[idx] = instr;
        }

        // check axis ordering
        assertAxisSequence(context, instrs);

        // This is the same array that assertAxisSequence reordered in place, so index i holds the
        // axis numbered i, except when the array is a single AXES axis.
        return instrs;
    }

    /**
     * Validates axis numbering and sorts the caller's array by number. For example ROWS(1),
     * COLUMNS(0) sorts to 0,1 and passes; axes numbered 0 and 2 fail at 2 because 1 was expected;
     * two axes both numbered 0 fail because the second is expected to be 1.
     */
    private static void assertAxisSequence(OlapCompilationContext context, OlapAxisInstr[] axes) {
        // A query with no axes is accepted and nothing is reordered.
        if (axes.length == 0) {
            return;
        }

        List<OlapAxisInstr> sorted = new ArrayList<>();
        boolean hasAxes = false;
        for (int idx = 0; idx < axes.length; idx++) {
            OlapAxisInstr axisInstr = axes[idx];
            OlapResAxisName axisName = axisInstr.getName();
            if (axisName.isAxes()) {
                hasAxes = true;
            }
            sorted.add(axisInstr);
        }

        //
        // If has AXES axis, then there cannot be other axis
        if (hasAxes) {
            // An AXES axis must be the only axis; a lone AXES axis skips sorting and all numbering
            // checks.
            if (axes.length > 1) {
                throw new OlapCompilationException(context, OlapErrorCode.AXES_USAGE_ERROR);
            }
            return;
        }

        //
        // Sort
        Collections.sort(sorted, new Comparator<OlapAxisInstr>() {
            @Override
            public int compare(OlapAxisInstr o1, OlapAxisInstr o2) {
                // An explicit three-way comparison of the long numbers is used rather than
                // subtraction, so large values cannot overflow the int result.
                long thisVal = o1.getName().getNumber();
                long anotherVal = o2.getName().getNumber();
                return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
            }
        });

        //
        // Check first one
        OlapAxisInstr firstAxis = sorted.get(0);
        long prev = firstAxis.getName().getNumber();
        // The lowest-numbered axis must be 0, so a query with only ROWS(1) fails here with
        // Columns(0) as the expected name. The axis name entity is pushed so the error points at
        // that axis.
        if (prev != 0L) {
            context.pushCurrentMdxEntity(firstAxis.getMdxEntity().getAxisName());
            throw new OlapCompilationException(context, OlapErrorCode.AXIS_SELECT_SEQUENCE_ERROR,
                    firstAxis.getName().toString(), "Columns(0)");
        }

        //
        // Assert sequence is ok
        for (int idx = 1; idx < sorted.size(); idx++) {
            OlapAxisInstr axis = sorted.get(idx);
            long actualNumber = axis.getName().getNumber();
            long expectedNumber = prev + 1L;
            // Any gap or duplicate stops the walk at the first offending axis, and the expected
            // name is built from prev + 1.
            if (actualNumber != expectedNumber) {
                context.pushCurrentMdxEntity(axis.getMdxEntity().getAxisName());
                throw new OlapCompilationException(context, OlapErrorCode.AXIS_SELECT_SEQUENCE_ERROR,
                        axis.getName().toString(), new OlapResAxisName(expectedNumber).toString());
            }
            prev = actualNumber;
        }

        // Writes the sorted order back into the caller's array, which is how compileAxes returns
        // axes in numeric order whatever order they were written in.
        for (int idx = 0; idx < sorted.size(); idx++) {
            axes[idx] = sorted.get(idx);
        }
    }

    /**
     * When DIMENSION PROPERTIES requests all member properties, the boolean constructor is used
     * instead of a property list; without that flag, a missing clause yields an empty list.
     */
    private static OlapAxisInstr compileAxis(OlapCompilationContext context, MdxSelectQueryAxisClause expr,
                                             boolean inSubSelect) {
        OlapResAxisName name = compileAxisName(context, expr.getAxisName());
        OlapInstr instr = compileAxisExpression(context, name, expr.getExpression(), inSubSelect);
        MdxSelectDimensionPropertyListClause dp = expr.getDimensionPropertyListClause();

        if (dp != null && dp.isAllMemberProperties()) {
            return new OlapAxisInstr(expr, createRange(expr), name, expr.isNonEmpty(), instr, true);
        } else {
            List<OlapEntityIdentifier> dimProperties = compileDimensionProperties(context, dp);
            return new OlapAxisInstr(expr, createRange(expr), name, expr.isNonEmpty(), instr, dimProperties);
        }
    }

    /**
     * When both wrappers apply the result is VisualTotals(CompactSet(expr)), with CompactSet
     * innermost; both wrappers reuse the inner expression's location range.
     */
    private static OlapInstr compileAxisExpression(OlapCompilationContext context, OlapResAxisName name,
                                                   MdxExpression expression, boolean inSubSelect) {
        OlapInstr exprInstr = context.compile(expression);

        // CompactSet is applied only to sub-select axes, only when the context enables it, and
        // never to an xyz subcube, which cannot be enumerated.
        if (inSubSelect && context.isCompactSetInSubSelect() && !exprInstr.isSubCubeXyz()) {
            // wrap the axis expression into the function "CompactSet"
            // use CompactSet only for a set (xyz subcube cannot be enumerated)
            OlapFunction compactSet = context.lookupRegularFunction("CompactSet");
            // If CompactSet cannot be found, the axis expression is left unwrapped and no error is
            // raised.
            if (compactSet != null) {
                exprInstr = new OlapSingleArgFunctionCallInstr(exprInstr.getLocationRange(),
                          OlapFunctionCallInstr.Notation.FUNCTION_REGULAR, compactSet, exprInstr);
            }
        }

        // wrap the axis expression into the function "VisualTotals"
        if (context.isVisualTotals()) {
            // Unlike CompactSet, VisualTotals applies to both top-level and sub-select axes
            // whenever the context flag is set.
            OlapFunction visualTotals = context.lookupExistingRegularFunction("VisualTotals");
            exprInstr = new OlapSingleArgFunctionCallInstr(exprInstr.getLocationRange(),
                    OlapFunctionCallInstr.Notation.FUNCTION_REGULAR, visualTotals, exprInstr);
        }
        return exprInstr;
    }

    /**
     * Identifiers are converted directly with createOlapIdentifier rather than compiled through
     * the context, so no lookup or validation happens here; order and duplicates are kept, and a
     * null clause gives an empty list.
     */
    private static List<OlapEntityIdentifier> compileDimensionProperties(OlapCompilationContext context,
                                                                         @Nullable MdxSelectDimensionPropertyListClause expr) {
        List<OlapEntityIdentifier> dimProperties = new ArrayList<>();
        if (expr != null) {
            List<MdxIdentifierExpression> ids = expr.getProperties();
            for (MdxIdentifierExpression id : ids) {
                OlapEntityIdentifier property = createOlapIdentifier(id);
                dimProperties.add(property);
            }
        }
        return dimProperties;
    }

    /**
     * Precedence is role first (which keeps the axis number), then a plain numbered axis when
     * there is no builtin keyword, and finally the keyword mapping; a keyword outside the six
     * listed kinds raises CdProgrammingException.
     */
    private static OlapResAxisName compileAxisName(OlapCompilationContext context, MdxSelectAxisName name) {
        String role = name.getRole();
        if (role != null) {
            return new OlapResAxisName(role, name.getNumber());
        }

        CdMdxToken builtin = name.getBuiltin();
        if (builtin == null) {
            return new OlapResAxisName(name.getNumber());
        }

        switch (builtin.getKind()) {
            case AXES:
                return new OlapResAxisName(OlapResAxisName.Builtin.Axes);
            case COLUMNS:
                return new OlapResAxisName(OlapResAxisName.Builtin.Columns);
            case ROWS:
                return new OlapResAxisName(OlapResAxisName.Builtin.Rows);
            case PAGES:
                return new OlapResAxisName(OlapResAxisName.Builtin.Pages);
            case CHAPTERS:
                return new OlapResAxisName(OlapResAxisName.Builtin.Chapters);
            case SECTIONS:
                return new OlapResAxisName(OlapResAxisName.Builtin.Sections);
            default:
                throw new CdProgrammingException("Invalid axis name token [" + name + "]");
        }
    }

    /**
     * An explicit CELL PROPERTIES clause fully replaces the defaults, so a clause with no
     * properties yields an empty list. Without a clause, the context's default list is used, or
     * the intrinsic defaults when the context has none.
     */
    private static List<OlapCellProperty> compileCellProperties(OlapCompilationContext context,
                                                                MdxSelectStatementExpression mdx) {
        List<OlapCellProperty> properties = new ArrayList<>();
        MdxSelectCellPropertyListClause clause = mdx.getCellPropertyListClause();

        if (clause != null) {
            for (MdxIdentifierExpression expression : clause.getProperties()) {
                // The cast assumes a cell property name always compiles to an identifier
                // instruction.
                OlapIdentifierInstr instr = (OlapIdentifierInstr) context.compile(expression);
                OlapEntityIdentifier id = instr.getId();
                // A key identifier or a name with more than one part is rejected as a programming
                // error, not as a compilation error.
                if (id.isKey() || id.getPartCount() != 1) {
                    throw new CdProgrammingException("Cell property name format '" + id.asString() + "' not supported");
                }
                // With keys and multi-part names excluded, the single part is read as a name part
                // and looked up by that plain name.
                OlapEntityIdentifierNamePart name = (OlapEntityIdentifierNamePart) id.getFirstPart();
                String pname = name.getName();
                OlapCellProperty property = OlapCellPropertyManager.getProperty(pname);
                if (property == null) {
                    throw new OlapCompilationException(context, OlapErrorCode.CELL_PROPERTY_UNKNOWN, pname);
                }

                properties.add(property);
            }
        } else {
            // use the default property list from the context, default = intrinsic properties
            List<OlapCellProperty> props = context.getMdxDefaultRequestedCellProperties();
            if (props != null) {
                properties.addAll(props);
            } else {
                properties.addAll(OlapIntrinsicCellProperties.DEFAULT);
            }
        }
        return properties;
    }

    /**
     * The query axis clauses can be overridden by the extra axis clauses. This method merges them into a single
     * list where axis are overridden by the extra values.
     *
     * @param mdx Query select
     * @return authoritative list of axis.
     */
    private static List<MdxSelectQueryAxisClause> fixQueryAxisClauses(MdxSelectStatementExpression mdx) {
        List<MdxSelectQueryAxisClause> queryAxisClauses = mdx.getQueryAxisClauses();
        MdxSelectExtraAxisClauses extraAxisClauses = mdx.getExtraAxisClauses();
        // Without extra clauses the statement's own list is returned unchanged.
        if (extraAxisClauses == null || extraAxisClauses.isEmpty()) {
            return queryAxisClauses;
        }
        // The merge works on a copy, so set and add below leave the statement's list as it is.
        List<MdxSelectQueryAxisClause> mergedAxisClauses = new ArrayList<>(queryAxisClauses);
        for (MdxSelectExtraAxisClause extraAxisClause : extraAxisClauses.getClauses()) {
            // Matching runs against the merged list, so a later extra clause can override an axis
            // added or replaced by an earlier extra clause.
            int idx = overridingAxis(mergedAxisClauses, extraAxisClause);
            if (idx > -1) {
                // the overriding axis keeps the role of the overridden one
                MdxSelectQueryAxisClause existingAxisClause = mergedAxisClauses.get(idx);
                MdxSelectAxisName existingAxisName = existingAxisClause.getAxisName();
                CdMdxStringToken existingAxisNameRole = existingAxisName.getRoleToken();
                // The role token is copied onto the extra clause's axis name in place, which
                // changes that clause object itself.
                if (existingAxisNameRole != null) {
                    MdxSelectAxisName extraAxisName = extraAxisClause.getAxisName();
                    extraAxisName.setRoleToken(existingAxisNameRole);
                }
                // A replacement keeps the original position, and unmatched extras are appended at
                // the end; the final numeric order is set later by assertAxisSequence.
                mergedAxisClauses.set(idx, extraAxisClause);
            } else {
                mergedAxisClauses.add(extraAxisClause);
            }
        }
        return mergedAxisClauses;
    }

    /**
     * Returns the index of the first axis that isOverriddenBy reports as overridden by the extra
     * clause, or -1 when none is.
     */
    private static int overridingAxis(List<MdxSelectQueryAxisClause> queryAxisClauses,
                                      MdxSelectExtraAxisClause extraAxisClause) {
        for (int ii = 0; ii < queryAxisClauses.size(); ii++) {
            MdxSelectQueryAxisClause queryAxisClause = queryAxisClauses.get(ii);
            MdxSelectAxisName queryAxisClauseName = queryAxisClause.getAxisName();
            MdxSelectAxisName extraAxisClauseName = extraAxisClause.getAxisName();
            if (queryAxisClauseName.isOverriddenBy(extraAxisClauseName)) {
                return ii;
            }
        }

        return -1;
    }

    /**
     * Returns null, not an empty list, both when the clause group is absent and when it is empty,
     * so the top-level instruction receives null in either case.
     */
    @Nullable
    private static List<OlapTidyPostProcessorInstr> compileTidyPostProcessors(OlapCompilationContext context,
                                                                              MdxSelectStatementExpression mdx) {
        MdxSelectTidyPostProcessorClauses tppClauses = mdx.getTidyPostProcessorClauses();
        if (tppClauses == null) {
            return null;
        }

        List<MdxSelectTidyPostProcessorClause> clauses = tppClauses.getClauses();
        if (clauses.isEmpty()) {
            return null;
        }

        List<OlapTidyPostProcessorInstr> processors = new ArrayList<>();
        for (int cc = 0; cc < clauses.size(); cc++) {
            MdxSelectTidyPostProcessorClause clause = clauses.get(cc);
            OlapInstrLocationRange range = createRange(clause);
            String name = clause.getName();
            // Each post-processor is resolved by name through the context; an unknown name raises
            // TIDY_POST_PROCESSOR_UNKNOWN before any later clause is examined.
            OlapTidyPostProcessor processor = context.getTidyPostProcessor(name);
            if (processor == null) {
                throw new OlapCompilationException(context, OlapErrorCode.TIDY_POST_PROCESSOR_UNKNOWN, name);
            }

            boolean addToResult = clause.isAddToResult();
            List<MdxFunctionArgExpression> args = clause.getArgs();
            // The loop index cc is passed to create, giving each processor its position in
            // declaration order.
            OlapTidyPostProcessorInstr instr = processor.create(context, range, cc, addToResult, args);
            processors.add(instr);
        }

        return processors;
    }

    @Override
    public OlapTopLevelSelectInstr doCompile(OlapCompilationContext context, MdxSelectStatementExpression mdx) {
        // Declared functions are compiled before every other part of the statement, and the cube
        // source before any WITH-clause entity or axis.
        OlapCreateFunctionSelectInstr[] declaredFunctions = compileDeclaredFunctions(context, mdx);
        OlapInstr cube = compileCube(context, mdx);
        MdxAnnotation[] annotations = compileAnnotations(context, mdx);
        OlapCreateMeasureSelectInstr[] measures = compileMeasures(context, mdx);
        OlapCreateCalcMemberSelectInstr[] cmembers = compileCalculatedMembers(context, mdx);
        OlapCreateSetSelectInstr[] namedSets = compileNamedSets(context, mdx);
        OlapCreateCategoryHierarchySelectInstr[] categoryHierarchies = compileCategoryHierarchies(context, mdx);
        OlapCreateCategoryMemberSelectInstr[] categoryMembers = compileCategoryMembers(context, mdx);
        OlapAxisInstr[] axes = compileAxes(context, mdx, false);
        OlapSlicerInstr slicer = compileSlicer(context, mdx);
        List<OlapCellProperty> cellProperties = compileCellProperties(context, mdx);
        List<OlapTidyPostProcessorInstr> tidyPostProcessors = compileTidyPostProcessors(context, mdx);
        // The query info takes the statement's own query axis clause count, which can differ from
        // axes.length once extra axis clauses have been appended.
        MdxSelectQueryInfo queryInfo = new MdxSelectQueryInfo(mdx.getQueryAxisClausesCount());
        OlapTopLevelSelectInstr topLevelSelect = new OlapTopLevelSelectInstr(queryInfo, createRange(mdx), cube,
                annotations, declaredFunctions, namedSets, categoryHierarchies,
                categoryMembers, cmembers, measures, axes, slicer, cellProperties, tidyPostProcessors);

        return topLevelSelect;
    }

    /**
     * Never returns null: absent or empty annotations give a zero-length array, otherwise the list
     * is copied into a new array.
     */
    private MdxAnnotation[] compileAnnotations(OlapCompilationContext context, MdxSelectStatementExpression mdx) {
        List<MdxAnnotation> mdxAnnotations = mdx.getAnnotations();
        if (mdxAnnotations == null || mdxAnnotations.isEmpty()) {
            return new MdxAnnotation[0];
        }

        return mdxAnnotations.toArray(new MdxAnnotation[mdxAnnotations.size()]);
    }

    /**
     * Any non-empty FILTER BY forces the cube to be compiled as a sub-select, even when the
     * statement names a plain cube.
     */
    private OlapInstr compileCube(OlapCompilationContext context, MdxSelectStatementExpression mdx) {
        MdxSelectFilterByClauses filterBy = mdx.getFilterByClauses();

        if (filterBy == null || filterBy.isEmpty()) {
            return compileCubeWithNoFilterBy(context, mdx);
        } else {
            return compileCubeWithFilterBy(context, mdx);
        }
    }

    /**
     * The sub-select clause is either a cube identifier or a nested statement; any other class
     * raises CdProgrammingException.
     */
    private OlapInstr compileCubeWithNoFilterBy(OlapCompilationContext context, MdxSelectStatementExpression mdx) {
        MdxExpression subSelectClause = mdx.getSubSelectClause();

        if (subSelectClause instanceof MdxIdentifierExpression) {
            return compileCubeFromName(context, mdx, (MdxIdentifierExpression) subSelectClause);
        }

        if (subSelectClause instanceof MdxStatementExpression) {
            return compileCubeFromSubSelect(context, (MdxSelectStatementExpression) subSelectClause);
        }

        throw new CdProgrammingException("Invalid cube expression class [" + subSelectClause.getClass().getName() + "]");
    }

    private OlapInstr compileCubeWithFilterBy(OlapCompilationContext context, MdxSelectStatementExpression mdx) {
        MdxSelectFilterByClauses filterBy = mdx.getFilterByClauses();
        MdxExpression subSelectClause = mdx.getSubSelectClause();

        if (subSelectClause instanceof MdxIdentifierExpression) {
            // FILTER BY over a named cube is rewritten as a synthetic sub-select on that cube and
            // compiled like a written sub-select.
            MdxSelectStatementExpression filterByAsSubSelect = filterBy.asSubSelect((MdxIdentifierExpression) subSelectClause);
            return compileCubeFromSubSelect(context, filterByAsSubSelect);
        }

        if (subSelectClause instanceof MdxStatementExpression) {
            // nested sub select : merge the FilterByClauses into the sub-select
            MdxSelectStatementExpression mergedSubSelect = filterBy.mergeWithSubSelect((MdxSelectStatementExpression) subSelectClause);
            return compileCubeFromSubSelect(context, mergedSubSelect);
        }

        throw new CdProgrammingException("Invalid cube expression class [" + subSelectClause.getClass().getName() + "]");
    }

    private OlapIdentifierInstr compileCubeFromName(OlapCompilationContext context,
                                                    MdxStatementExpression mdxExpression,
                                                    MdxIdentifierExpression subCubeExpr) {
        // Only single-part cube names are accepted, so a name with two dotted parts raises
        // CdProgrammingException.
        if (subCubeExpr.getPartCount() != 1) {
            throw new CdProgrammingException("Invalid cube identifier '" + subCubeExpr.asMdx() + "'");
        }

        return new OlapIdentifierInstr(createRange(subCubeExpr), createOlapIdentifier(subCubeExpr));
    }

    /**
     * Only the cube, axes, slicer, annotations and the non-visual flag of the sub-select are
     * compiled here. compileCube recurses, so sub-selects and FILTER BY clauses nest to any depth,
     * and the axes are compiled with inSubSelect set to true.
     */
    private OlapBaseSubSelectInstr compileCubeFromSubSelect(OlapCompilationContext context,
                                                            MdxSelectStatementExpression subSelectQuery) {
        OlapInstr cube = compileCube(context, subSelectQuery);
        OlapAxisInstr[] axes = compileAxes(context, subSelectQuery, true);
        OlapSlicerInstr slicer = compileSlicer(context, subSelectQuery);

        // An inner cube that is itself a sub-select is chained as OlapSubSubSelectInstr; otherwise
        // the cube came from compileCubeFromName and is cast to an identifier instruction.
        if (cube instanceof OlapBaseSubSelectInstr) {
            return new OlapSubSubSelectInstr(compileAnnotations(context, subSelectQuery), createRange(subSelectQuery),
                    (OlapBaseSubSelectInstr) cube, subSelectQuery.isNonVisual(), axes, slicer);
        } else {
            return new OlapSubSelectInstr(compileAnnotations(context, subSelectQuery), createRange(subSelectQuery),
                    (OlapIdentifierInstr) cube, subSelectQuery.isNonVisual(), axes, slicer);
        }
    }

    /**
     * Returns a zero-length array rather than null when there are no named sets, and keeps clause
     * order.
     */
    private OlapCreateSetSelectInstr[] compileNamedSets(OlapCompilationContext context,
                                                        MdxSelectStatementExpression mdx) {
        List<MdxSelectNamedSet> clauses = mdx.getNamedSetWithClauses();
        if (clauses == null || clauses.isEmpty()) {
            return new OlapCreateSetSelectInstr[0];
        }
        OlapCreateSetSelectInstr[] namedSets = new OlapCreateSetSelectInstr[clauses.size()];
        for (int idx = 0; idx < namedSets.length; idx++) {
            namedSets[idx] = compileNamedSet(context, clauses.get(idx));
        }

        return namedSets;
    }

    /**
     * The context compiles each named set, and the result is cast to the create-set instruction.
     */
    private OlapCreateSetSelectInstr compileNamedSet(OlapCompilationContext context, MdxSelectNamedSet namedSet) {
        return (OlapCreateSetSelectInstr) context.compile(namedSet);
    }

    /**
     * Category hierarchies are built directly, not through context.compile, and no entity is
     * pushed onto the context here. The identifier's string form is passed as the name used by the
     * property helper.
     */
    private OlapCreateCategoryHierarchySelectInstr[] compileCategoryHierarchies(OlapCompilationContext context,
                                                                                MdxSelectStatementExpression mdx) {
        List<MdxSelectCategoryHierarchy> clauses = mdx.getCategoryHierarchyWithClauses();
        if (clauses == null || clauses.isEmpty()) {
            return new OlapCreateCategoryHierarchySelectInstr[0];
        }
        OlapCreateCategoryHierarchySelectInstr[] instrs = new OlapCreateCategoryHierarchySelectInstr[clauses.size()];
        for (int idx = 0; idx < instrs.length; idx++) {
            MdxSelectCategoryHierarchy clause = clauses.get(idx);

            OlapInstrLocationRange idRange = createRange(clause.getId());
            OlapInstrLocationRange range = createRange(clause);
            OlapEntityIdentifier id = createOlapIdentifier(clause.getId());

            OlapCategoryHierarchyProperties properties = MdxCreateCategoryExpressionCompilerHelper
                    .compileHierarchyProperties(context, id.asString(), clause.getProperties());

            instrs[idx] = new OlapCreateCategoryHierarchySelectInstr(idRange, range, id, properties);
        }

        return instrs;
    }

    /**
     * Each clause is pushed as the current MDX entity so that errors raised while compiling it
     * refer to that clause.
     */
    private OlapCreateCategoryMemberSelectInstr[] compileCategoryMembers(OlapCompilationContext context,
                                                                         MdxSelectStatementExpression mdx) {
        List<MdxSelectCategoryMember> clauses = mdx.getCategoryMemberWithClauses();
        if (clauses == null || clauses.isEmpty()) {
            return new OlapCreateCategoryMemberSelectInstr[0];
        }
        OlapCreateCategoryMemberSelectInstr[] instrs = new OlapCreateCategoryMemberSelectInstr[clauses.size()];
        for (int idx = 0; idx < instrs.length; idx++) {
            MdxSelectCategoryMember clause = clauses.get(idx);
            context.pushCurrentMdxEntity(clause);
            try {
                OlapInstrLocationRange idRange = createRange(clause.getId());
                OlapInstrLocationRange range = createRange(clause);
                OlapEntityIdentifier id = createOlapIdentifier(clause.getId());
                boolean dynamicEvaluation = clause.isDynamicEvaluation();
                // The formula is compiled before the properties, so a formula error is raised
                // before the CHILDREN or DESCENDANTS check below.
                OlapInstr formula = context.compile(clause.getFormula());
                boolean calculated = clause.isCalculated();
                OlapCategoryMemberProperties properties =
                        MdxCreateCategoryExpressionCompilerHelper.compileMemberProperties(context, id.asString(),
                                clause.getProperties());
                //  a calculated member cannot be declared with a CHILDREN or a DESCENDANTS suffix
                if (calculated && properties.addChildrenOrDescendant()) {
                    throw new OlapCompilationException(context, OlapErrorCode.CAT_CALC_WITH_CHILDREN,
                            id.asString());
                }
                instrs[idx] = new OlapCreateCategoryMemberSelectInstr(idRange, range, id, dynamicEvaluation,
                        calculated, formula, properties);
            } finally {
                // The pop runs in finally so the context's entity stack stays balanced even when
                // compilation of the clause throws.
                context.popCurrentMdxEntity();
            }
        }

        return instrs;
    }

    /**
     * The whole function clause list is handed to the dedicated compiler as is, including any
     * empty-list handling.
     */
    private OlapCreateFunctionSelectInstr[] compileDeclaredFunctions(OlapCompilationContext context,
                                                                     MdxSelectStatementExpression mdx) {
        MdxCreateFunctionExpressionCompiler compiler = new MdxCreateFunctionExpressionCompiler();
        return compiler.compile(context, mdx.getFunctionWithClauses());
    }

    /**
     * One measure compiler instance is reused for every clause; with no clauses, a zero-length
     * array is returned.
     */
    private OlapCreateMeasureSelectInstr[] compileMeasures(OlapCompilationContext context,
                                                           MdxSelectStatementExpression mdx) {

        List<MdxSelectMeasure> clauses = mdx.getMeasureWithClauses();
        if (clauses == null || clauses.isEmpty()) {
            return new OlapCreateMeasureSelectInstr[0];
        }

        OlapCreateMeasureSelectInstr[] measures = new OlapCreateMeasureSelectInstr[clauses.size()];
        MdxCreateMeasureExpressionCompiler compiler = new MdxCreateMeasureExpressionCompiler();
        for (int idx = 0; idx < measures.length; idx++) {
            measures[idx] = (OlapCreateMeasureSelectInstr) compiler.compile(context, clauses.get(idx));
        }
        return measures;
    }

    /**
     * As with measures, one compiler instance is reused, results are cast to the calculated-member
     * instruction, and an empty array is returned when there are none.
     */
    private OlapCreateCalcMemberSelectInstr[] compileCalculatedMembers(OlapCompilationContext context,
                                                                       MdxSelectStatementExpression mdx) {
        List<MdxSelectCalcMember> clauses = mdx.getCalcMembersWithClauses();
        if (clauses == null || clauses.isEmpty()) {
            return new OlapCreateCalcMemberSelectInstr[0];
        }
        OlapCreateCalcMemberSelectInstr[] cmembers = new OlapCreateCalcMemberSelectInstr[clauses.size()];
        MdxCreateCalcMemberExpressionCompiler compiler = new MdxCreateCalcMemberExpressionCompiler();
        for (int idx = 0; idx < cmembers.length; idx++) {
            cmembers[idx] = (OlapCreateCalcMemberSelectInstr) compiler.compile(context, clauses.get(idx));
        }

        return cmembers;
    }

    /**
     * Returns null when the statement has no slicer (WHERE) clause; callers and
     * OlapTopLevelSelectInstr receive that null as is.
     */
    @Nullable
    private OlapSlicerInstr compileSlicer(OlapCompilationContext context, MdxSelectStatementExpression mdx) {
        MdxSelectSlicerAxisClause mdxSlicer = mdx.getSlicerAxisClause();
        if (mdxSlicer == null) {
            return null;
        }
        OlapInstr instr = context.compile(mdxSlicer.getExpr());
        return new OlapSlicerInstr(createRange(mdxSlicer), instr);
    }
}
