/*
 * Immutable holder for an optional MDX text, which may be null.
 */
package rallemex.iccube.olap.eval.script;

import org.jetbrains.annotations.Nullable;

public class OlapScriptInformation {

    @Nullable
    private final String mdx;

    public OlapScriptInformation(@Nullable String mdx) {
        this.mdx = mdx;
    }

    @Nullable
    public String getMdx() {
        return mdx;
    }

}
