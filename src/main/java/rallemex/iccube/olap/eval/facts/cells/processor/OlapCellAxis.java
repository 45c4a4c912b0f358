package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapIteratorHelper;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsRollupSolver;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapCellEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCellsEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * OlapCellAxis.java — Axe OLAP pour le peuplement des cellules.
 *
 * <p>Encapsulation d'un iterateur sur tuples pour un axe (colonnes, lignes, pages...).
 */
public class OlapCellAxis {

    /** Ordinal de l'axe (0=colonnes, 1=lignes, 2=pages, ...) */
    private final int number;
    /** NON EMPTY actif sur cet axe */
    private final boolean hasNonEmpty;
    /** Iterateur sur les tuples de cet axe */
    private final OlapIterator<OlapTuple> tuples;
    /** NON EMPTY optimise (rapide) pour cet axe */
    private final boolean fastNonEmpty;
    /** Dimensionnalite connue des tuples (null si indefinie) */
    @Nullable
    private final OlapTupleDimensionality tupleDimensionality;

    /**
     * Constructeur.
     * @param number index de l'axe
     * @param hasNonEmpty NON EMPTY actif
     * @param tuples iterateur sur les tuples de l'axe
     * @param fastNonEmpty NON EMPTY rapide
     * @param tupleDimensionality dimensionnalite (ou null)
     */
    public OlapCellAxis(int number, boolean hasNonEmpty, OlapIterator<OlapTuple> tuples, boolean fastNonEmpty, @Nullable OlapTupleDimensionality tupleDimensionality) {
        this.number = number;
        this.hasNonEmpty = hasNonEmpty;
        this.tuples = tuples;
        this.fastNonEmpty = fastNonEmpty;
        this.tupleDimensionality = tupleDimensionality;
    }

    /** @return true si NON EMPTY actif sur cet axe */
    public boolean hasNonEmpty() {
        return hasNonEmpty;
    }

    /** @return true si le NON EMPTY est optimise sur cet axe */
    public boolean isFastNonEmpty() {
        return fastNonEmpty;
    }

    /** @return estimation rapide de la taille de l'iterateur */
    public double fastEstimatedSize() {
        return tuples.fastEstimatedSize();
    }

    /** @return true si le cache n'est pas utile pour cet axe */
    public boolean isCacheUseless() {
        return tuples.isCacheUseless();
    }

    /**
     * Retourne l'iterateur sur les tuples, avec wrapping measure-vector eventuel.
     * @param context contexte d'execution
     * @param nonEmptyActive NON EMPTY actif
     * @param isEvalOrdinalOnly evaluation par index ordinal uniquement
     * @param info informations d'evaluation tidy (ou null)
     * @return iterateur (peut etre enveloppe pour measure-vectors)
     */
    public OlapIterator<OlapTuple> tuples(OlapSelectStatementExecutionContext context,
                                          boolean nonEmptyActive,
                                          boolean isEvalOrdinalOnly,
                                          @Nullable OlapCellProcessingTidyEvaluation info)
    {
        return wrapTuplesForMeasureVector(context, nonEmptyActive, isEvalOrdinalOnly, info);
    }

