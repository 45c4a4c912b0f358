/*
 * Receives tuples one at a time through add and can hand out a conditional variant of itself. The
 * default asFiltered wraps a holder so that only tuples passing the predicate are forwarded to it.
 * The wrapper's conditional view is built from the underlying holder's conditional view and
 * applies the same predicate.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.function.Predicate;

public interface IGFTupleHolder {

    void add(OlapTuple tuple);

    IGFTupleHolder asConditional();

    default IGFTupleHolder asFiltered(
            Predicate<OlapTuple> filter) {

        return new IGFTupleHolder() {
            @Override
            public void add(OlapTuple tuple) {
                if (filter.test(tuple))
                    IGFTupleHolder.this.add(tuple);
            }

            @Override
            public IGFTupleHolder asConditional() {
                IGFTupleHolder cond = IGFTupleHolder.this.asConditional();
                return new IGFTupleHolder() {
                    @Override
                    public void add(OlapTuple tuple) {
                        if (filter.test(tuple))
                            cond.add(tuple);
                    }

                    @Override
                    public IGFTupleHolder asConditional() {
                        // The filtered conditional holder is already conditional, so asking again
                        // returns it as is instead of wrapping it once more.
                        return this;
                    }
                };
            }
        };
    }
}
