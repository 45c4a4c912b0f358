package rallemex.iccube.builder.goodies.headerdef.level.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderCommonHeaderAnnotationDefinition;

/**
 * Represents a <code>[d: StringCol:OneHierarchy:OneLevel:Unique]</code> annotation.
 * <p>
 * This annotation is only used by the string column definition parser.
 * </p>
 *
 */
public final class OlapBuilderLevelUniqueAnnotation extends OlapBuilderCommonHeaderAnnotationDefinition {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderLevelUniqueAnnotation INSTANCE = new OlapBuilderLevelUniqueAnnotation();


    /**
     * A flag annotation with no value; its presence alone marks the level as unique.
     */
    private OlapBuilderLevelUniqueAnnotation() {
        super("Unique");
    }
}
