/*
 * Holds the isAlwaysZero flag shared by the emptiness testers, and the callback they run over fact
 * rows when some measure columns can hold null facts.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import java.util.List;

@SuppressWarnings("SameReturnValue")
public interface IBaseFastNoEmpty {
    boolean isAlwaysZero();

    /**
     * Answers true for a row or a range only when every listed column has a null fact there, and
     * returns false at the first non-null one. An empty column list therefore answers true.
     */
    final class NoEmptyCallBackWithMeasures implements OlapBitmapCallback {
        private final List<OlapScalarEntityFactColumn> measureColumns;

        public NoEmptyCallBackWithMeasures(List<OlapScalarEntityFactColumn> measureColumns) {
            this.measureColumns = measureColumns;
        }

        @Override
        public boolean onPoint(int point) {
            for (OlapScalarEntityFactColumn column : measureColumns) {
                // A listed column without nulls is treated as a programming error and throws.
                if (!column.hasNulls()) {
                    throw new CdShouldNotBeHereProgrammingException();
                }

                if (!column.isNullFact(point)) { // <-- isNullFact for supposed to be used >if< hasNulls
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean onRange(int startRowId, int endRowId) {
            for (OlapScalarEntityFactColumn column : measureColumns) {
                if (!column.hasNulls()) {
                    throw new CdShouldNotBeHereProgrammingException();
                }

                // endRowId is exclusive: range 4 to 7 checks rows 4, 5 and 6 in each column. An
                // empty range, where start is at least end, answers true.
                for (int i = startRowId; i < endRowId; i++) {
                    if (!column.isNullFact(i)) { // <-- isNullFact for supposed to be used >if< hasNulls
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
