/*
 * Validates a time-wizard hierarchy's levels and reports each problem to the shared validation
 * context instead of throwing, so one pass collects every error. It reports an empty level list,
 * runs each level's own validator, requires every level type to be set, and requires consecutive
 * level types to be in order. It also forbids relative keys on a default hierarchy and tries each
 * level's name format against the current time. The inherited range-indexing check is turned off
 * for this hierarchy kind.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchyLevel;
import rallemex.iccube.contextual.OlapContextualErrorManager;
import rallemex.iccube.enums.OlapLevelType;

import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public class OlapBuilderTimeWizardHierarchyValidator extends OlapBuilderHierarchyValidator {

    @Override
    protected void validateLevels(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension, IOlapBuilderHierarchyDef hierarchy) {
        List<IOlapBuilderHierarchyLevelDef> levels = hierarchy.getLevels();
        if (levels.isEmpty()) {
            context.addError(OlapBuilderErrorCode.HIERARCHY_NO_LEVEL, hierarchy.getName());
        } else {
            validateChildren(context, hierarchy, levels);

            OlapContextualErrorManager errorManager = context.getErrorManager();
            for (IOlapBuilderHierarchyLevelDef level : levels) {
                // The level is pushed as error context so a missing level type is reported against
                // it; popping in finally keeps the context stack balanced even if validation
                // throws.
                try {
                    errorManager.pushContext(level);
                    validateNotNullField(context, OlapBuilderHierarchyLevel.LEVEL_TYPE, level.getLevelType());
                } finally {
                    errorManager.popContext();
                }
            }

            // Only adjacent pairs are compared: for levels A, B, C the checks are A before B and B
            // before C, never A against C. Pairs with a missing type are skipped because the loop
            // above already reported it.
            IOlapBuilderHierarchyLevelDef prevLevel = null;
            for (IOlapBuilderHierarchyLevelDef level : levels) {
                if (prevLevel != null) {
                    OlapLevelType prevLevelType = prevLevel.getLevelType();
                    OlapLevelType currentLevelType = level.getLevelType();
                    if (prevLevelType != null && currentLevelType != null) {
                        if (!prevLevelType.isBefore(currentLevelType)) {
                            context.addError(OlapBuilderErrorCode.TIME_HIERARCHY_INVALID_LEVEL_ORDER, hierarchy.getName(),
                                                                                                      prevLevelType, currentLevelType);
                        }
                    }
                }
                prevLevel = level;
            }
        }

        // The cast requires that this validator only receives time-wizard hierarchies; the checks
        // from here on run even when the level list was empty.
        OlapBuilderTimeWizardHierarchy timeWizHierarchy = (OlapBuilderTimeWizardHierarchy) hierarchy;
        if (timeWizHierarchy.isDefault()) {
            for (OlapBuilderTimeWizardHierarchyLevel level : timeWizHierarchy.getLevelDefinitions()) {
                if (level.useRelativeKey()) {
                    context.addError(OlapBuilderErrorCode.TIME_HIERARCHY_RELATIVE_KEY_NOT_FOR_DEFAULT_HIER, hierarchy.getName(), 
                                                                                                             level.getName());
                }
            }
        }

        for (OlapBuilderTimeWizardHierarchyLevel level : timeWizHierarchy.getLevelDefinitions()) {
            String format = level.getNameFormat();
            Locale locale = timeWizHierarchy.getLocale();
            try {
                // A trial format of the current date-time whose member name is discarded; only an
                // IllegalArgumentException counts as a bad format, and other exceptions propagate.
                level.getType().getMemberNameFor(format, locale, new LocalDateTime());
            } catch (IllegalArgumentException ex) {
                context.addError(OlapBuilderErrorCode.TIME_HIERARCHY_INVALID_DATE_FORMAT, hierarchy.getName(),
                                                                                          level.getType(), level.getNameFormat());
            }
        }

    }

    /**
     * Empty override, so no range-indexing check is made for time-wizard hierarchies.
     */
    @Override
    protected void validateIsIndexingByRange(OlapBuilderValidationContext context, IOlapBuilderHierarchyDef hierarchy) {
    }

}
