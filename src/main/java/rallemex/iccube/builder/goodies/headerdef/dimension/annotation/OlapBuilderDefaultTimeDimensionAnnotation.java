/*
 * A singleton header annotation definition named "DefaultTimeDimension". The private constructor
 * means every caller shares INSTANCE, which adds nothing beyond the name passed to the base.
 */
package rallemex.iccube.builder.goodies.headerdef.dimension.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderCommonHeaderAnnotationDefinition;

public final class OlapBuilderDefaultTimeDimensionAnnotation extends OlapBuilderCommonHeaderAnnotationDefinition {
    public static final OlapBuilderDefaultTimeDimensionAnnotation INSTANCE =
            new OlapBuilderDefaultTimeDimensionAnnotation();

    private OlapBuilderDefaultTimeDimensionAnnotation() {
        super("DefaultTimeDimension");
    }
}
