/*
 * Holds a list of Comparable values as an OLAP scalar, with set-like and partition-aware
 * operations, text formatting and vector aggregation over it. The constant flag governs ownership.
 * Every mutating operation (sum, sort, minus, minusRows, aggregate) goes through asNew, which
 * copies a constant list into a fresh ArrayList; a non-constant entity has its own list changed in
 * place and is returned itself. The row operations treat String elements as partition headers,
 * each followed by the non-String values up to the next String, and match two vectors' partitions
 * by header text. Set operations report an empty result as OlapEmptyEntity.INSTANCE.
 */
package rallemex.iccube.olap.entity.scalar;

import com.google.gson.Gson;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.utils.CdClassUtils;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.pub.olap.IOlapComparableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapComparableVectorEntity extends OlapAbstractScalarEntity<OlapComparableVectorEntity> implements IOlapComparableList {
    public static final String FRIENDLY_NAME = "ComparableVector";
    /**
     * Character budget for the asString and toString text before it is cut and marked with "...";
     * see asSmallContent.
     */
    public static int SMALL_CONTENT_MAX_SIZE = 128;
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapDoubleMatrixEntity.class);

    /**
     * Backing list, handed out directly by asValue, getVector and toTidyTableValue, so callers see
     * later in-place changes made through a non-constant entity.
     */
    private final List<Comparable> vector;
    /**
     * When true the list is treated as shared and is copied before any mutation; when false,
     * operations may change it in place.
     */
    private final boolean isConstant;

    /**
     * Arrays.asList gives a fixed-size list, so marking it constant makes asNew copy it before any
     * add or remove.
     */
    public OlapComparableVectorEntity(Comparable... vector) {
        this.vector = Arrays.asList(vector);
        this.isConstant = true;
    }

    public OlapComparableVectorEntity(List<Comparable> vector, boolean isConstant) {
        this.isConstant = isConstant;
        this.vector = vector;
    }

    /**
     * Looks only at the first element: an empty vector gives null, and mixed content is not
     * detected.
     */
    public Class getVectorType() {
        if (vector.isEmpty()) {
            return null;
        }

        return vector.get(0).getClass();
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    public String asXmlaString() {
        return doFormat("", "", ", ", -1, 1000);
    }

    @Override
    public String asString() {
        return asSmallContent();
    }

    @Override
    public Object asValue() {
        return vector;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return ArrayList.class;
    }

    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    public OlapScalarEntity asConstant() {
        // Copies the list so that later in-place changes on this entity, when it is non-constant,
        // cannot reach the constant one.
        return new OlapComparableVectorEntity(new ArrayList(this.vector), true);
    }

    /**
     * Returns this unchanged when there is no null; otherwise a new entity with the same constant
     * flag whose list is a new modifiable list.
     */
    public OlapComparableVectorEntity filterNulls() {
        // Scans only until the first null; the stream then rebuilds the whole list without nulls,
        // so an all-null vector yields an empty entity.
        for (int i = 0; i < vector.size(); i++) {
            Comparable comparable = vector.get(i);
            if (comparable == null) {
                return new OlapComparableVectorEntity(vector.stream().filter(Objects::nonNull).collect(Collectors.toList()), isConstant);
            }
        }

        return this;
    }

    @Override
    protected boolean doIsConvertibleToJavaType(Class target) {
        if (IOlapComparableList.class.equals(target)) {
            return true;
        }

        return target == List.class || target == ArrayList.class;
    }

    @Override
    @Nullable
    public Object doAsJavaNativeValue(Class<?> expectedClass) {
        if (IOlapComparableList.class.equals(expectedClass)) {
            return this;
        }

        if (expectedClass == List.class || expectedClass == ArrayList.class) {
            // A list built by Arrays.asList is not a java.util.ArrayList, so a caller asking for
            // ArrayList gets a copy, while a List request gets the backing list itself.
            if (expectedClass == ArrayList.class && !(vector instanceof ArrayList)) {
                return new ArrayList<>(vector);
            }
            return vector;
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OlapComparableVectorEntity that = (OlapComparableVectorEntity) o;
        // Equality and hashCode use only the list contents and ignore the constant flag, so a
        // constant and a non-constant vector with the same values are equal.
        return vector.equals(that.vector);
    }

    @Override
    public List<Comparable> toTidyTableValue() {
        return vector;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.LIST;
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType toTidyTableValueSubType() {
        // Nulls are skipped, and values that are neither String nor Number leave the result
        // unchanged, so null means empty or no String or Number value. Example: ["a", null, 2]
        // goes null, CHARACTER, skipped, MIXED, and MIXED never changes back.
        OlapScalarEntityTidyType type = null;
        for (Comparable val : vector) {
            if (val == null) {
                continue;
            }

            if (val instanceof String) {
                if (type != OlapScalarEntityTidyType.CHARACTER && type != null) {
                    type = OlapScalarEntityTidyType.MIXED;
                } else {
                    type = OlapScalarEntityTidyType.CHARACTER;
                }
            } else if (val instanceof Number) {
                if (type != OlapScalarEntityTidyType.NUMERIC && type != null) {
                    type = OlapScalarEntityTidyType.MIXED;
                } else {
                    type = OlapScalarEntityTidyType.NUMERIC;
                }
            }
        }

        return type;
    }

    @Override
    public int hashCode() {
        return vector.hashCode();
    }

    @Override
    public String toString() {
        return asSmallContent();
    }

    @Override
    @Nullable
    public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    @Nullable
    public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public boolean hasSpecialFormatter() {
        return true;
    }

    @Override
    public String specialFormat(Locale locale, String formatString) {
        // The "json" check ignores case and serialises the raw list with Gson, bypassing the size
        // limit used below.
        if (formatString.equalsIgnoreCase("json")) {
            return new Gson().toJson(vector);
        }

        String prefix = "";
        String suffix = "";
        String delimiter = ",";
        int limitCount = -1;
        int limitSize = 10;

        // A one-character format string such as ";" becomes the delimiter; any longer non-json
        // string falls back to a comma.
        if (formatString.length() == 1) {
            delimiter = formatString;
        }

        // A count limit of -1 keeps every element; the size limit of 10 is passed to _doFormat as
        // limitSizeKb.
        return doFormat(prefix, suffix, delimiter, -1, limitSize);
    }

    @NotNull
    public String doFormat(String prefix, String suffix, String delimiter) {
        return doFormat(prefix, suffix, delimiter, -1, -1);
    }

    @NotNull
    public String doFormat(String prefix, String suffix, String delimiter, int limitCount, int limitSizeKb) {
        // A limitCount of -1 means no count limit; otherwise the smaller of list size and limit is
        // formatted, e.g. 5 elements with limitCount 3 gives 3. Elements become text through
        // String.valueOf, so nulls appear as "null".
        int size = limitCount == -1 ? this.vector.size() : Math.min(this.vector.size(), limitCount);
        return _doFormat(size, (i) -> String.valueOf(vector.get(i)), prefix, suffix, delimiter, limitSizeKb);
    }

    private String asSmallContent() {
        if (vector.isEmpty()) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < vector.size(); i++) {
            builder.append(i == 0 ? "" : ", ").append(vector.get(i));
            // Once the text passes SMALL_CONTENT_MAX_SIZE it is cut back to exactly that many
            // characters and "..." is added, so with the default of 128 the result is at most 128
            // + 3 + 1 = 132 characters.
            if (builder.length() > SMALL_CONTENT_MAX_SIZE) {
                builder.delete(SMALL_CONTENT_MAX_SIZE, builder.length());
                builder.append("...");
                break;
            }
        }

        builder.append("]");
        return builder.toString();
    }

    @Override
    public OlapComparableVectorEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
        // An MDX null contributes nothing, and the accumulator is returned as is.
        if (entity.isMdxNull()) {
            return this;
        }

        // All three vector modes concatenate through sum, so a non-constant accumulator grows in
        // place. The sorted mode then orders it with nulls first. The unique mode also drops
        // duplicates and returns a new non-constant entity.
        if (aggregationType == OlapAggregationType.VECTOR) {
            if (entity instanceof OlapComparableVectorEntity) {
                OlapComparableVectorEntity vectorEntity = (OlapComparableVectorEntity) entity;
                return this.sum(vectorEntity);
            }

            throw new OlapEvaluationException(IOlapEvaluationExceptionContext.NULL, OlapErrorCode.TYPE_MISMATCH, "numeric", entity.getFriendlyTypeName());
        } else if (aggregationType == OlapAggregationType.VECTOR_SORTED) {
            if (entity instanceof OlapComparableVectorEntity) {
                OlapComparableVectorEntity vectorEntity = (OlapComparableVectorEntity) entity;
                return this.sum(vectorEntity).sort();
            }

            throw new OlapEvaluationException(IOlapEvaluationExceptionContext.NULL, OlapErrorCode.TYPE_MISMATCH, "numeric", entity.getFriendlyTypeName());
        } else if (aggregationType == OlapAggregationType.VECTOR_UNIQUE) {
            if (entity instanceof OlapComparableVectorEntity) {
                OlapComparableVectorEntity vectorEntity = (OlapComparableVectorEntity) entity;
                return this.sum(vectorEntity).unique();
            }

            throw new OlapEvaluationException(IOlapEvaluationExceptionContext.NULL, OlapErrorCode.TYPE_MISMATCH, "numeric", entity.getFriendlyTypeName());
        }

        throw new RuntimeException("internal error: inconsistent aggregation for NUMERIC entity [" + aggregationType + "]");
    }

    public int count() {
        return vector.size();
    }

    public boolean contains(Comparable value) {
        return vector.contains(value);
    }

    public boolean contains(OlapStringEntity value) {
        return vector.contains(value.value());
    }

    public boolean contains(OlapComparableVectorEntity ent2) {
        // Subset test, ignoring order and counts: true when every element of ent2 occurs here, and
        // true for an empty ent2. Each lookup is a linear scan, so the cost is this size times
        // ent2 size.
        for (Comparable value2 : ent2.vector) {
            if (!vector.contains(value2)) {
                return false;
            }
        }
        
        return true;
    }

    public OlapComparableVectorEntity unique() {
        // Duplicates are removed before sorting with nulls first, e.g. [3, null, 1, 3] becomes
        // [null, 1, 3]; the result is always a new non-constant entity and this one is untouched.
        List<Comparable> unique = vector.stream().distinct().sorted(NATURAL_COMPARATOR_WITH_NULLS).collect(Collectors.toList());
        return new OlapComparableVectorEntity(unique, false);
    }

    public OlapComparableVectorEntity sort() {
        // Sorts this entity's own list when it is non-constant; only a constant entity is copied
        // first.
        OlapComparableVectorEntity that = asNew();
        that.vector.sort(NATURAL_COMPARATOR_WITH_NULLS);
        return that;
    }

    public OlapComparableVectorEntity union(OlapComparableVectorEntity entity) {
        return this.sum(entity);
    }

    public OlapComparableVectorEntity sum(OlapComparableVectorEntity entity) {
        OlapComparableVectorEntity that = asNew();
        // Appends all of the argument's values at the end and keeps duplicates, e.g. [1, 2] sum
        // [2, 3] gives [1, 2, 2, 3]; the argument's list is only read.
        that.vector.addAll(entity.vector);
        return that;
    }

    public OlapComparableVectorEntity sum(OlapStringEntity entity) {
        OlapComparableVectorEntity that = asNew();
        // Stores the entity's string form, so the list gains a String element, which the row
        // operations would treat as a partition header.
        that.vector.add(entity.toString());
        return that;
    }

    private OlapComparableVectorEntity asNew() {
        // Copy-on-write point for every mutator here. A constant list is copied into a new
        // ArrayList marked non-constant, so the copy can be changed freely; a non-constant entity
        // is returned itself and its list is changed directly.
        if (this.isConstant) {
            return new OlapComparableVectorEntity(new ArrayList(this.vector), false);
        }

        return this;
    }

    public int compare(OlapComparableVectorEntity ent2) {
        if (this == ent2 || this.vector == ent2.vector) {
            return 0;
        }

        // Vectors order first by length, so [9] is less than [1, 2] whatever the values; at equal
        // length, elements are compared with compareTo until the first difference.
        int comp = Integer.compare(vector.size(), ent2.vector.size());
        if (comp != 0) {
            return comp;
        }

        for (int i = 0; i < vector.size(); i++) {
            Comparable thisValue = vector.get(i);
            Comparable thatValue = ent2.vector.get(i);
            comp = thisValue.compareTo(thatValue);
            if (comp != 0) {
                return comp;
            }
        }

        return 0;
    }

    public OlapScalarEntity intersectRows(OlapComparableVectorEntity ent2) {
        if (this.size() == 0 || ent2.size() == 0) {
            return OlapEmptyEntity.INSTANCE;
        }

        // Only the first element of each vector decides whether the partitioned form is used;
        // otherwise a plain value intersection is done.
        if (vector.get(0) instanceof String || ent2.get(0) instanceof String) {
            Map<String, Integer> ent2Partitions = getPartitionPos(ent2);
            OlapComparableVectorEntity that = new OlapComparableVectorEntity(new ArrayList<>(), true);
            for (int i = 0; i < vector.size(); i++) {
                Comparable comparable = vector.get(i);
                if (comparable instanceof String partition) {
                    Integer pos = ent2Partitions.get(partition);
                    if (pos != null) {
                        // Partition values start just after the header, hence i + 1 and pos + 1.
                        intersectsAllSpecial(that.vector, this.vector, i + 1, ent2.vector, pos + 1);
                    }
                }
            }

            // The result holds header strings followed by Integer positions into this vector, not
            // the matched values themselves.
            return that.vector.isEmpty() ? OlapEmptyEntity.INSTANCE : that;
        }

        return this.intersect(ent2);
    }

    /**
     * Adds the header of the matched partition once, then the matching positions as Integers. Both
     * loops run from their partition start to the partition end.
     */
    private static void intersectsAllSpecial(List<Comparable> out, List<Comparable> values, int start, List<Comparable> values2, int start2) {
        // Matches are reported in the order of ent2's partition, and a value here equal to several
        // of ent2's entries is added once per match. Example: this = ["p", 7, 8] and ent2 = ["p",
        // 8] give start 1, end 3, start2 1, end2 2; 8 matches index 2, so out becomes ["p", 2].
        boolean addHeader = false;
        int end = endPartition(values, start);
        int end2 = endPartition(values2, start2);
        for (int j = start2; j < end2; j++) {
            Comparable comp2 = values2.get(j);
            for (int i = start; i < end; i++) {
                Comparable comp = values.get(i);
                if (comp2.equals(comp)) {
                    if (!addHeader) {
                        out.add(values.get(start - 1));
                        addHeader = true;
                    }
                    out.add(i);
                }
            }
        }
    }

    public OlapScalarEntity minusRows(OlapComparableVectorEntity ent2) {
        if (this.size() == 0 || ent2.size() == 0) {
            // With either side empty, nothing is removed and this entity is returned, even when it
            // is itself empty.
            return this;
        }

        if (vector.get(0) instanceof String || ent2.get(0) instanceof String) {
            Map<String, Integer> ent2Partitions = getPartitionPos(ent2);
            // For a non-constant entity, the removals below change this entity's own list.
            OlapComparableVectorEntity that = this.asNew();
            for (int i = 0; i < that.vector.size(); i++) {
                Comparable comparable = that.vector.get(i);
                if (comparable instanceof String partition) {
                    Integer pos = ent2Partitions.get(partition);
                    if (pos != null) {
                        // Headers stay even when all their values are removed, e.g. ["p", 1]
                        // minusRows ["p", 1] gives ["p"]; only a fully empty list becomes the
                        // empty entity.
                        removeAllSpecial(that.vector, i + 1, ent2.vector, pos + 1);
                    }
                }
            }

            return that.vector.isEmpty() ? OlapEmptyEntity.INSTANCE : that;
        } else {
            return this.minus(ent2);
        }
    }

    @NotNull
    public Map<String, Integer> getPartitionPos(OlapComparableVectorEntity ent2) {
        Map<String, Integer> ent2Partitions = new HashMap<>();
        for (int i = 0; i < ent2.vector.size(); i++) {
            Comparable comparable = ent2.vector.get(i);
            if (comparable instanceof String) {
                // Only String elements count as headers; a header that appears again overwrites
                // the earlier position, so the last occurrence wins.
                ent2Partitions.put((String) comparable, i);
            }
        }

        return ent2Partitions;
    }

    /**
     * Removes from the partition of values beginning at start every element equal to some element
     * of the partition of values2 beginning at start2, shifting later elements left. Every
     * occurrence goes, e.g. partition [1, 1, 2] minus [1] leaves [2].
     */
    private static void removeAllSpecial(List<Comparable> values, int start, List<Comparable> values2, int start2) {
        int end = endPartition(values, start);
        int end2 = endPartition(values2, start2);
        for (int j = start2; j < end2; j++) {
            Comparable comp2 = values2.get(j);
            for (int i = start; i < end; i++) {
                Comparable comp = values.get(i);
                if (comp2.equals(comp)) {
                    // After a removal the next element slides into index i and the partition
                    // shrinks by one, so i and end step back so that element is examined and the
                    // bound stays on this partition.
                    values.remove(i);
                    i--;
                    end--;
                }
            }
        }
    }

    /**
     * Returns the index of the next String at or after start, or the list size when none follows;
     * e.g. ["a", 1, 2, "b"] with start 1 gives 3.
     */
    private static int endPartition(List<Comparable> values, int start) {
        int end = start;
        while (end < values.size()) {
            if (values.get(end) instanceof String) {
                break;
            }

            end++;
        }

        return end;
    }

    public OlapScalarEntity minus(OlapComparableVectorEntity ent2) {
        OlapComparableVectorEntity that = asNew();
        // removeAll drops every occurrence of any value found in ent2, e.g. [1, 2, 2] minus [2]
        // gives [1].
        that.vector.removeAll(ent2.vector);
        if (that.vector.isEmpty()) {
            return OlapEmptyEntity.INSTANCE;
        }

        return that;
    }

    public OlapScalarEntity minus(OlapStringEntity ent2) {
        OlapComparableVectorEntity that = asNew();
        // Removes only the first element equal to the string form; later duplicates stay.
        that.vector.remove(ent2.asString());
        if (that.vector.isEmpty()) {
            return OlapEmptyEntity.INSTANCE;
        }

        return that;
    }

    public OlapScalarEntity intersect(OlapComparableVectorEntity ent2) {
        // Keeps this vector's order and duplicates, e.g. [1, 2, 2, 3] with [2, 3] gives [2, 2, 3];
        // each contains call is a linear scan.
        List<Comparable> list = vector.stream().filter(ent2.vector::contains).collect(Collectors.toList());
        if (list.isEmpty()) {
            return OlapEmptyEntity.INSTANCE;
        }

        return new OlapComparableVectorEntity(list, false);
    }

    public List<Comparable> getVector() {
        return vector;
    }

    @Override
    public int size() {
        return vector.size();
    }

    @Override
    public int length() {
        return size();
    }

    @Nullable
    public Comparable first() {
        return vector.isEmpty() ? null : vector.get(0);
    }

    @Nullable
    public Comparable last() {
        return vector.isEmpty() ? null : vector.get(vector.size() - 1);
    }

    public Comparable firstNotNull() {
        for (int i = 0; i < vector.size(); i++) {
            Comparable val = vector.get(i);
            if (val != null) {
                return val;
            }
        }

        return null;
    }

    @Nullable
    public Comparable lastNotNull() {
        for (int i = vector.size() - 1; i >= 0; i--) {
            Comparable val = vector.get(i);
            if (val != null) {
                return val;
            }
        }

        return null;
    }

    @Nullable
    public Comparable min() {
        // Uses natural ordering of the elements; an empty vector gives null.
        Comparator<? super Comparable> comparator = Comparator.naturalOrder();
        return vector.stream().min(comparator).orElse(null);
    }

    @Nullable
    public Comparable max() {
        Comparator<? super Comparable> comparator = Comparator.naturalOrder();
        return vector.stream().max(comparator).orElse(null);
    }

    @Nullable
    public String join(String delimiter) {
        return join(delimiter, "", "");
    }

    @Nullable
    public String join(String delimiter, String prefix, String suffix) {
        // An empty vector yields null rather than prefix plus suffix; elements are converted with
        // toString.
        return vector.isEmpty() ? null : vector.stream().map(Object::toString).collect(Collectors.joining(delimiter, prefix, suffix));
    }

    @Override
    public Comparable get(int index) {
        return vector.get(index);
    }

    public boolean sameValues() {
        // Zero or one element counts as all the same; otherwise each element is compared with the
        // first through CdClassUtils.compareTo.
        if (vector.size() <= 1) {
            return true;
        }

        Comparable first = vector.get(0);
        for (int i = 1; i < vector.size(); i++) {
            if (CdClassUtils.compareTo(first, vector.get(i)) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Orders nulls before every non-null value and compares the rest naturally; the same
     * reference, including two nulls, compares equal.
     */
    public final static Comparator<Comparable> NATURAL_COMPARATOR_WITH_NULLS = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }

        if (o2 == null) {
            return 1;
        }

        return Comparator.<Comparable>naturalOrder().compare(o1, o2);
    };
}
