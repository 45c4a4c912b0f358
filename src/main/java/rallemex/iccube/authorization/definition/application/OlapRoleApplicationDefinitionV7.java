/*
 * Marks application definitions loaded from the older V7 feature layout. It reports itself as V7
 * and places its features under a different localization group. Both building hooks throw, so
 * `createAsEnabled`, `createAsDisabled`, `copy` and `fixForEdition` fail on any instance of this
 * class. Concrete subclasses still have to supply `getName`.
 */
package rallemex.iccube.authorization.definition.application;

import java.util.List;

/**
 * Application definition based on the old V7 features description.
 * Creating features from this definition is not supported.
 */
public abstract class OlapRoleApplicationDefinitionV7 extends OlapRoleApplicationDefinition {

    /**
     * The constructor is protected because only subclasses can be created; it leaves `features`
     * null until JAXB or `setFeatures` sets it.
     */
    protected OlapRoleApplicationDefinitionV7() {
    }

    // =================================================================================================================

    @Override
    public String getGroupLocalizationTag() {
        return "app.web.reporting";
    }

    // =================================================================================================================

    @Override
    public boolean isV7() {
        return true;
    }

    // =================================================================================================================

    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(final boolean enabled) {
        // Throwing here makes `fixForEdition` fail on both of its paths, because each path calls
        // this method.
        throw new RuntimeException("internal error: inconsistent usage of V7 permissions : " + this.getClass().getName());
    }

    @Override
    protected OlapRoleApplicationDefinition create(final List<OlapRoleApplicationFeatureDefinition> features) {
        // Throwing here makes `copy` fail on V7 instances, because it builds its result through
        // `create`.
        throw new RuntimeException("internal error: inconsistent usage of V7 permissions : " + this.getClass().getName());
    }

}
