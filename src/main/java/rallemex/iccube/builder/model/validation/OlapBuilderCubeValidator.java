/*
 * Validates a cube against its schema. The cube name must be a valid MDX cube name, the schema
 * must define dimensions, and the cube must have facts. Each fact is checked by the validator it
 * supplies, with the cube as its parent. Meanwhile the loop collects every fact's defined
 * measures, so measure names are checked for uniqueness across the whole cube rather than within
 * one fact. Fact names must also be unique.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validate a cube definition.
 */
public class OlapBuilderCubeValidator extends OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderCubeDef> {

    /**
     * Perform cube bean validation
     *
     * @param context validation context
     * @param schema  schema
     * @param cube    cube bean component to validate
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schema, IOlapBuilderCubeDef cube) {
        // Validate its name
        if (!CdMdxNameValidator.isValidCubeName(cube.getName())) {
            context.addError(OlapBuilderErrorCode.CUBE_NAME_INVALID, getNullableString(cube.getName()));
        }

        // Check if there are dimensions
        List<IOlapBuilderDimensionDef> schemaDimensions = schema.getDimensions();
        // Dimensions are read from the schema, not the cube, so this check depends only on the
        // schema passed in.
        if (CdCollections.isEmpty(schemaDimensions)) {
            context.addError(OlapBuilderErrorCode.CUBE_WITHOUT_DIMENSIONS, getNullableString(cube.getName()));
        }

        boolean hasDefaultTimeDimension = hasDefaultTimeDimension(schema);

        // Validate facts
        List<IOlapBuilderBaseFactsDef> facts = cube.getFacts();
        if (facts != null && !facts.isEmpty()) {
            // Validate its facts and collect its measures
            List<IOlapBuilderMeasureDef> measures = new ArrayList<>();
            // Holds the fact names seen so far. Set.add returns false on a repeat, so with two
            // facts named "Sales" only the second one reports a duplicate.
            Set<String> groupMeasures = new HashSet<>();
            for (IOlapBuilderBaseFactsDef factsDef : facts) {
                validateFact(context, schema, cube, factsDef, hasDefaultTimeDimension);
                measures.addAll(factsDef.getDefinedMeasures());
                // detect duplicated groups
                if (!groupMeasures.add(factsDef.getName())) {
                    context.addError(OlapBuilderErrorCode.CUBE_FACT_MEASURE_GROUP_DUPLICATED, getNullableString(factsDef.getName()));
                }
            }

            // Check duplicated names in measures
            validateUniqueNames(context, measures, OlapBuilderErrorCode.CUBE_MEASURE_NAME_DUPLICATED);

        } else {
            // A null fact list and an empty one are treated alike: both report the cube as having
            // no facts.
            context.addError(OlapBuilderErrorCode.CUBE_WITHOUT_FACTS, getNullableString(cube.getName()));
        }
    }

    private void validateFact(OlapBuilderValidationContext context,
                              IOlapBuilderSchemaDef schema,
                              IOlapBuilderCubeDef cube,
                              IOlapBuilderBaseFactsDef factsDef,
                              boolean hasDefaultTimeDimension) {
        // validate single facts
        OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderBaseFactsDef> factsValidator = (OlapBuilderValidator) factsDef.getValidator();
        // The raw cast lets each fact kind plug in its own validator. The cube, not the schema, is
        // passed as that validator's parent.
        factsValidator.validate(context, cube, factsDef);
    }
}
