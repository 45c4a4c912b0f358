/*
 * Wraps a double matrix with a column tuple list and a row tuple list so cells can be looked up by
 * OLAP tuple instead of by position. Inherited arithmetic builds its results through the
 * overridden newMatrixEntity and newRowsVector hooks. Derived matrices therefore keep these axes,
 * and solved or multiplied vectors carry the row list. Inverse swaps the two lists, and
 * multiplying by another axis-aware matrix takes that operand's columns while keeping these rows.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.math.CdIMatrix;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDoubleMatrixAEntity extends OlapDoubleMatrixEntity {

    public final static String FRIENDLY_NAME              = "MatrixA";

    /**
     * Column i of the matrix is labelled by tuple i of this list, which is axis 0 for getAxisList
     * and axis.
     */
    private final OlapListTupleSet<? extends OlapTuple> colList;
    private final OlapListTupleSet<? extends OlapTuple> rowList;

    /**
     * Only the given entity's matrix is kept; its own axes, if it has any, are replaced by the
     * given lists.
     */
    public OlapDoubleMatrixAEntity(OlapListTupleSet<?> colList, OlapListTupleSet<?> rowList, OlapDoubleMatrixEntity matrix) {
        this(colList, rowList, matrix.asValue());
    }

    @SuppressWarnings("unchecked")
    public OlapDoubleMatrixAEntity(OlapListTupleSet<? extends OlapTuple> colList, OlapListTupleSet<? extends OlapTuple> rowList, CdIMatrix matrix) {
        super(matrix);
        this.colList = colList;
        this.rowList = rowList;
    }

    @Nullable
    @Override
    public OlapDoubleMatrixEntity inverse() {
        // The base inverse yields a plain entity, so its matrix is rewrapped with rows and columns
        // exchanged: an n-by-m matrix inverts to m-by-n.
        var matrix = super.inverse();
        if (matrix == null) {
            return null;
        }
        return new OlapDoubleMatrixAEntity(rowList, colList, matrix.asValue());
    }

    @Override
    public OlapDoubleMatrixEntity multiply(OlapDoubleMatrixEntity matrixEntity) {
        var matrixMult = this.matrix.multiply(matrixEntity.matrix);

        // The product has this matrix's rows and the right operand's columns, so an axis-aware
        // right operand supplies the column list; otherwise both of this matrix's lists are kept
        // through newMatrixEntity.
        if (matrixEntity instanceof OlapDoubleMatrixAEntity) {
            var aEntity = (OlapDoubleMatrixAEntity) matrixEntity;
            return new OlapDoubleMatrixAEntity(aEntity.colList, rowList, matrixMult);
        } else {
            return newMatrixEntity(matrixMult);
        }
    }

    public List<OlapTuple> getAxisList(int axis) {
        switch (axis) {
            case 0:
                return (List<OlapTuple>) colList.getTuples();
            case 1:
                return (List<OlapTuple>) rowList.getTuples();
            // Only axes 0 and 1 exist; unlike axis(), any other index is treated as a programming
            // error.
            default:
                throw new CdShouldNotBeHereProgrammingException();
        }
    }

    public OlapEntity axis(int axis) {
        switch (axis) {
            case 0:
                return colList;
            case 1:
                return rowList;
            // Other axis numbers yield the empty entity instead of failing.
            default:
                return OlapEmptyEntity.INSTANCE;
        }
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    protected OlapDoubleMatrixEntity newMatrixEntity(CdIMatrix matrix) {
        return new OlapDoubleMatrixAEntity(colList, rowList, matrix);
    }

    @Override
    protected OlapDoubleVectorEntity newRowsVector(double[] values) {
        return new OlapDoubleVectorAEntity(rowList, values);
    }

    public OlapScalarEntity getElementValue(@Nullable OlapTuple completeTuple) {
        if (completeTuple == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        // The column lookup compares each column tuple in full because the bit set is null. The
        // first matching position wins, and -1 ends the lookup with an empty value.
        var colIdx = getIndex(completeTuple, colList, null);

        if (colIdx == -1) {
            return OlapEmptyEntity.INSTANCE;
        }

        // when rows and columns share dimensions, rows are matched on the shared part only
        OlapBitSet bitSet = null;
        // Only the first tuple of each list is inspected to obtain its dimensionality.
        var rowDimensionality = rowList.getItem(0).getTupleDimensionality();
        var colDimensionality = colList.getItem(0).getTupleDimensionality();

        if (rowDimensionality.intersects(colDimensionality)) {
            bitSet = rowDimensionality.andBitSet(colDimensionality);
        }

        var rowIdx = getIndex(completeTuple, rowList, bitSet);

        if (rowIdx == -1) {
            return OlapEmptyEntity.INSTANCE;
        }

        // value takes the column first and swaps to the matrix's own (row, col) order.
        return new OlapNumericEntity(value(colIdx, rowIdx));
    }

    /**
     * Linear scan returning the first position whose tuple is a sub-tuple of completeTuple,
     * restricted to the bit set when one is given; returns -1 when nothing matches.
     */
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Once super.equals has compared class and matrix, only the two axis lists remain to
        // check.
        if (!super.equals(o)) return false;

        OlapDoubleMatrixAEntity that = (OlapDoubleMatrixAEntity) o;

        if (!colList.equals(that.colList)) return false;
        return rowList.equals(that.rowList);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + colList.hashCode();
        result = 31 * result + rowList.hashCode();
        return result;
    }
}
