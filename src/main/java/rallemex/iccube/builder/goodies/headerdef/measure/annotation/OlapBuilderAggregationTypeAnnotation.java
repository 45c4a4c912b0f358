package rallemex.iccube.builder.goodies.headerdef.measure.annotation;

import rallemex.common.utils.CdEnumUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderHeaderParametricAnnotationDefinition;
import rallemex.iccube.enums.OlapAggregationType;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses as {@link OlapAggregationType} value.
 *
 */
public final class OlapBuilderAggregationTypeAnnotation extends OlapBuilderHeaderParametricAnnotationDefinition<OlapAggregationType> {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderAggregationTypeAnnotation INSTANCE = new OlapBuilderAggregationTypeAnnotation();

    private OlapBuilderAggregationTypeAnnotation() {
        super("Aggregation");
    }

    /**
     * Checks if the given definition represents this annotation.
     *
     * @param definition String definition to analyse.
     * @return <code>true</code> if the given definition is a correct <code>Aggregation</code>
     * annotation; <code>false</code> otherwise.
     */
    @Override
    public boolean isAnnotation(String definition) {
        // Unlike the hierarchy annotations, a null definition here throws a NullPointerException
        // instead of returning false.
        return definition.startsWith(this.getAnnotationName());
    }

    /**
     * Parses the aggregation type of the annotation; Sum when none is given.
     *
     * @param definition  Definition.
     * @param annotation String expression that represents this annotation.
     * @return The aggregation type.
     */
    @Override
    public OlapAggregationType parseEntity(String definition, String annotation) {
        // If the prefix does not match, or the value is empty, Sum is returned, so a bare
        // "Aggregation" means Sum.
        if (this.isAnnotation(annotation)) {
            final String type = this.getValue(annotation);
            if (StringUtils.isNotEmpty(type)) {
                try {
                    return CdEnumUtils.valueOf(OlapAggregationType.values(), type);
                } catch (IllegalArgumentException ex) {
                    // An unknown type name is reported with its own error code instead of the raw
                    // IllegalArgumentException.
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNSUPPORTED_AGGREGATION_TYPE_FOR_MEASURE, type);
                }
            }
        }
        // OK, return Sum
        return OlapAggregationType.SUM;
    }
}
