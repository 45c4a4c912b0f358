/*
 * Implements VarTypeName: it takes one argument, uses the shared empty entity when that argument
 * is missing, and returns the argument's variable type as a scalar.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapVarTypeNameFunction extends OlapScalarEntityFunction {

    /** The NAME. */
    public static final String NAME = "VarTypeName";

    /** The ARGS. */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    /**
     * Instantiates a new olap var type name function.
     */
    public OlapVarTypeNameFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0;
        // A missing argument is not an error here: it reports the type of the empty entity
        // instead.
        if (args.isMissingArg(0)) {
            arg0 = OlapEmptyEntity.INSTANCE;
        } else {
            arg0 = args.getNonMissingArgEntity(context, 0, "argument");
        }
        // This reads the variable type, whereas ValTypeName reads the value type through
        // getValType.
        OlapEntityVarType type = arg0.getVarType();
        return type.asScalarEntity();
    }
}
