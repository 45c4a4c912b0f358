/*
 * Validates one facts definition within a cube. After the base fact checks, it requires at least
 * one defined measure and a non-blank measure group name. It then reports any use of partitioning
 * that is not licensed.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.enums.OlapPartitioningType;

import java.util.List;

/**
 * Validate fact definitions.
 */
public class OlapBuilderFactValidator extends OlapBuilderBaseFactValidator<IOlapBuilderCubeDef, IOlapBuilderFactsDef> {


    /**
     * Perform facts definition bean validation
     *
     * @param context validation context
     * @param cube    parent cube definition
     * @param facts   facts bean component
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderCubeDef cube,
                              IOlapBuilderFactsDef facts) {
        // The base fact checks run first, so their errors are added before the ones added here.
        super.doValidate(context, cube, facts);
        List<IOlapBuilderMeasureDef> measures = facts.getDefinedMeasures();
        if (CdCollections.isEmpty(measures)) {
            context.addError(OlapBuilderErrorCode.CUBE_FACT_MEASURE_MANDATORY, getNullableString(facts.getName()));
        }

        validateNotBlankField(context, OlapBuilderFacts.MEASURE_GROUP_NAME, facts.getMeasureGroupName());


        // Validate partitioning is licensed
        IOlapBuilderSchemaDef schema = context.getSchemaDef();
        // With no schema on the context, the partitioning checks still run. They are skipped only
        // when a schema exists and has fact partitioning turned off.
        if (schema == null || schema.useFactPartitioning()) {
            String partitioningLevelName = facts.getPartitioningLevelName();
            if (CdStringUtils.isNotNullAndNotBlank(partitioningLevelName)) {
                if (!context.isFactsPartitioningLicensed()) {
                    context.addError(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
                }
            }

            OlapPartitioningType partitioningType = facts.getPartitioningType();
            // This check is independent of the level-name check above. An unlicensed facts
            // definition with both a partitioning level and a partitioning type therefore gets the
            // same error twice.
            if (partitioningType != null && partitioningType.isPartitioning()) {
                if (!context.isFactsPartitioningLicensed()) {
                    context.addError(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
                }
            }
        }
    }

    @Override
    protected String getLogName(IOlapBuilderFactsDef def) {
        // Gives a readable label such as Facts 'Sales'.
        return "Facts '" + def.getName() + "'";
    }
}
