/*
 * Defines the abstract base for OLAP cell processors. The static factory picks either the standard
 * or the tidy subclass. The constructor stores the execution context, the axes and the evaluation
 * flags in protected fields for the subclasses. Each subclass implements process, which turns an
 * evaluation result into an iterator over tuples.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.IOlapEvalResult;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

/**
 * Classe abstraite des processeurs de cellules OLAP.
 */
public abstract class IOlapCellProcessor {

    protected final OlapSelectStatementExecutionContext context;
    /**
     * The array is stored by reference, not copied, so later changes to its elements are seen
     * here.
     */
    protected final OlapCellAxis[] axes;
    protected final boolean isEvalOrdinalOnly;
    protected final boolean hasNonEmpty;

    protected IOlapCellProcessor(OlapSelectStatementExecutionContext context, boolean isEvalOrdinalOnly, OlapCellAxis[] axes, boolean hasNonEmpty) {
        this.context = context;
        this.isEvalOrdinalOnly = isEvalOrdinalOnly;
        this.axes = axes;
        this.hasNonEmpty = hasNonEmpty;
        // Registration sits in the base constructor, so every processor, standard or tidy, reports
        // its axes to the evaluation statistics once it is built.
        context.getEvalStatistics().registerAxes(axes);
    }

    /**
     * Methode factory retournant un processor des cellules adapte
     */
    public static IOlapCellProcessor create(OlapSelectStatementExecutionContext context,
                                             boolean forTidyEvaluation,
                                             boolean isEvalOrdinalOnly,
                                             OlapCellAxis[] axes,
                                             boolean hasNonEmpty) {
        // A false flag selects OlapCellProcessor and a true flag selects OlapCellProcessorT. The
        // remaining arguments pass through unchanged in either case.
        if (!forTidyEvaluation) {
            // evaluation standard
            return new OlapCellProcessor(context, isEvalOrdinalOnly, axes, hasNonEmpty);
        }
        // evaluation tidy
        return new OlapCellProcessorT(context, isEvalOrdinalOnly, axes, hasNonEmpty);
    }

    //==================================================================================================================

    /**
     * Methode abstraite de processing, implementee dans les classes filles.
     */
	public abstract IOlapCombinationIterator<OlapTuple> process(IOlapEvalResult evalResult);


}