    /**
     * Materialise les tuples de cet axe dans une liste.
     * @param context contexte d'execution
     * @param nonEmptyActive NON EMPTY actif
     * @param isEvalOrdinalOnly evaluation par index ordinal uniquement
     * @param info informations d'evaluation tidy (ou null)
     * @return liste des tuples
     */
    public final List<OlapTuple> materialize(OlapSelectStatementExecutionContext context,
                                             boolean nonEmptyActive,
                                             boolean isEvalOrdinalOnly,
                                             @Nullable OlapCellProcessingTidyEvaluation info)
    {
        long startMS = System.currentTimeMillis();
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") evaluation started " + (isFastNonEmpty() ? "( fast NON EMPTY )" : ""));
        List<OlapTuple> materialized = OlapIteratorHelper.extractTuples(tuples(context, nonEmptyActive, isEvalOrdinalOnly, info));
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") evaluation done (" + materialized.size() + ") in " + CdTimeUtils.formatMillisEx(startMS));
        return materialized;
    }

    /**
     * Materialise les tuples de cet axe pour une evaluation tidy, avec une limite selon le type d'axe.
     * @param context contexte d'execution
     * @param nonEmptyActive NON EMPTY actif
     * @param isEvalOrdinalOnly evaluation par index ordinal uniquement
     * @param info informations d'evaluation tidy (ou null)
     * @param tidy table resultat tidy (pour limites)
     * @return liste des tuples materialises
     */
    public final List<OlapTuple> materializeForTidyEvaluation(OlapSelectStatementExecutionContext context,
                                                              boolean nonEmptyActive,
                                                              boolean isEvalOrdinalOnly,
                                                              @Nullable OlapCellProcessingTidyEvaluation info,
                                                              OlapResMdxTidyTable tidy)
    {
        long startMS = System.currentTimeMillis();
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + "): evaluation started " + (isFastNonEmpty() ? "( fast NON EMPTY )" : ""));

        // detection type axis
        // et  assignation axis limite
        int limit;
        // Axis 0 counts as the column axis only when the tidy table lays it out as columns; the
        // paging axis is always the last one, at index axisCount - 1.
        boolean axis0 = tidy.isAxis0asColumns() && (number == 0);
        boolean axisPaging = tidy.isWithPaging() && (number == (tidy.getAxisCount() - 1));
        // Column and paging axes without NON EMPTY are capped by the tidy column limit. Every
        // other case, including those axes with NON EMPTY, uses the axis materialization limit.
        if (axis0 || axisPaging) {
            if (!hasNonEmpty) {
                limit = context.getTidyMaxColumnCount();
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + "): materialization: (axis0 | axisPaging) limit:" + limit);
            } else {
                limit = context.getTidyMaxAxisMaterializeCount();
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + "): materialization: (axis0 | axisPaging) (NON EMPTY) limit:" + limit);
            }

        } else { // autres axes
            // Both branches give the same limit; they stay separate only so the log line says
            // whether NON EMPTY was active.
            if (!hasNonEmpty) {
                limit = context.getTidyMaxAxisMaterializeCount();
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + "): materialization: (axisN) limit:" + limit);
            } else {
                limit = context.getTidyMaxAxisMaterializeCount();
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + "): materialization: (axisN) (NON EMPTY) limit:" + limit);
            }
        }
        // materialisation
        List<OlapTuple> materialized = OlapIteratorHelper.extractTuplesForAxisTidyMaterialization(context,
                tuples(context, nonEmptyActive, isEvalOrdinalOnly, info),
                number,
                hasNonEmpty,
                limit);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") evaluation done (" + materialized.size() + ") in " + CdTimeUtils.formatMillisEx(startMS));
        return materialized;
    }

    //==================================================================================================================
    // wrapping des mesures en measures-vectors

    /**
     * Enveloppe les tuples de mesures en {@code OlapMeasureVectorMember}
     * si l'evaluation des mesures-vecteur est activee et applicable.
     *
     * Les mesures de meme groupe sont regroupees dans un MEASURES-VECTEUR pour
     * une lecture simultanee.
     *
     * Si non eligible, retourne l'iterateur original.
     *
     * @param context contexte d'execution
     * @param nonEmptyActive NON EMPTY actif
     * @param isEvalOrdinalOnly evaluation par ordinal seul
     * @param info informations d'evaluation tidy (ou null)
     * @return iterateur original ou vecteurise
     */
    private OlapIterator<OlapTuple> wrapTuplesForMeasureVector(OlapSelectStatementExecutionContext context,
                                                               boolean nonEmptyActive,
                                                               boolean isEvalOrdinalOnly,
                                                               @Nullable OlapCellProcessingTidyEvaluation info)
    {
        // activation via les proprietes de la requete
        boolean isMdxEvalMeasureVectorEnabled = context.getRequestProperties().isMdxEvalMeasureVector();
        // Each check below falls back to the untouched axis iterator, so a query that fails any
        // condition is evaluated exactly as without measure vectors.
        if (!isMdxEvalMeasureVectorEnabled) {
            return tuples;
        }
        // checks pour optimisation mesures vecteur
        if (tupleDimensionality == null) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup (dimensionality unknown)");
            return tuples;
        }
        // mesures ?
        OlapMeasuresDimension measures = context.getMeasuresDimension();
        // Vectors only apply to an axis that holds the [Measures] hierarchy and nothing else; the
        // size check just below rejects mixed tuples.
        if (!tupleDimensionality.isIn(measures.getHierarchy())) {
            return tuples;
        }
        // uniquement une dimension
        if (tupleDimensionality.size() != 1) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup (axis structure not supported)");
            return tuples;
        }
        // drillthrough ?
        if (context.isDrillthroughActive()) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup (drillthrough)");
            return tuples;
        }
        // les cellules doivent etre calculees (pas en mode 'ordinal' par exemple)
        if (isEvalOrdinalOnly) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup (ordinal-only)");
            return tuples;
        }
        // pas si le debugger ou le profiler sont actifs
        if (context.getInstrExecListener() != null) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup (debugger/profiler)");
            return tuples;
        }
        // axe compatible avec measure-vector ?
        if (info != null && !info.canWrapTuplesForMeasureVector(number)) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup (tidy-evaluation)");
            return tuples;
        }
        // This extracts the axis tuples, and its order becomes the reference for the initial
        // positions stored in the context further down.
        List<OlapTuple> measureTuples = OlapIteratorHelper.extractTuplesForMeasures(tuples);
        List<OlapTuple> measureVectors = setupMeasureVectors(number, measureTuples);
        if (measureVectors == null) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup");
            return tuples;
        }
        // pas de filtre sur [Measures]
        OlapCellsEvaluationContext cellsEvalContext = new OlapCellsEvaluationContext(context, nonEmptyActive, Collections.emptyList());
        OlapCellEvaluationContext cellEvalContext = new OlapCellEvaluationContext(cellsEvalContext);
        OlapTupleFilter tupleFilter = cellEvalContext.getTupleFilter();
        if ((tupleFilter != null) && tupleFilter.isFilteringHierarchy(measures.getHierarchy())) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") ignore measures-vector processing setup ([Measures] filter)");
            return tuples;
        }
        // activation
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + number + ") measures-vector processing enabled");
        // positions initiales des mesures
        context.setMeasureVectorPositions(new OlapCellMeasureVectorsPositions(measureTuples, measureVectors));
        // MAJ iterateur (simplifie en vecteurs)
        OlapIterator<OlapTuple> measureVectorsIterator = OlapIteratorFactory.instance(measureVectors);
        return measureVectorsIterator;
    }

    /**
     * Returns null whenever the axis is unsuitable: not all single-measure tuples, a duplicated
     * measure, a non-calculated member that is not an OlapMeasureMember, no measure eligible, or
     * no group with at least two eligible measures.
     */
    @Nullable
    private static List<OlapTuple> setupMeasureVectors(int axis, List<OlapTuple> measures) {
        // chaque tuple doit contenir un seul membre, une mesure
        int measuresSize = measures.size();
        Set<OlapMember> members = new HashSet<>();
        boolean hasDuplicates = false;
        for (int ii = 0; ii < measuresSize; ii++) {
            OlapTuple tuple = measures.get(ii);
            if (tuple.getMemberCount() != 1) {
                return null;
            }
            OlapMember member = tuple.getMember(0);
            if (!member.isMeasure()) {
                return null;
            }
            // Any duplicate rejects the whole axis, because the position mapping needs each
            // measure to have exactly one initial position.
            if (members.contains(member)) {
                hasDuplicates = true;
            }
            members.add(member);
        }
        if (hasDuplicates) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + axis + ") measures-vector processing not activated (duplicated measures)");
            return null;
        }
        // mesures a ignorer (calculees ou agregation non supportee)
        Set<OlapMember> ignoredMeasures = new HashSet<>();
        for (int ii = 0; ii < measuresSize; ii++) {
            OlapMember member = measures.get(ii).getMember(0);
            if (member.isCalculated()) {
                ignoredMeasures.add(member);
            } else {
                if (!(member instanceof OlapMeasureMember)) {
                    return null;
                }
                OlapMeasureMember measure = (OlapMeasureMember) member;
                OlapAggregationType aggregation = measure.getHierarchyAggregationType();
                // Calculated measures, aggregations the rollup solver does not support for
                // vectors, and table aggregations stay as single members; they are not grouped.
                if (!OlapFactsRollupSolver.isAggregationForMeasureVectorSupported(aggregation) || measure.hasTableAggregation()) {
                    ignoredMeasures.add(measure);
                }
            }
        }
        // When every measure is ignored there is nothing to group, so the axis is left as it is.
        if (ignoredMeasures.size() == measuresSize) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + axis + ") measures-vector processing not activated (no candidate)");
            return null;
        }
        // construction vecteurs
        Map<String, List<OlapMeasureMember>> allMeasureGroupMeasures = new HashMap<>();
        boolean hasMeasureVector = false;
        for (int ii = 0; ii < measuresSize; ii++) {
            OlapMember measure = measures.get(ii).getMember(0);
            if (!ignoredMeasures.contains(measure)) {
                List<OlapMeasureMember> measureGroupMeasures = allMeasureGroupMeasures.get(measure.getMeasureGroupName());
                if (measureGroupMeasures == null) {
                    measureGroupMeasures = new ArrayList<>();
                    allMeasureGroupMeasures.put(measure.getMeasureGroupName(), measureGroupMeasures);
                }
                measureGroupMeasures.add((OlapMeasureMember) measure);
                // A vector is worth building only once some measure group holds two or more
                // eligible measures. Example: [m1, m2] from group A gives a vector, while [m1]
                // from A and [m2] from B does not.
                if (!hasMeasureVector) {
                    if (measureGroupMeasures.size() > 1) {
                        hasMeasureVector = true;
                    }
                }
            }
        }
        if (!hasMeasureVector) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis(" + axis + ") measures-vector processing not activated (no vector)");
            return null;
        }
        // liste mesures finale
        List<OlapTuple> measureVectors = new ArrayList<>();
        // simples
        for (OlapMember ignoredMeasure : ignoredMeasures) {
            measureVectors.add(ignoredMeasure);
        }
        // packages:
        //  . groupe de mesure avec une seule mesure > simple
        //  . groupe de mesure avec plusieurs mesures > vecteur de mesures
        for (Map.Entry<String, List<OlapMeasureMember>> entry : allMeasureGroupMeasures.entrySet()) {
            List<OlapMeasureMember> measureGroupMeasures = entry.getValue();
            if (measureGroupMeasures.size() == 1) {
                measureVectors.add(measureGroupMeasures.get(0));
            } else {
                // vecteur de mesures
                OlapAggregationType aggrType = OlapAggregationType.SUM;
                measureVectors.add(new OlapMeasureVectorMember(measureGroupMeasures, "MeasuresVector-" + entry.getKey(), aggrType));
            }
        }
        return measureVectors;
    }

}
