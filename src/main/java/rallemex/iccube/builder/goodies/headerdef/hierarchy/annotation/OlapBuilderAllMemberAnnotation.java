package rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation;

import rallemex.iccube.builder.goodies.headerdef.annotation.OlapBuilderHeaderParametricAnnotationDefinition;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Represents the parser for the <code>[d: D1:AllMember=All Origins]</code> annotation.
 * </p>
 * 
 * <p>This annotation is only used by the string dimension definition parser. 
 * The <code>AllMember</code> annotation parameter specified the name of member to use in annotation.
 * Eg, <code>[d: D1:AllMember=All Origins]</code> by default use <code>All Member</code> name.  
 * </p>
 * 
 */
public final class OlapBuilderAllMemberAnnotation extends OlapBuilderHeaderParametricAnnotationDefinition<String> {
    /**
     * Singleton instance.
     */
    public static final OlapBuilderAllMemberAnnotation INSTANCE = new OlapBuilderAllMemberAnnotation();

    /**
     * Private so that INSTANCE stays the only instance; "AllMember" is the prefix that
     * isAnnotation tests for.
     */
    private OlapBuilderAllMemberAnnotation() {
        super("AllMember");
    }

    /**
     * Checks if the given definition represents this annotation.
     * 
     * @param definition String definition to analyse.
     * @return <code>true</code> if the given definition is a <code>AllMember</code> annotation; <code>false</code> otherwise.
     */
    @Override
    public boolean isAnnotation(String definition) {
        // A null definition becomes empty and never matches. A prefix test only, so any longer
        // word that starts with "AllMember" is also accepted.
        return StringUtils.defaultString(definition).startsWith(this.getAnnotationName());
    }

    /**
     * Extracts the <code>AllMember</code> parameter from the annotation.
     * 
     * @param definition Definition.
     * @param annotation String expression that represents this annotation.
     * @return The <code>AllMember</code> parameter.
     */
    @Override
    public String parseEntity(String definition, String annotation) {
        // A missing or empty value becomes the hierarchy's default all-member name, so "AllMember"
        // with no value still parses.
        String memberName = this.getValue(annotation);
        // Parse and return the annotation
        return StringUtils.isEmpty(memberName) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : memberName;
    }
}
