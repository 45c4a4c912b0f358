/*
 * Turns a tidy-table evaluation result into the combination iterator that walks every cell
 * coordinate, choosing one of four paths by NON EMPTY and filter mode. Each axis is either
 * materialized into a list up front or left as a lazy tuple iterator. The iterators are then
 * ordered so that the other axes come first, axis 0 follows when it is moved to the end, and the
 * paging axis, when there is one, comes last. A parallel position list records which axis each
 * iterator came from. The tidy table must be initialized with axis 0 and the paging axis before
 * the combination iterator is built, and every axis evaluation shares one info object.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.collection.olapiterator.OlapCombinationIteratorT;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.collection.olapiterator.cache.OlapCachingIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

public class OlapCellProcessorT extends IOlapCellProcessor {

    /**
     * Evaluation state passed to every tuples() and materializeForTidyEvaluation() call this
     * processor makes, so all axes of one result share the same instance.
     */
    private final OlapCellProcessingTidyEvaluation info = new OlapCellProcessingTidyEvaluation();

    protected OlapCellProcessorT(OlapSelectStatementExecutionContext context,
                                 boolean isEvalOrdinalOnly,
                                 OlapCellAxis[] axes,
                                 boolean hasNonEmpty) {
        super(context, isEvalOrdinalOnly, axes, hasNonEmpty);
    }

    /**
     * Only OlapResMdxTidyTable results are accepted, and anything else is an internal error.
     * Filter results take the single-axis path whether or not NON EMPTY is set.
     */
    @Override
    public IOlapCombinationIterator<OlapTuple> process(IOlapEvalResult result) {
        if (!(result instanceof OlapResMdxTidyTable tidy)) {
            throw new RuntimeException("internal error: unexpected tidy result type");
        }
        if (!hasNonEmpty) {
            if (tidy.isFilter()) {
                return processWithoutNonEmptyF(tidy);
            }
            return processWithoutNonEmpty(tidy);
        } else {
            if (tidy.isFilter()) {
                return processWithNonEmptyF(tidy);
            }
            return processWithNonEmpty(tidy);
        }
    }

    /**
     * For filter results only axes[0] is walked, lazily. The tidy table gets a placeholder axis 0
     * and no paging axis, and the combination iterator gets no position list and one row iterator.
     */
    private IOlapCombinationIterator<OlapTuple> processWithoutNonEmptyF(OlapResMdxTidyTable tidy) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing started [tidy] (filter)");
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing completed [tidy]");
        // The placeholder throws on any read, so if the tidy table touches axis 0 in filter mode
        // it fails at once.
        tidy.init(new OlapFakeAxis0(),null);

        // only 1 axis
        List<IOlapIterator<OlapTuple>> iterators = new ArrayList<>();
        iterators.add(axes[0].tuples(context, hasNonEmpty, isEvalOrdinalOnly, info));

        return new OlapCombinationIteratorT<>(OlapTuple.class, tidy, iterators, null, 1);
    }

    /**
     * Without NON EMPTY every axis is materialized except axis 1 when it is the only remaining
     * axis. That axis stays lazy and is handled by createCombinationIteratorSMA.
     */
    private IOlapCombinationIterator<OlapTuple> processWithoutNonEmpty(OlapResMdxTidyTable tidy) {
        // materialize all axes at first
        boolean singleMemberAxis = isSingleMemberAxis(tidy);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing started [tidy] (single-member-axis:" + singleMemberAxis + ")");
        @SuppressWarnings("unchecked")
        List<OlapTuple>[] materializedAxes = new List[axes.length];
        for (int i = 0; i < axes.length; i++) {
            OlapCellAxis axis = axes[i];
            // For example, with 3 axes and paging, axis 1 is skipped and materializedAxes[1] stays
            // null.
            if (singleMemberAxis && i == 1) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing started [tidy] axis-1 not materialized");
            } else {
                materializedAxes[i] = axis.materializeForTidyEvaluation(context, hasNonEmpty, isEvalOrdinalOnly, info, tidy);
            }
        }
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing completed [tidy]");

        if (singleMemberAxis) {
            return createCombinationIteratorSMA(tidy, materializedAxes, axes[1]);
        }
        return createCombinationIterator(tidy, materializedAxes);
    }

    private IOlapCombinationIterator<OlapTuple> processWithNonEmptyF(OlapResMdxTidyTable tidy) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY started [tidy] (filter)");
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY completed [tidy]");
        tidy.init(new OlapFakeAxis0(),null);

        // only 1 axis
        List<IOlapIterator<OlapTuple>> iterators = new ArrayList<>();
        iterators.add(axes[0].tuples(context, hasNonEmpty, isEvalOrdinalOnly, info));

        return new OlapCombinationIteratorT<>(OlapTuple.class, tidy, iterators, null, 1);
    }

    /**
     * With NON EMPTY, axes are materialized in the same pattern. When an axis is left
     * unmaterialized, the lazy path below puts lazy iterators first, then the remaining
     * materialized axes, and finally axis 0 and the paging axis, both of which must be
     * materialized.
     */
    private IOlapCombinationIterator<OlapTuple> processWithNonEmpty(OlapResMdxTidyTable tidy) {
        boolean singleMemberAxis = isSingleMemberAxis(tidy);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY started [tidy] (single-member-axis:" + singleMemberAxis + ")");
        @SuppressWarnings("unchecked")
        List<OlapTuple>[] materializedAxes = new List[axes.length];
        int materializedAxisCount = 0;
        for (int i = 0; i < axes.length; i++) {
            OlapCellAxis axis = axes[i];
            if (singleMemberAxis && i == 1) {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY [tidy] axis-1 not materialized");
            } else if (!axis.isFastNonEmpty() && axis.hasNonEmpty()) {
                materializedAxes[i] = axis.materializeForTidyEvaluation(context, hasNonEmpty, isEvalOrdinalOnly, info, tidy);
                materializedAxisCount++;
            } else {
                materializedAxes[i] = axis.materializeForTidyEvaluation(context, hasNonEmpty, isEvalOrdinalOnly, info, tidy);
                materializedAxisCount++;
            }
        }
        // if all axis are materialized, work as before
        if (materializedAxisCount == materializedAxes.length) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY completed [tidy] all axes materialized");
            return createCombinationIterator(tidy, materializedAxes);
        }

        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY still requires lazy evaluation [tidy]");

        // in some non empty cases, axis0 still not materialized
        if (materializedAxes[0] == null) {
            throw new OlapEvaluationException(context, OlapErrorCode.TIDY_AXIS_0_NOT_MATERIALIZED);
        }
        if (tidy.isWithPaging() && materializedAxes[materializedAxes.length - 1] == null) {
            throw new OlapEvaluationException(context, OlapErrorCode.TIDY_AXIS_MEASURES_NOT_MATERIALIZED);
        }

        // iterator to iterate on axis0
        List<OlapTuple> axis0 = materializedAxes[0];

        // if paging: iterator to iterate on measures
        List<OlapTuple> axisPaging = tidy.isWithPaging() ? materializedAxes[materializedAxes.length - 1] : null;

        // initialize tidy with axis0 iterator prior lazy iteration
        tidy.init(axis0, axisPaging);

        // I. lazy axes: the first one is iterated directly, the following ones through a caching iterator
        List<IOlapIterator<OlapTuple>> iterators = new ArrayList<>();
        List<Integer> iteratorsPOS = new ArrayList<>();

        // Lazy axes come first. The first one is iterated directly, later ones are wrapped in
        // OlapCachingIterator over a fresh instance, and axes flagged cache-useless are left for
        // the second loop.
        for (int i = 0; i < axes.length; i++) {
            OlapCellAxis axis = axes[i];
            List<OlapTuple> materializedAxis = materializedAxes[i];
            if (singleMemberAxis && i == 1) {
                // In single-member mode axis 1 must be the unmaterialized one; finding a list
                // there means the two loops disagree about the axis layout.
                if (materializedAxis != null) {
                    throw new RuntimeException("internal error: inconsistent single member axis");
                }
                iterators.add(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, info));
                iteratorsPOS.add(i);
            } else if (materializedAxis == null && !axis.isCacheUseless()) {
                if (iterators.isEmpty()) {
                    iterators.add(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, info));
                    iteratorsPOS.add(i);
                } else {
                    iterators.add(new OlapCachingIterator(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, info).newInstance()));
                    iteratorsPOS.add(i);
                }
            }
        }

        // II. we then have to add each materialized axis
        for (int i = 0; i < axes.length; i++) {
            OlapCellAxis axis = axes[i];
            List<OlapTuple> materializedAxis = materializedAxes[i];
            if (materializedAxis == axis0 || materializedAxis == axisPaging || ((singleMemberAxis && i == 1))) {
                // these axis already added
            } else if (materializedAxis != null) {
                // materialized axis
                iterators.add(OlapIteratorFactory.instance(materializedAxis));
                iteratorsPOS.add(i);
            } else if (axis.isCacheUseless()) {
                iterators.add(axis.tuples(context, hasNonEmpty, isEvalOrdinalOnly, info));
                iteratorsPOS.add(i);
            }
        }

        // add axis0 at the end
        iterators.add(OlapIteratorFactory.instance(axis0));
        iteratorsPOS.add(0);

        // add measure axis as the last iterator
        if (axisPaging != null) {
            iterators.add(OlapIteratorFactory.instance(axisPaging));
            iteratorsPOS.add(materializedAxes.length - 1);
        }

        // Each axis must contribute exactly one iterator; a mismatch means an axis was dropped or
        // added twice.
        if (iterators.size() != axes.length) {
            throw new RuntimeException("internal error: inconsistent axis count [" + iterators.size() + "][" + axes.length + "]");
        }

        // Row iterators exclude axis 0 and the paging axis; for example, 4 axes with paging give 4
        // - 1 - 1 = 2.
        int rowIteratorsCount = iterators.size() - 1 - (axisPaging == null ? 0 : 1);

        OlapLoggers.MDX_EVALUATION.debug("[mdx] axis processing with NON EMPTY completed [tidy]");

        return new OlapCombinationIteratorT<>(OlapTuple.class, tidy, iterators, iteratorsPOS, rowIteratorsCount);
    }

    /**
     * Builds the iterator when every axis is materialized. Axis 0 is moved to the end only when
     * the tidy table shows it as columns; otherwise it stays first among the row iterators.
     * Example: 3 axes, axis 0 as columns, with paging gives iterators for axes 1, 0, 2, positions
     * [1, 0, 2] and one row iterator.
     */
    private static OlapCombinationIteratorT<OlapTuple> createCombinationIterator(OlapResMdxTidyTable tidy, List<OlapTuple>[] materializedAxes) {
        // initialize tidy with axis0 iterator prior lazy iteration
        tidy.init(materializedAxes[0], tidy.isWithPaging() ? materializedAxes[materializedAxes.length - 1] : null);

        boolean axis0asColumns = tidy.isAxis0asColumns();
        boolean withPaging = tidy.isWithPaging();
        IOlapIterator<OlapTuple> axis0 = null;
        IOlapIterator<OlapTuple> axisPaging = null;

        List<IOlapIterator<OlapTuple>> iterators = new ArrayList<>();
        List<Integer> iteratorsPOS = new ArrayList<>();
        for (int axis = 0; axis < materializedAxes.length; axis++) {
            OlapIterator<OlapTuple> axisIT = OlapIteratorFactory.instance(materializedAxes[axis]);
            if (axis0asColumns && axis == 0) {
                axis0 = axisIT;
            } else if (withPaging && axis == materializedAxes.length - 1) {
                axisPaging = axisIT;
            } else {
                iterators.add(axisIT);
                iteratorsPOS.add(axis);
            }
        }

        // add axis0 at the end
        if (axis0 != null) {
            iterators.add(axis0);
            iteratorsPOS.add(0);
        }

        // add measure axis as the last iterator
        if (axisPaging != null) {
            iterators.add(axisPaging);
            iteratorsPOS.add(materializedAxes.length - 1);
        }

        // Example: 2 axes, axis 0 not as columns, no paging gives 2 - 0 - 0 = 2 row iterators.
        int rowIteratorsCount = iterators.size() - (axis0 == null ? 0 : 1) - (axisPaging == null ? 0 : 1);
        return new OlapCombinationIteratorT<>(OlapTuple.class, tidy, iterators, iteratorsPOS, rowIteratorsCount);
    }

    /**
     * Single-member layout: lazy axis 1 first, then axis 0, then the paging axis if any, so there
     * is always exactly one row iterator. It reads instance fields for axis1.tuples, so unlike
     * createCombinationIterator it is not static.
     */
    private IOlapCombinationIterator<OlapTuple> createCombinationIteratorSMA(OlapResMdxTidyTable tidy,
                                                                             List<OlapTuple>[] materializedAxes,
                                                                             OlapCellAxis axis1) {
        // iterator to iterate on axis0
        List<OlapTuple> axis0 = materializedAxes[0];

        // if paging: iterator to iterate on measures
        List<OlapTuple> axisPaging = tidy.isWithPaging() ? materializedAxes[materializedAxes.length - 1] : null;

        // initialize tidy with axis0 iterator prior lazy iteration
        tidy.init(axis0, axisPaging);

        // axis1 is not materialized: iterate on it lazily
        List<IOlapIterator<OlapTuple>> iterators = new ArrayList<>();
        List<Integer> iteratorsPOS = new ArrayList<>();

        iterators.add(axis1.tuples(context, hasNonEmpty, isEvalOrdinalOnly, info));
        iteratorsPOS.add(1);

        // add axis0 at the end
        iterators.add(OlapIteratorFactory.instance(axis0));
        iteratorsPOS.add(0);

        // add measure axis as the last iterator
        if (axisPaging != null) {
            iterators.add(OlapIteratorFactory.instance(axisPaging));
            iteratorsPOS.add(materializedAxes.length - 1);
        }

        // With 2 axes and no paging, or 3 axes with paging, the list holds exactly axes.length
        // entries. Any other count means the tidy table's axis count and the axes array disagree.
        if (iterators.size() != axes.length) {
            throw new RuntimeException("internal error: inconsistent axis count");
        }

        int rowIteratorsCount = iterators.size() - 1 - (axisPaging == null ? 0 : 1);

        return new OlapCombinationIteratorT<>(OlapTuple.class, tidy, iterators, iteratorsPOS, rowIteratorsCount);
    }

    /**
     * True when, apart from axis 0 and the paging axis, exactly one axis (index 1) remains: 2 axes
     * without paging, or 3 with paging.
     */
    private static boolean isSingleMemberAxis(OlapResMdxTidyTable tidy) {
        boolean withPaging = tidy.isWithPaging();
        int axisCount = tidy.getAxisCount();
        if ((axisCount == 2 && !withPaging) || (axisCount == 3 && withPaging)){
            return true;
        }
        return false;
    }
}
