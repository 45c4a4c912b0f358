package rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderCommonHeaderAnnotationDefinition;

/**
 * Represents a <code>[d: StringCol:OneHierarchy:DefaultHierarchy]</code> annotation.
 * <p>
 * This annotation is only used by the string column definition parser.
 * </p>
 *
 */
public final class OlapBuilderDefaultHierarchyAnnotation extends OlapBuilderCommonHeaderAnnotationDefinition {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderDefaultHierarchyAnnotation INSTANCE = new OlapBuilderDefaultHierarchyAnnotation();


    /**
     * A flag annotation with no value: the column is marked only by the presence of
     * "DefaultHierarchy".
     */
    private OlapBuilderDefaultHierarchyAnnotation() {
        super("DefaultHierarchy");
    }
}
