/*
 * Adds, for declared functions, a select flag, an optional cube name and a caching flag that
 * subclasses read. All three are fixed at construction. The select flag and cube name are passed
 * to the prepared call instructions that subclasses create.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapStaticDeclaredFunction extends OlapDeclaredFunction {
    protected final boolean inSelect;

    @Nullable
    protected final String cubeName;

    protected final boolean cached;

    public OlapStaticDeclaredFunction(boolean inSelect, String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body, @Nullable String cubeName, boolean cached) {
        super(name, parameters, body);
        this.inSelect = inSelect;
        this.cubeName = cubeName;
        this.cached = cached;
    }

    public boolean isInSelect() {
        return inSelect;
    }

    @Nullable
    public String getCubeName() {
        return this.cubeName;
    }

    public boolean isCached() {
        return this.cached;
    }
}
