/*
 * Validates a dimension. It needs a non-blank id, a valid MDX dimension name, and at least one
 * hierarchy. Hierarchy names must be unique, and exactly one hierarchy must be the default. On the
 * default hierarchy's last level, it rejects attributes whose names match any hierarchy of the
 * dimension. No check returns early, so the hierarchies are still passed to validateChildren and
 * the unknown-member name is still parsed when the dimension itself is faulty.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.mdx.parser.MdxParserIdentifierHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Validate a dimension definition.
 */
public class OlapBuilderDimensionValidator<T extends IOlapBuilderHierarchyDef>
    extends OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<T>> {

    /**
     * Perform dimension definition bean validation
     *
     * @param context   validation context
     * @param cube      cube definition; can be null
     * @param dimension dimension definition bean component to validate
     */
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              @Nullable IOlapBuilderCubeDef cube,
                              IOlapBuilderDimensionDef<T> dimension) {
        // Check dimension id
        if (StringUtils.isBlank(dimension.getId())) {
            context.addError(OlapBuilderErrorCode.DIMENSION_ID_IS_EMPTY);
        }

        // Check dimension name
        if (!CdMdxNameValidator.isValidDimensionName(dimension.getName())) {
            context.addError(OlapBuilderErrorCode.DIMENSION_NAME_INVALID, getNullableString(dimension.getName()));
        }

        // Check at least one hierarchy is defined
        if (dimension.getHierarchies().size() == 0) {
            context.addError(OlapBuilderErrorCode.DIMENSION_WITH_NO_HIERARCHIES, getNullableString(dimension.getName()));
        }

        // Ends up holding the last default hierarchy seen. After the loop, only its presence and
        // its levels matter.
        IOlapBuilderHierarchyDef defaultHierarchy = null;
        // Validate hierarchies
        List<T> hierarchies = dimension.getHierarchies();
        validateUniqueNames(context, hierarchies, OlapBuilderErrorCode.HIERARCHY_NAME_DUPLICATED);
        for (IOlapBuilderHierarchyDef hierarchyDef : hierarchies) {
            // Check if exists more than one default hierarchy
            if (hierarchyDef.isDefault()) {
                // Each extra default adds its own error naming the later hierarchy, so three
                // defaults give two errors.
                if (defaultHierarchy != null) {
                    context.addError(OlapBuilderErrorCode.DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES,
                            dimension.getName(), hierarchyDef.getName());
                }
                defaultHierarchy = hierarchyDef;
            }
        }

        // Check at least one default hierarchy is defined
        if (defaultHierarchy == null) {
            context.addError(OlapBuilderErrorCode.DIMENSION_WITH_NO_DEFAULT_HIERARCHY, getNullableString(dimension.getName()));
        } else if (!defaultHierarchy.getLevels().isEmpty()) {
            // Validate levels closure
            IOlapBuilderHierarchyLevelDef lastLevel = defaultHierarchy.getLevels().get(defaultHierarchy.getLevels().size() - 1);
            // Only the last level in the list is inspected. A default hierarchy without levels
            // skips this attribute check entirely.
            List<IOlapBuilderAttributeDef> attributes = lastLevel.getAttributes();
            // Matching against this set is exact and case-sensitive, so an attribute named "year"
            // does not clash with a hierarchy named "Year".
            Set<String> hierNames = hierarchies.stream().map(IOlapBuilderNamedDef::getName).collect(Collectors.toSet());
            attributes.forEach(attribute -> {
                // Validate that no one attribute shares same name of an hierarchy
                if (hierNames.contains(attribute.getName())) {
                    context.addError(
                            OlapBuilderErrorCode.HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED,
                            attribute.getName(),
                            lastLevel.getName());
                }
            });
        }

        // Children are validated after the dimension-level checks, using the same hierarchy list.
        validateChildren(context, dimension, hierarchies);

        validateUnknownMember(context, dimension);
    }

    private void validateUnknownMember(OlapBuilderValidationContext context, IOlapBuilderDimensionDef<T> dimension) {
        String unknownMemberName = dimension.getUnknownMemberName();
        // A null or empty name means no unknown member is configured, so nothing is checked.
        if ((unknownMemberName != null) && !(unknownMemberName.isEmpty())) {
            try {
                // Only names containing a bracket are parsed as MDX identifiers. A plain name such
                // as Unknown is accepted as it is.
                if (unknownMemberName.contains("[")) {
                    MdxParserIdentifierHelper.parseIdentifierX(unknownMemberName, "unknown member");
                }
            } catch (CdMdxException ex) {
                // A parse failure is recorded together with the parser's error instead of being
                // propagated.
                context.addError(OlapBuilderErrorCode.DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR, unknownMemberName, dimension.getName(), ex.getError());
            }
        }
    }
}
