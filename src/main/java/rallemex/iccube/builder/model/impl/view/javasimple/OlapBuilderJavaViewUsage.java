/*
 * Names the caller asking for a Java view, which controls recompilation.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

public enum OlapBuilderJavaViewUsage {

    OTHERS,

    SCHEMA_BUILDER_SAVE,
    SCHEMA_BUILDER_VALIDATE
}
