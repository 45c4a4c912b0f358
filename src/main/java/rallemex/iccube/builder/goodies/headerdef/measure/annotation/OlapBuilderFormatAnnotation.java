package rallemex.iccube.builder.goodies.headerdef.measure.annotation;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderHeaderParametricAnnotationDefinition;
import rallemex.iccube.olap.entity.properties.cell.OlapFormatStringName;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds meaure named format.
 *
 */
public final class OlapBuilderFormatAnnotation extends OlapBuilderHeaderParametricAnnotationDefinition<OlapFormatStringName> {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderFormatAnnotation INSTANCE = new OlapBuilderFormatAnnotation();

    private OlapBuilderFormatAnnotation() {
        super("Format");
    }

    /**
     * Checks if the given definition represents this annotation.
     *
     * @param definition String definition to analyse.
     * @return <code>true</code> if the given definition is a correct <code>Format</code>
     * annotation; <code>false</code> otherwise.
     */
    @Override
    public boolean isAnnotation(String definition) {
        // Throws a NullPointerException on null, like the Aggregation annotation.
        return definition.startsWith(this.getAnnotationName());
    }

    /**
     * Parses the named format of the annotation.
     *
     * @param annotation String expression that represents this annotation.
     */
    @Override
    public OlapFormatStringName parseEntity(String definition, String annotation) {
        // Unlike Aggregation there is no default: a missing prefix or an empty value falls through
        // to the unknown-annotation error.
        if (this.isAnnotation(annotation)) {
            final String type = this.getValue(annotation);
            if (StringUtils.isNotEmpty(type)) {
                try {
                    // The match is the exact, case-sensitive enum constant name.
                    return OlapFormatStringName.valueOf(type);
                } catch (IllegalArgumentException e) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNSUPPORTED_FORMAT_TYPE_FOR_MEASURE, type);
                }
            }
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_UNKNOWN_ANNOTATION, annotation, definition);
    }
}
