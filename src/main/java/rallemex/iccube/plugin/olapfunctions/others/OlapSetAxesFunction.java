/*
 * Checks a numeric matrix or vector against one or two tuple sets and wraps them into an entity
 * that carries those sets as axes. evalForCluster evaluates the first argument as a value and
 * dispatches on its type. A matrix goes to fromMatrix, which reads columns from argument 1 and
 * rows from argument 2. A vector goes to fromVector, which reads rows from argument 1. Each path
 * compares set sizes with the data dimensions and returns a function error on the first mismatch
 * instead of building the result.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixAEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorAEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.io.Serializable;

/**
 * Attaches sets as axes to a matrix (columns, rows) or to a vector (rows).
 */
public class OlapSetAxesFunction extends OlapScalarEntityFunction
{
    public static final String NAME = "SetAxes";

    /**
     * Built with bounds 2 and 3. Only position 0 is forced to VALUE, so the matrix or vector is
     * evaluated as a value, while the set positions keep the base typing.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3)
    {
        @Override
        public OlapFunctionArgumentType getType(int pos)
        {
            switch (pos) {
            case 0:
                return OlapFunctionArgumentType.VALUE;
            default:
                return super.getType(pos);
            }
        }
    };

    public OlapSetAxesFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        OlapEntity firstParam = args.toValueIfApplicable(context, 0, "matrix/vector");
        if (firstParam instanceof OlapDoubleMatrixEntity matrix) {
            return fromMatrix(context, args, matrix);
        }
        if (firstParam instanceof OlapDoubleVectorEntity vector) {
            // A vector takes exactly one set, so a call with three arguments is rejected before
            // any set is evaluated.
            if (args.size() != 2) {
                return (OlapScalarEntity) args.onFunctionArgSizeError(context);
            }
            return fromVector(context, args, vector);
        }
        // The argument is fetched again as a non-missing entity only to put its type name into the
        // mismatch error.
        OlapEntity arg = args.getNonMissingArgEntity(context, 0, "matrix/vector");
        return (OlapScalarEntity) args.onFunctionArgTypeMismatchError(context, 0,
                "matrix/vector", arg.getFriendlyTypeName());

    }

    private OlapScalarEntity fromVector(GFContext context, GFFunctionArgs args, OlapDoubleVectorEntity vectorEntity)
    {
        OlapTupleSet<? extends OlapTuple> rows = args.toSet(context, 1);
        OlapListTupleSet<?> rowList = rows.asTupleList();
        // Row count must equal vector length. A 4-entry vector with a 3-tuple set reports a
        // VECTOR_ERROR naming both sizes.
        if (rowList.size() != vectorEntity.length()) {
            return (OlapScalarEntity) args.onFunctionError(context, OlapErrorCode.VECTOR_ERROR, new Serializable[] {
                    "Set size '" + rowList.size() + "' does not match Vector size '" + vectorEntity.length() + "'" });
        }
        return new OlapDoubleVectorAEntity((OlapListTupleSet) rowList, vectorEntity);
    }

    private OlapScalarEntity fromMatrix(GFContext context, GFFunctionArgs args, OlapDoubleMatrixEntity matrix)
    {
        final int colsIdx = 1;
        final int rowsIdx = 2;
        OlapTupleSet<? extends OlapTuple> cols = args.toSet(context, colsIdx);
        OlapTupleSet<? extends OlapTuple> rows = args.toSet(context, rowsIdx);
        OlapListTupleSet<?> colList = cols.asTupleList();
        OlapListTupleSet<?> rowList = rows.asTupleList();

        // Columns are checked before rows. For a matrix with 3 rows and 4 columns, the first set
        // must hold 4 tuples and the second 3. A 5-tuple first set reports the column error
        // without the rows being compared.
        if (colList.size() != matrix.cols()) {
            return (OlapScalarEntity) args.onFunctionError(context, OlapErrorCode.MATRIX_ERROR, new Serializable[] {
                    "First set - cols - size '" + colList.size() + "' does not match matrix column size '"
                            + matrix.cols() + "'" });
        }
        if (rowList.size() != matrix.rows()) {
            return (OlapScalarEntity) args.onFunctionError(context, OlapErrorCode.MATRIX_ERROR, new Serializable[] {
                    "Second set - rows - size '" + rowList.size() + "' does not match matrix row size '" + matrix.rows()
                            + "'" });
        }
        return new OlapDoubleMatrixAEntity((OlapListTupleSet) colList, (OlapListTupleSet) rowList, matrix);
    }

}
