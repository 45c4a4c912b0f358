/*
 * Shared base for scalar values in OLAP evaluation. Scalars evaluate to themselves, count as
 * constant and non-aggregating as they are, and convert to Java values through a template method
 * that subclasses finish. Aggregation is a two-step fold: the static aggregate seeds the first
 * value with asInitialValueFor, then feeds each later value to the running result's aggregate. By
 * default the seed step picks an aggregation wrapper by type and the accumulate step throws, so
 * each type that can accumulate overrides aggregate. Zero handling and tidy-table export also
 * throw here unless a subclass overrides them.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapAbstractEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractScalarEntity<T extends OlapScalarEntity<T>> extends OlapAbstractEntity
    implements OlapScalarEntity<T> {
    private static final long serialVersionUID = 308693981317973640L;

    /**
     * A scalar is already a value, so evaluation in any context returns the same instance.
     */
    @Override
    public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) {
        return this;
    }

    @Override
    public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator) {
        return true;
    }

    @Override
    public OlapScalarEntity asNonAggregating(boolean constant) {
        return this;
    }

    @Override
    public abstract OlapScalarEntity asConstant();

    @Override
    public OlapScalarEntity asInitialValueFor(
        OlapMember[] members,
        OlapMember measure,
        OlapAggregationType aggregationType
    ) {
        // SUM, SUM_HIGH_PRECISION and AVG_LEAVES start from the raw value. MIN/MAX, COUNT and
        // DISTINCT_COUNT wrap it in an accumulator entity that later values are folded into. Any
        // other type fails at once with an error that names the type.
        switch (aggregationType) {
            case SUM:
            case SUM_HIGH_PRECISION:
            case AVG_LEAVES:
                return this;
            case MIN:
            case MAX:
                return new OlapMinMaxAggrEntity(this, false);
            case COUNT:
                return new OlapCountAggrEntity(this);
            case DISTINCT_COUNT:
                return new OlapCountUniqueAggrEntity(this);
            default:
                throw new OlapEvaluationException(
                    new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE, aggregationType,
                        getFriendlyTypeName())
                );
        }
    }

    /**
     * The default accepts no second value. Subclasses that support a kind of aggregation override
     * this to combine entity into the running result.
     */
    @Override
    public T aggregate(
        OlapMember[] members,
        OlapMember measure,
        OlapScalarEntity entity,
        OlapAggregationType aggregationType
    ) {
        throw new OlapEvaluationException(
            new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE, aggregationType, getFriendlyTypeName())
        );
    }

    @Override
    public OlapScalarEntity asEntityForOperator() {
        return this;
    }

    @Override
    public boolean isStringForOperator() {
        return false;
    }

    /**
     * Object is accepted for every scalar, matching asJavaNativeValue, which answers Object with
     * asValue(). Other targets go to the subclass check.
     */
    @Override
    public boolean isConvertibleToJavaNativeValueType(Class target) {
        if (Object.class.equals(target)) {
            return true;
        }
        return doIsConvertibleToJavaType(target);
    }

    protected abstract boolean doIsConvertibleToJavaType(Class target);

    @Override
    public final Object asJavaNativeValue(Class<?> expectedClass) {
        if (expectedClass == Object.class) {
            Object val = asValue();
            return val;
        }

        // Asking for the entity's own runtime class returns the entity itself rather than a
        // converted value.
        if (expectedClass == getClass()) {
            return this;
        }
        return doAsJavaNativeValue(expectedClass);
    }

    @Nullable
    public abstract Object doAsJavaNativeValue(Class<?> expectedClass);

    /**
     * Folds one value into a running aggregate. The caller passes null on the first call and the
     * returned entity on each later call. For example, with MIN the first value becomes an
     * OlapMinMaxAggrEntity, and the next call goes to that wrapper's aggregate.
     */
    public static OlapScalarEntity aggregate(
        @Nullable OlapMember[] members,
        @Nullable OlapMember measure,
        @Nullable OlapScalarEntity aggregated,
        OlapScalarEntity value,
        OlapAggregationType aggregationType
    ) {
        if (aggregated == null) {
            return value.asInitialValueFor(members, measure, aggregationType);

        } else {
            return aggregated.aggregate(members, measure, value, aggregationType);
        }
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public String toStringForDebugger() {
        return asString();
    }

    @Override
    public String toStringForDebuggerAsValue() {
        return toStringForDebugger();
    }

    @Override
    public abstract String toString();

    /**
     * Types with no idea of zero throw here. Numeric and list subclasses override both zero
     * methods.
     */
    @Override
    public OlapScalarEntity multiplyByZero() {
        throw new CdRuntimeException("Zero is not supported for type " + getFriendlyTypeName());
    }

    @Override
    public boolean isZero() {
        throw new CdRuntimeException("Zero is not supported for type " + getFriendlyTypeName());
    }

    /**
     * Joins size items from the accessor between prefix and suffix. A limitSizeKb of -1 turns the
     * cap off. The cap counts the prefix too, and it is checked after each item is appended. For
     * example, with limitSizeKb 1 and items that take the buffer to 1,040 chars, the buffer is cut
     * back to 1,000 chars, then "..." and the suffix are added.
     */
    protected static String _doFormat(int size, Accessor list, String prefix, String suffix, String delimiter, int limitSizeKb) {
        StringBuilder buffer = new StringBuilder();
        boolean cut = false;
        buffer.append(prefix);

        for (int ii = 0; ii < size; ii++) {
            buffer.append(ii == 0 ? "" : delimiter);
            buffer.append(list.get(ii));

            if (limitSizeKb != -1 && buffer.length() > (limitSizeKb * 1000)) {
                cut = true;
                break;
            }
        }

        // The cut flag is only set when the limit is active, so reaching this point means the
        // whole overshooting item is trimmed to the exact limit.
        if (cut) {
            if (limitSizeKb != -1) {
                buffer.setLength(limitSizeKb * 1000);
            }
            buffer.append("...");
        }

        buffer.append(suffix);
        return buffer.toString();

    }

    /**
     * Tidy-table export must be supplied by each exportable subtype. Reaching this base version
     * signals a call on a type that does not support it.
     */
    @Override
    @Nullable
    public Object toTidyTableValue() {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType toTidyTableValueSubType() {
        return null;
    }


    @Override
    @Nullable
    public Number toLatLongValue() {
        return null;
    }

    /**
     * Lets _doFormat read the text of item pos from any backing store without copying it into a
     * list first.
     */
    @FunctionalInterface
    protected interface Accessor {

        String get(int pos);
    }
}
