/*
 * Holds the outcome of evaluating one declared set: either the resulting tuple set or the runtime
 * exception it failed with. The constructor rejects both-null and both-set, so exactly one of the
 * two is present.
 */
package rallemex.iccube.olap.eval.select.context.sets;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.eval.set.OlapSetInfo;

import org.jetbrains.annotations.Nullable;

public class OlapSetEvaluation {

    private final OlapSetDeclaration set;
    @Nullable
    private final OlapTupleSet<? extends OlapTuple> eval;

    @Nullable
    private final RuntimeException error;

    public OlapSetEvaluation(OlapSetDeclaration set, @Nullable OlapTupleSet<? extends OlapTuple> eval,
                             @Nullable RuntimeException error) {
        this.set = set;
        this.eval = eval;
        this.error = error;

        if (eval == null && error == null) {
            throw new RuntimeException("internal error: no eval & no error for set [" + set.getQualifiedSetName() + "]");
        }

        if (eval != null && error != null) {
            throw new RuntimeException("internal error: eval & error for set [" + set.getQualifiedSetName() + "]");
        }
    }

    /**
     * Summary of a successful evaluation with name, dimensionality and estimated size; a fast
     * estimate of -1 becomes a null size, and a failed evaluation yields null.
     */
    @Nullable
    public OlapSetInfo getInfo() {
        if (eval != null) {
            String name = eval.getName();
            OlapTupleDimensionality dimensionality = eval.getTupleDimensionality();
            long estimatedSize = eval.fastEstimatedSize();

            return new OlapSetInfo(name, dimensionality, estimatedSize != -1 ? estimatedSize : null);
        }

        return null;
    }

    /**
     * Rethrows the stored exception on every call for a failed evaluation; otherwise the returned
     * tuple set is non-null by the constructor's invariant.
     */
    public OlapTupleSet<? extends OlapTuple> getEval() {
        if (error != null) {
            throw error;
        }

        return eval;
    }

    @Nullable
    public RuntimeException getError() {
        return error;
    }

    @Override
    public String toString() {
        return set.getSetName() + ((error != null) ? " [error]" : "");
    }
}
