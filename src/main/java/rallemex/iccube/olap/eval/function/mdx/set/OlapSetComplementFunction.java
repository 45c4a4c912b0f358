/*
 * Computes the complement of a set of single members: the members of that set's level, as allowed
 * by the context's member filter, that are not in the set. complement() only checks and wraps the
 * operand, and the work happens later in a lazy ComplementIterator. On each reset, that iterator
 * reads the operand's first tuple to find the level, pairs the level's members with an
 * OperandComplementFilter, and then skips every member the filter rejects. The filter holds the
 * operand's distinct tuples, and it enforces that they all share that one level. Each newInstance
 * copy runs over a fresh operand iterator, so copies do not share iteration state.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapLazyDistinctCollection;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapSetComplementFunction extends OlapNonScalarEntityFunction {
    public static final OlapSetComplementFunction INSTANCE = new OlapSetComplementFunction();

    public static final String NAME = "Set Complement Operator";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    private OlapSetComplementFunction() {
        super(NAME, ARGS);
    }

    /**
     * Nothing is evaluated here. The error context is captured now because level and emptiness
     * errors are raised later, while the result is iterated.
     */
    public OlapTupleSet<? extends OlapTuple> complement(IOlapPrepareContext context, OlapEntity operand) {
        if (!operand.isToSetApplicable(context)) {
            // An operand that cannot become a set is reported as argument 0, with "set(member)" as
            // the expected type.
            return onFunctionArgTypeMismatchError(context, 0, "set(member)", operand.getFriendlyTypeName());
        }

        OlapTupleSet<? extends OlapTuple> operandAsSet = operand.toSet(context);
        OlapIterator<OlapTuple> operandAsSetIterator = (OlapIterator<OlapTuple>) operandAsSet.getIterator(false);

        IOlapEvaluationExceptionContext errContext = context.snapshotForError();
        OlapMemberFilter memberFilter = context.getMemberFilter();
        OlapIterator<? extends OlapTuple> complement =
                new ComplementIterator(errContext, memberFilter, operandAsSetIterator);
        return OlapSetFactory.instance(complement);
    }

    /**
     * Accepts a tuple only when it is absent from the operand. The first operand tuple is passed
     * in separately because reset has already taken it from the operand iterator with next(), so
     * the collection must be seeded with it.
     */
    private static class OperandComplementFilter implements OlapAbstractIteratorFilter<OlapTuple> {
        final OlapLazyDistinctCollection<OlapTuple> operandAsCollection;
        private final IOlapEvaluationExceptionContext errContext;
        private final OlapTuple operandFirstTuple;
        private final OlapLevel memberLevel;
        private final OlapIterator<OlapTuple> operandAsSetIterator;

        public OperandComplementFilter(IOlapEvaluationExceptionContext errContext, OlapTuple operandFirstTuple,
                                       OlapLevel memberLevel, OlapIterator<OlapTuple> operandAsSetIterator) {
            this.errContext = errContext;
            this.operandFirstTuple = operandFirstTuple;
            this.memberLevel = memberLevel;
            this.operandAsSetIterator = operandAsSetIterator;

            operandAsCollection = new OlapLazyDistinctCollection<>(operandAsSetIterator, operandFirstTuple) {
                @Override
                protected void addToDistincts(OlapTuple tuple) {
                    // Each operand tuple is checked against the first tuple's level as it is
                    // added, so a mixed-level operand fails during iteration with
                    // FUNCTION_EXPECT_MEMBERS_AT_SAME_LEVEL, not in complement().
                    if (!tuple.getMember(0).getLevel().equals(memberLevel)) {
                        throw new OlapFunctionEvaluationException(errContext, NAME,
                                OlapErrorCode.FUNCTION_EXPECT_MEMBERS_AT_SAME_LEVEL, ONames.uname4Log(memberLevel));
                    }
                    super.addToDistincts(tuple);
                }
            };
        }


        @Override
        public boolean accept(OlapTuple tuple) {
            return !operandAsCollection.contains(tuple);
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            // The copy gets a new operand iterator, so it builds its own distinct collection
            // instead of reading one that another instance has already consumed.
            return new OperandComplementFilter(errContext, operandFirstTuple, memberLevel,
                    operandAsSetIterator.newInstance());
        }
    }

    class ComplementIterator extends OlapBaseIterator<OlapTuple> {
        private final IOlapEvaluationExceptionContext errContext;
        private final OlapMemberFilter memberFilter;
        private final OlapIterator<OlapTuple> operandAsSetIterator;
        /**
         * Both this field and the next one are null until reset has run; safeNext depends on them.
         */
        private OlapAbstractIteratorFilter<OlapTuple> membersLevelFilter;
        private OlapIterator<OlapMember> membersLevelIterator;

        public ComplementIterator(IOlapEvaluationExceptionContext errContext, OlapMemberFilter memberFilter,
                                  OlapIterator<OlapTuple> operandAsSetIterator) {
            this.errContext = errContext;
            this.memberFilter = memberFilter;
            this.operandAsSetIterator = operandAsSetIterator;
        }

        @Override
        @Nullable
        public OlapTupleDimensionality getTupleDimensionality() {
            return operandAsSetIterator.getTupleDimensionality();
        }

        @Override
        public long fastEstimatedSize() {
            // The size is found by fully iterating a new copy, so the cost grows with the number
            // of members on the level. Using a copy leaves this iterator's position untouched.
            return newInstance()._sizeSlow();
        }

        @Override
        public boolean mightHaveCalcMember() {
            return false;
        }

        @Override
        public void reset() {
            operandAsSetIterator.reset();

            // The first tuple both checks the operand's shape and fixes the level that the result
            // is drawn from.
            OlapTuple operandFirstTuple = operandAsSetIterator.next();
            if (operandFirstTuple == null) {
                // An empty operand has no level to complement, so it is reported as a type
                // mismatch with "{}" as the actual type.
                onFunctionArgTypeMismatchError(errContext, 0, "set(member)", "{}");
                return;
            }

            // Multi-member tuples are rejected, so only a set of plain members is allowed.
            if (operandFirstTuple.getMemberCount() != 1) {
                onFunctionArgTypeMismatchError(errContext, 0, "set(member)", "set(tuple)");
                return;
            }

            OlapLevel memberLevel = operandFirstTuple.getMember(0).getLevel();

            // For example, if the operand is {B, D} on a level whose filtered members are A, B, C
            // and D, those four members are the candidates, and the filter below removes B and D.
            OlapTupleSet<OlapMember> membersLevel = memberLevel.getMembers(memberFilter);
            membersLevelFilter = new OperandComplementFilter(errContext, operandFirstTuple, memberLevel,
                    operandAsSetIterator);
            membersLevelIterator = membersLevel.getIterator(false);
        }

        @Override
        protected OlapTuple safeNext() {
            OlapMember member;
            // Skips members until one is not in the operand. A null from the level iterator ends
            // the loop and is returned, which marks the end of iteration; with the example above,
            // the results are A and then C.
            while ((member = membersLevelIterator.next()) != null) {
                if (membersLevelFilter.accept(member)) {
                    break;
                }
            }
            return member;
        }

        @Override
        public OlapIterator<OlapTuple> newInstance() {
            return new ComplementIterator(errContext, memberFilter, operandAsSetIterator.newInstance());
        }
    }
}
