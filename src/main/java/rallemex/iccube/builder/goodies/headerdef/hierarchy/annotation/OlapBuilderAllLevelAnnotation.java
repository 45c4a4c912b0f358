package rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderHeaderParametricAnnotationDefinition;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Represents the parser for the <code>[d: D1:AllLevel=Countries]</code> annotation.
 * </p>
 *
 * <p>This annotation is only used by the string dimension definition parser. The <code>AllLevel</code> annotation parameter
 * specified the name of level to use in annotation. Eg, <code>[d: D1:AllLevel=Countries]</code> by default use <code>All Level</code> name.
 *
 */
public final class OlapBuilderAllLevelAnnotation extends OlapBuilderHeaderParametricAnnotationDefinition<String> {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderAllLevelAnnotation INSTANCE = new OlapBuilderAllLevelAnnotation();

    /**
     * Private so that INSTANCE stays the only instance; the name passed up is the prefix that
     * isAnnotation matches.
     */
    private OlapBuilderAllLevelAnnotation() {
        super("AllLevel");
    }

    /**
     * Checks if the given definition represents this annotation.
     *
     * @param definition String definition to analyse.
     * @return <code>true</code> if the given definition is a <code>AllLevel</code> annotation; <code>false</code> otherwise.
     */
    @Override
    public boolean isAnnotation(String definition) {
        // A null definition is treated as empty and so never matches. The match is a plain prefix
        // test, so any text that merely starts with "AllLevel" also counts.
        return StringUtils.defaultString(definition).startsWith(this.getAnnotationName());
    }

    /**
     * Extracts the <code>AllLevel</code> parameter from the annotation.
     *
     * @param definition Definition.
     * @param annotation String expression that represents this annotation.
     * @return The <code>AllLevel</code> parameter.
     */
    @Override
    public String parseEntity(String definition, String annotation) {
        // An empty or missing value falls back to the hierarchy's default all-level name instead
        // of failing.
        String levelName = this.getValue(annotation);
        // Parse and return the annotation
        return StringUtils.isEmpty(levelName) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME : levelName;
    }
}
