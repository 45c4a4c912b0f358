/*
 * Argument-array literal built from a list of strings. Each string is wrapped in a string entity
 * once, at construction.
 */
package rallemex.iccube.olap.eval.literal;

import rallemex.iccube.olap.entity.scalar.OlapArgArrayWrapperScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.List;

public class OlapFunctionStringArgArrayWrapperInstr extends OlapFunctionArgArrayWrapperInstr {

    private final OlapArgArrayWrapperScalarEntity args;

    public OlapFunctionStringArgArrayWrapperInstr(OlapInstrLocationRange range, List<String> args) {
        super(range);
        // Converted in list order, one entity per element: ["a", "b"] gives two string entities.
        // The array is filled here, so later changes to the list are not seen.
        OlapScalarEntity<?>[] scalars = new OlapScalarEntity[args.size()];
        for (int ii = 0; ii < args.size(); ii++) {
            scalars[ii] = new OlapStringEntity<>(args.get(ii));
        }
        this.args = new OlapArgArrayWrapperScalarEntity<>(scalars);
    }

    @Override
    public String typeForError() {
        // Narrows the base error type to say the elements are strings.
        return "STRING-LITERAL-ARRAY";
    }

    @Override
    public String toStringForDebugger() {
        return "String-Array";
    }

    @Override
    public OlapArgArrayWrapperScalarEntity getValues() {
        return args;
    }
}
