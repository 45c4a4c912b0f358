package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;

/**
 * Validate a calculated member definition.
 */
public class OlapBuilderCalcMemberValidator
    extends OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderCalcMemberDef> {


    /**
     * Perform calculation member validation
     *
     * @param context      validation context
     * @param schemaOrCube parent schema or cube
     * @param calcMember   calc member bean component to validate
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderValidationEnabled schemaOrCube,
                              IOlapBuilderCalcMemberDef calcMember) {
        // This can be never hit;
        // it exists only for sanity checks
        throw new RuntimeException("internal error: inconsistent calc. member usage");
    }
}
