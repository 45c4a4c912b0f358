/*
 * Drains an IOlapIterator into a CdPaginatedList, with variants that throw once more than a given
 * number of tuples has been read. Every method resets the iterator first and then calls next until
 * it returns null, so null marks the end and a null element would end reading early. The bounded
 * variants count each tuple before adding it, log the overflow to the MDX evaluation logger and
 * then throw, so the list built so far is discarded.
 */
package rallemex.iccube.collection;

import rallemex.common.collection.CdPaginatedList;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSetFormulaEvaluationContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

public abstract class OlapIteratorHelper
{
    /**
     * Extracts a collection of tuples from an {@link IOlapIterator}.
     *
     * @param iterator  iterator to read from (reset first).
     * @param <T>       element type.
     * @return  collection of tuples.
     */
    public static <T> List<T> extractTuples(IOlapIterator<T> iterator)
    {
        final List<T> tuples = new CdPaginatedList<>();
        // The iterator is reset before reading, so callers need not reset it themselves.
        iterator.reset();
        for(T t; (t = iterator.next()) != null; )
        {
            tuples.add(t);
        }
        return tuples;
    }

    /**
     * Same result as extractTuples, with no limit.
     */
    public static <T> List<T> extractTuplesForTests(IOlapIterator<T> iterator)
    {
        return extractTuples(iterator);
    }

    public static <T> List<T> extractTuplesForMeasures(IOlapIterator<T> iterator)
    {
        // Fixed cap of ten million tuples; reading one more throws a plain RuntimeException rather
        // than an OlapEvaluationException.
        final int limit = 10000000;
        final List<T> tuples = new CdPaginatedList<>();
        int count = 0;
        iterator.reset();
        for(T t; (t = iterator.next()) != null; )
        {
            // Pre-increment makes count the 1-based index of the tuple just read, so exactly limit
            // tuples are accepted: with a limit of 3, the fourth tuple gives count 4 > 3 and
            // throws.
            if (++count > limit)
            {
                String error = "unexpected usage of extractTuplesForMeasures() : limit reached [" + limit + "]";
                OlapLoggers.MDX_EVALUATION.error(error);
                throw new RuntimeException(error);
            }
            tuples.add(t);
        }
        return tuples;
    }

    /**
     * The limit comes from the caller; with a limit of 0, the first tuple read already throws
     * SET_MATERIALIZATION_LIMIT carrying the set name and limit.
     */
    public static <T> List<T> extractTuplesForSetMaterialization(OlapSetFormulaEvaluationContext context, IOlapIterator<T> iterator, String setName, int limit)
    {
        final List<T> tuples = new CdPaginatedList<>();
        int count = 0;
        iterator.reset();
        for(T t; (t = iterator.next()) != null; )
        {
            if (++count > limit)
            {
                OlapLoggers.MDX_EVALUATION.error("[mdx] set( " + setName + " ) materialization limit reached [" + limit + "]");
                throw new OlapEvaluationException(context, OlapErrorCode.SET_MATERIALIZATION_LIMIT, setName, limit);
            }
            tuples.add(t);
        }
        return tuples;
    }

    public static <T> List<T> extractTuplesForAxisTidyMaterialization(OlapSelectStatementExecutionContext context, IOlapIterator<T> iterator, final int axis, boolean withNonEmpty, int limit)
    {
        final List<T> tuples = new CdPaginatedList<>();
        int count = 0;
        iterator.reset();
        for(T t; (t = iterator.next()) != null; )
        {
            if (++count > limit)
            {
                OlapLoggers.MDX_EVALUATION.error("[mdx] axis(" + axis + "): " + (withNonEmpty ? " NON EMPTY " : "") + "materialization limit reached [" + limit + "]");
                // The error code records whether the axis was NON EMPTY, so the two cases are
                // reported under different codes.
                if (!withNonEmpty)
                {
                    throw new OlapEvaluationException(context, OlapErrorCode.TIDY_AXIS_MATERIALIZATION_LIMIT, axis, limit);
                }
                else
                {
                    throw new OlapEvaluationException(context, OlapErrorCode.TIDY_AXIS_MATERIALIZATION_LIMIT_NE, axis, limit);
                }
            }
            tuples.add(t);
        }
        return tuples;
    }
}
