package rallemex.iccube.builder.goodies.headerdef.level.annotation;

import rallemex.common.utils.CdEnumUtils;
import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderHeaderParametricAnnotationDefinition;
import rallemex.iccube.enums.OlapLevelType;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Used to convert String to {@link OlapLevelType}
 * </p>
 *
 */
public final class OlapBuilderLevelTypeAnnotation extends OlapBuilderHeaderParametricAnnotationDefinition<OlapLevelType> {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderLevelTypeAnnotation INSTANCE = new OlapBuilderLevelTypeAnnotation();

    /**
     * Matching is by the prefix "Level", so this also claims any annotation that merely starts
     * with "Level".
     */
    private OlapBuilderLevelTypeAnnotation() {
        super("Level");
    }

    /**
     * Checks if the given definition represents this annotation.
     *
     * @param definition String definition to analyse.
     * @return <code>true</code> if the given definition is a <code>Level</code> annotation; <code>false</code> otherwise.
     */
    @Override
    public boolean isAnnotation(String definition) {
        // Null is read as empty and never matches.
        return StringUtils.defaultString(definition).startsWith(this.getAnnotationName());
    }

    /**
     * Extracts currently defined level.
     *
     * @param definition Definition.
     * @param annotation String expression that represents this annotation.
     * @return The currently defined level.
     */
    @Override
    public OlapLevelType parseEntity(String definition, String annotation) {
        // The value is turned into a level type by name; no default is applied here when it is
        // empty or unknown.
        String level = this.getValue(annotation);
        return CdEnumUtils.valueOf(OlapLevelType.values(), level);
    }
}
