/*
 * Pairs a double vector with a row tuple list so that value i is labelled by tuple i and can be
 * looked up by OLAP tuple. Results built through newVectorEntity keep the same list. Reverse, head
 * and tail rebuild the list so it stays aligned with the reordered or truncated values. Sorting is
 * refused, and getElementValue scans the list for the first tuple contained in a complete tuple to
 * return the value at that position.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDoubleVectorAEntity extends OlapDoubleVectorEntity {

    public final static String FRIENDLY_NAME = "VectorA";

    /**
     * Position i of this list labels values[i]; matrices create such vectors through newRowsVector
     * using their row list.
     */
    private OlapListTupleSet<? extends OlapTuple> rowList;

    public OlapDoubleVectorAEntity(OlapListTupleSet<? extends OlapTuple> rowList, double... values) {
        this(rowList, values, false);
    }

    @SuppressWarnings("unchecked")
    public OlapDoubleVectorAEntity(OlapListTupleSet<? extends OlapTuple> rowList, double[] values, boolean sorted) {
        super(values, sorted);
        this.rowList = rowList;
    }

    /**
     * The given vector's values are taken and labelled with rowList.
     */
    public OlapDoubleVectorAEntity(OlapListTupleSet<?> rowList, OlapDoubleVectorEntity vectorEntity) {
        this(rowList, vectorEntity.asValue());
    }

    public OlapTupleSet<? extends OlapTuple> asSet() {
        return rowList;
    }

    public List<OlapTuple> getAxisList(int axis) {
        switch (axis) {
            case 0:
                return (List<OlapTuple>) rowList.getTuples();
            // A vector has only axis 0, and any other index here is a programming error, whereas
            // axis() returns the empty entity instead.
            default:
                throw new CdShouldNotBeHereProgrammingException();
        }
    }

    public OlapEntity axis(int axis) {
        switch (axis) {
            case 0:
                return rowList.asTupleList();
            default:
                return OlapEmptyEntity.INSTANCE;
        }
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    protected OlapDoubleVectorAEntity newVectorEntity(double[] values, boolean sorted) {
        return new OlapDoubleVectorAEntity(rowList, values, sorted);
    }

    /**
     * Values and rowList are matched by position, and a sort would reorder the values without
     * reordering their tuples, so both sort variants throw.
     */
    @Override
    public OlapDoubleVectorEntity sort() {
        throw new CdShouldNotBeHereProgrammingException("VectorA con not be sorted");
    }

    @Override
    public OlapDoubleVectorEntity parallelSort() {
        throw new CdShouldNotBeHereProgrammingException("VectorA con not be sorted");
    }

    public OlapScalarEntity getElementValue(@Nullable OlapTuple completeTuple) {
        if (completeTuple == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        // The null bit set means each row tuple is compared in full, and the first match wins.
        var rowIdx = getIndex(completeTuple, rowList, null);

        if (rowIdx == -1) {
            return OlapEmptyEntity.INSTANCE;
        }

        return new OlapNumericEntity(value(rowIdx));
    }

    private static int getIndex(OlapTuple completeTuple, OlapListTupleSet<? extends OlapTuple> list, @Nullable OlapBitSet bitSet) {
        for (var i = 0; i < list.size(); i++) {
            var tuple = list.getItem(i);

            if (completeTuple.inSubTuple(tuple, bitSet)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public OlapDoubleVectorEntity reverse() {
        // An empty vector is its own reverse.
        if (this.values.length == 0) {
            return this;
        }

        var newArray = new double[this.values.length];

        for (var i = 0; i < this.values.length; i++) {
            // Mirrors positions, e.g. [1, 2, 3] becomes [3, 2, 1]. The row list is reversed next
            // so each value keeps its tuple.
            newArray[this.values.length - 1 - i] = values[i];
        }

        var reverseList = OlapSetFactory.instance(OlapIteratorFactory.reverse(rowList)).asTupleList();

        // The sorted flag is carried over unchanged.
        return new OlapDoubleVectorAEntity(reverseList, newArray, sorted);
    }

    @Override
    public OlapDoubleVectorEntity head(double newSizeD) {
        // A size at or above the length returns this unchanged; a zero or negative size returns
        // the shared EMPTY vector.
        if (newSizeD >= this.values.length) {
            return this;
        } else if (newSizeD <= 0) {
            return EMPTY;
        }

        // The converted count is used for both the values and the row list, so the two keep the
        // same length.
        int newSize = getSafeLength(newSizeD);

        var newArray = new double[newSize];

        // Keeps the first newSize values: head(2) on five values copies indexes 0 and 1, matching
        // rowList.head(2).
        System.arraycopy(values, 0, newArray, 0, newSize);

        return new OlapDoubleVectorAEntity(this.rowList.head(newSize).asTupleList(), newArray, sorted);
    }

    @Override
    public OlapDoubleVectorEntity tail(double newSizeD) {
        if (newSizeD >= this.values.length) {
            return this;
        } else if (newSizeD <= 0) {
            return EMPTY;
        }

        int newSize = getSafeLength(newSizeD);

        var newArray = new double[newSize];

        // Copies the last newSize values: tail(2) on five values starts at index 3 (5 - 2),
        // matching rowList.tail(2).
        System.arraycopy(values, values.length - newSize, newArray, 0, newSize);

        return new OlapDoubleVectorAEntity(rowList.tail(newSize).asTupleList(), newArray, sorted);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OlapDoubleVectorAEntity that = (OlapDoubleVectorAEntity) o;

        // After super.equals, rowList is compared in a null-tolerant way, so two null lists count
        // as equal.
        return rowList != null ? rowList.equals(that.rowList) : that.rowList == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (rowList != null ? rowList.hashCode() : 0);
        return result;
    }
}
