/*
 * Argument-array literal built from a list of longs. Each long is turned into a numeric entity
 * once, at construction.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapArgArrayWrapperScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public class OlapFunctionLongArgArrayWrapperInstr extends OlapFunctionArgArrayWrapperInstr {

    private final OlapArgArrayWrapperScalarEntity args;

    public OlapFunctionLongArgArrayWrapperInstr(OlapInstrLocationRange range, LongArrayList args) {
        super(range);
        // Copied by index in list order: [3, 7] becomes an array of the numeric entities 3 and 7,
        // and an empty list gives an empty array.
        OlapScalarEntity<?>[] scalars = new OlapScalarEntity[args.size()];
        for (int ii = 0; ii < args.size(); ii++) {
            // getLong reads the primitive long without boxing it.
            scalars[ii] = new OlapNumericEntity(args.getLong(ii));
        }
        this.args = new OlapArgArrayWrapperScalarEntity<>(scalars);
    }

    @Override
    public String typeForError() {
        // Narrows the base error type to say the elements are longs.
        return "LONG-LITERAL-ARRAY";
    }

    @Override
    public String toStringForDebugger() {
        return "Long-Array";
    }

    @Override
    public OlapArgArrayWrapperScalarEntity getValues() {
        return args;
    }
}
