/*
 * A singleton header annotation definition named "StatisticalDimension". The private constructor
 * means every caller shares INSTANCE, which adds nothing beyond the name passed to the base.
 */
package rallemex.iccube.builder.goodies.headerdef.dimension.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderCommonHeaderAnnotationDefinition;

public final class OlapBuilderStatisticalDimensionAnnotation extends OlapBuilderCommonHeaderAnnotationDefinition {
    public static final OlapBuilderStatisticalDimensionAnnotation INSTANCE =
            new OlapBuilderStatisticalDimensionAnnotation();

    private OlapBuilderStatisticalDimensionAnnotation() {
        super("StatisticalDimension");
    }
}
