/*
 * Routes binary and unary scalar operations to implementations chosen by the runtime types of the
 * operands. Each entity type carries a small operator index. register() allocates one table per
 * operation, fills every slot with that operation's INVALID handler, and then lets each operator
 * class write its implementations through the typed register overloads. Binary tables are keyed by
 * calculateIndex of both indices, and the unary-minus table by the single index. register() must
 * run before any dispatch method or COMPARATOR_FOR_UNIQUE is used, because the tables stay null
 * until then.
 */
package rallemex.iccube.olap.eval.operator.scalar;

import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Dispatch tables for the scalar operators, indexed by the operator indices of the operand entities.
 */
public class OlapScalarOperators {

    private static final int MAX_SCALAR = 4;

    /**
     * Next operator index handed out by createIndex; only values 0 to 15 are accepted, so any pair
     * of indices fits the 256-slot tables.
     */
    private static int scalarEntityMapIndex = 0;

    private static OlapScalarCompareOperator.Compare[] compare;

    /**
     * Passes a null string comparator, so two strings are ordered by the registered compare table
     * rather than by a caller-supplied collation.
     */
    public static Comparator<OlapScalarEntity> COMPARATOR_FOR_UNIQUE = (o1, o2) -> compare(null, o1, o2);

    private static OlapScalarEqualsOperator.Equals[] equals;

    private static OlapScalarSumOperator.Sum[] sum;

    private static OlapScalarMinusOperator.Minus[] minus;

    private static OlapScalarMultiplyOperator.Multiply[] multiply;

    private static OlapScalarDivideOperator.Divide[] divide;

    private static OlapScalarPowerOperator.Power[] power;

    private static OlapScalarUnaryMinusOperator.UnaryMinus[] unaryMinus;

    /**
     * Set only at the end of register(), so a second call returns early and does not refill tables
     * that are already populated.
     */
    private static boolean registered;

    public static void register() {
        if (registered) {
            return;
        }

        // Each table is created and filled before its operator class registers, because that class
        // writes into the table through the register overloads; slots that no class claims keep
        // the INVALID handler.
        compare = new OlapScalarCompareOperator.Compare[256];
        Arrays.fill(compare, OlapScalarCompareOperator.INVALID);
        OlapScalarCompareOperator.register();
        equals = new OlapScalarEqualsOperator.Equals[256];
        Arrays.fill(equals, OlapScalarEqualsOperator.INVALID);
        OlapScalarEqualsOperator.register();
        sum = new OlapScalarSumOperator.Sum[256];
        Arrays.fill(sum, OlapScalarSumOperator.INVALID);
        OlapScalarSumOperator.register();
        minus = new OlapScalarMinusOperator.Minus[256];
        Arrays.fill(minus, OlapScalarMinusOperator.INVALID);
        OlapScalarMinusOperator.register();
        multiply = new OlapScalarMultiplyOperator.Multiply[256];
        Arrays.fill(multiply, OlapScalarMultiplyOperator.INVALID);
        OlapScalarMultiplyOperator.register();
        divide = new OlapScalarDivideOperator.Divide[256];
        Arrays.fill(divide, OlapScalarDivideOperator.INVALID);
        OlapScalarDivideOperator.register();
        power = new OlapScalarPowerOperator.Power[256];
        Arrays.fill(power, OlapScalarPowerOperator.INVALID);
        OlapScalarPowerOperator.register();
        // Unary minus is keyed by a single operator index, so 16 slots cover indices 0 to 15.
        unaryMinus = new OlapScalarUnaryMinusOperator.UnaryMinus[16];
        Arrays.fill(unaryMinus, OlapScalarUnaryMinusOperator.INVALID);
        OlapScalarUnaryMinusOperator.register();
        registered = true;
    }

    public static boolean isTrue(OlapScalarEntity ent1) {
        // Truthiness is decided by whatever the equals table holds for this entity's type paired
        // with the boolean type.
        OlapBooleanEntity ent2 = OlapBooleanEntity.TRUE;
        return equals(ent1, ent2);
    }

    public static boolean equals(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        // The slot comes from the original entities' indices, while the implementation receives
        // their asEntityForOperator forms; a null slot yields false instead of a call.
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        OlapScalarEqualsOperator.Equals eq = equals[pos];
        return eq != null && eq.equals(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static int compare(@Nullable Comparator<String> stringComparator, OlapScalarEntity ent1, OlapScalarEntity ent2) {
        OlapScalarEntity op1 = ent1.asEntityForOperator();
        OlapScalarEntity op2 = ent2.asEntityForOperator();
        // With a string comparator and both converted operands string-like, the comparator decides
        // the order and the table is skipped.
        if (stringComparator != null && op1.isStringForOperator() && op2.isStringForOperator()) {
            return stringComparator.compare(op1.asString(), op2.asString());
        }
        // Otherwise the slot is chosen by the original entities' indices, not by the converted
        // ones passed to the operator.
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return compare[pos].compare(op1, op2);
    }

    public static OlapScalarEntity sum(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return sum[pos].sum(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity minus(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return minus[pos].minus(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity multiply(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return multiply[pos].multiply(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity divide(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return divide[pos].divide(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity power(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return power[pos].power(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity unaryMinus(OlapScalarEntity ent1) {
        // The index is used directly, so it must be below 16 to stay inside the unary table.
        int pos = ent1.getOperatorIndex();
        return unaryMinus[pos].unaryMinus(ent1.asEntityForOperator());
    }

    public static int createIndex(Class clazz) {
        // The result is discarded; this call only makes createIndex fail with a RuntimeException
        // unless the class exposes a readable static operatorIndex field.
        getExistingIndex(clazz);

        // Indices are issued in call order; the seventeenth call sees 16 and throws, although the
        // counter has already moved past it.
        int value = scalarEntityMapIndex++;
        if (value >= 16) {
            throw new RuntimeException("MAX_SCALAR is not big enough to hold all scalar entities, please increase size");
        }
        return value;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarCompareOperator.Compare<T, P> operator) {
        // A later registration for the same class pair overwrites the earlier one, and both
        // classes must expose operatorIndex or getExistingIndex throws.
        compare[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarEqualsOperator.Equals<T, P> operator) {
        equals[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarSumOperator.Sum<T, P> operator) {
        sum[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarMinusOperator.Minus<T, P> operator) {
        minus[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarMultiplyOperator.Multiply operator) {
        multiply[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarDivideOperator.Divide operator) {
        divide[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(Class<T> ent1Class, Class<P> ent2Class, OlapScalarPowerOperator.Power operator) {
        power[calculateIndex(getExistingIndex(ent1Class), getExistingIndex(ent2Class))] = operator;
    }

    public static <T extends OlapScalarEntity> void register(Class<T> ent1Class, OlapScalarUnaryMinusOperator.UnaryMinus<T> operator) {
        unaryMinus[getExistingIndex(ent1Class)] = operator;
    }

    private static int getExistingIndex(Class clazz) {
        try {
            // getField finds only public fields, and getInt(null) reads a static one; any failure,
            // such as a missing, non-public or instance field or one not readable as an int, is
            // rethrown wrapped in a RuntimeException.
            int value = clazz.getField("operatorIndex").getInt(null);
            return value;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static int calculateIndex(int index1, int index2) {
        // The first index fills the low 4 bits and the second the next 4. For example, indices 3
        // and 2 give 3 + (2 << 4) = 35, and the largest pair, 15 and 15, gives 255, the last slot
        // of a 256-entry table. Swapped operands land in different slots, so each operand order
        // needs its own registration.
        return index1 + (index2 << 4); // each operator index must fit in 4 bits
    }
}
