package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

/**
 * A parameter of a function declared in MDX: its position in the argument list, its required type
 * and its name.
 */
public class OlapDeclaredFunctionParameter {
    /**
     * The index is the position in the declared argument list; all fields are fixed at
     * construction.
     */
    private final int index;
    private final OlapFunctionArgumentType type;
    private final String name;

    public OlapDeclaredFunctionParameter(int index, OlapFunctionArgumentType type, String name) {
        this.index = index;
        this.type = type;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public OlapFunctionArgumentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
