package rallemex.iccube.builder.model.impl.view.javasimple;

public enum OlapBuilderJavaViewCompilationMode {
    // compile when required
    WHEN_REQUIRED,
    // re-compile on view save + validation
    SCHEMA_BUILDER_SAVE_VALIDATE,
}
