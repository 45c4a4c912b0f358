/*
 * A singleton header annotation definition named "TimeDimension". The private constructor means
 * INSTANCE is the only object, and it adds nothing beyond the name given to the base.
 */
package rallemex.iccube.builder.goodies.headerdef.dimension.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderCommonHeaderAnnotationDefinition;

public final class OlapBuilderTimeDimensionAnnotation extends OlapBuilderCommonHeaderAnnotationDefinition {
    public static final OlapBuilderTimeDimensionAnnotation INSTANCE = new OlapBuilderTimeDimensionAnnotation();

    private OlapBuilderTimeDimensionAnnotation() {
        super("TimeDimension");
    }
}
