/*
 * Holds the module name and the optional text after the colon, as parsed from a native function
 * header.
 */
package rallemex.iccube.olap.compiler.ast.function;

import org.jetbrains.annotations.Nullable;

public record MdxNativeFunctionModuleInfo(String module, @Nullable String extra) {
    @Nullable
    @Override
    public String extra() {
        return extra;
    }
}
