/*
 * Decides from a compilation mode and the caller's usage whether a Java view may be recompiled.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

public class OlapBuilderJavaViewCompilationContext {

    private final OlapBuilderJavaViewCompilationMode mode;
    private final OlapBuilderJavaViewUsage usage;

    public OlapBuilderJavaViewCompilationContext(OlapBuilderJavaViewCompilationMode mode, OlapBuilderJavaViewUsage usage) {
        this.mode = mode;
        this.usage = usage;
    }

    /**
     * In SCHEMA_BUILDER_SAVE_VALIDATE mode only saving or validating in the schema builder may
     * recompile and OTHERS reuses stored code; any other mode always allows recompiling.
     */
    public boolean canRecompileView() {
        if (this.mode == OlapBuilderJavaViewCompilationMode.SCHEMA_BUILDER_SAVE_VALIDATE) {
            return usage == OlapBuilderJavaViewUsage.SCHEMA_BUILDER_SAVE || usage == OlapBuilderJavaViewUsage.SCHEMA_BUILDER_VALIDATE;
        } else {
            return true; // default
        }
    }
}
