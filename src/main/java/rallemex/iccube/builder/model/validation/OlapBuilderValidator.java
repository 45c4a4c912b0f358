/*
 * Serves as the base for builder validators: subclasses implement doValidate, and this class adds
 * shared checks that report problems to the validation context instead of throwing.
 * validateChildren drives the recursion. It asks each child for its own validator, hands that
 * validator a column list and runs it, so a child's column checks use the columns passed down by
 * its parent. A null column list accepts any column.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.property.CdProperty;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.validation.OlapValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderValidator<PARENT extends IOlapBuilderValidationEnabled, CHILD extends IOlapBuilderValidationEnabled> extends OlapValidator<OlapBuilderValidationContext, PARENT, CHILD> { 
       
    /**
     * Shared validator whose doValidate does nothing, usable wherever a validator is required but
     * no checks apply.
     */
    public static final OlapBuilderValidator NOP = new OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderValidationEnabled>() {
        
        @Override
        protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, IOlapBuilderValidationEnabled child) {
        }
        
    };
    
    /**
     * Returns the literal text "null" for a null value, so the result can be shown without a null
     * check.
     */
    public static String getNullableString(String value) {
        return value == null ? "null" : value;
    }
    
    @Override
    protected abstract void doValidate(OlapBuilderValidationContext context, PARENT parent, CHILD child);
    
    /**
     * Each name is compared case-insensitively with every name seen before it, so the work grows
     * with the square of the list size. With the names Year, year, YEAR, both the second and the
     * third report a duplicate, which gives two errors.
     */
    protected final void validateUniqueNames(OlapBuilderValidationContext context, List<? extends IOlapBuilderNamedDef> definitions, OlapBuilderErrorCode errorCode) {
        List<String> names = new ArrayList<>(definitions.size());
        for (final IOlapBuilderNamedDef definition : definitions) {
            String duplicatedEntity = CdCollections.findFirst(names, new CdFilter<String>() {
                @Override
                public boolean accept(String name) {
                    return OlapCaseInsensitiveName.equals(name, definition.getName());
                }
            });
            
            // A match that is null or empty is not reported, so repeated empty names produce no
            // duplicate error here.
            if (StringUtils.isNotEmpty(duplicatedEntity)) {
                context.addError(errorCode, duplicatedEntity);
            }
            names.add(definition.getName()); 
        }
    }

    protected final void validateChildren(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<? extends IOlapBuilderValidationEnabled> children) {
        validateChildren(context, parent, children, null);
    }

    protected final void validateChildren(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<? extends IOlapBuilderValidationEnabled> children, @Nullable List<IOlapBuilderDataColumnDef> columns) {
        if (children != null) {
            for (IOlapBuilderValidationEnabled child : children) {
                // The column list is set on the child's validator just before validate runs, so a
                // validator object returned for several children holds the columns from its latest
                // call.
                OlapBuilderValidator validator = (OlapBuilderValidator) child.getValidator();
                validator.setColumns(columns);
                validator.validate(context, parent, child);
            }
        }
    }
    
    public void validateNotNullField(OlapBuilderValidationContext context, CdProperty property, @Nullable Object value) {
        if (value == null) {
            context.addError(property, OlapBuilderErrorCode.FIELD_IS_NULL, property.getName());
        }
    }
    
    /**
     * A null pattern is allowed. Otherwise any RuntimeException from compiling, such as
     * PatternSyntaxException, is reported with the pattern and the exception message.
     */
    public void validateNullableJavaRegExp(OlapBuilderValidationContext context, CdProperty property, @Nullable String pattern) {
        if (pattern == null) {
            return;
        }
        try {
            Pattern.compile(pattern);
        } catch (RuntimeException ex) {
            context.addError(property, OlapBuilderErrorCode.INVALID_JAVA_REGEXP, pattern, ex.getMessage());
        }
    }

    /**
     * Returns false after reporting FIELD_IS_NULL for null, or FIELD_IS_EMPTY for whitespace-only
     * text such as "  ", so callers can skip checks that need a value.
     */
    public boolean validateNotBlankField(OlapBuilderValidationContext context, CdProperty property, @Nullable String value) {
        if (value == null) {
            context.addError(property, OlapBuilderErrorCode.FIELD_IS_NULL, property.getName());
            return false;
        }
        if (StringUtils.isBlank(value)) {
            context.addError(property, OlapBuilderErrorCode.FIELD_IS_EMPTY, property.getName());
            return false;
        }
        return true;
    }

    /**
     * Columns this validator checks against, set through validateChildren; when null,
     * containsColumn accepts every column.
     */
    protected List<IOlapBuilderDataColumnDef> columns;
    
    public void setColumns(List<IOlapBuilderDataColumnDef> columns) {
        this.columns = columns;
    }
    
    protected final boolean containsColumn(IOlapBuilderDataColumnDef column) {
        return columns == null || columns.contains(column);
    }
        
    /**
     * A null or EMPTY column means none was chosen and gives the mandatory-column error; otherwise
     * the column must be found in the current list by equals.
     */
    protected void validateColumn(OlapBuilderValidationContext context, IOlapBuilderDataColumnDef column) {
        if (column == null || OlapBuilderDataColumn.EMPTY.equals(column)) {
            context.addError(OlapBuilderErrorCode.LEVEL_COLUMN_NAME_MANDATORY);
        } else if (!containsColumn(column)) {
            context.addError(OlapBuilderErrorCode.LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE, column.getName());
        }
    }
    
    /**
     * Only BY_COLUMN ordering needs a column; other order types pass without a check.
     */
    protected void validateLevelOrder(OlapBuilderValidationContext context, OlapMemberOrderByType orderMembersByType, IOlapBuilderDataColumnDef orderMembersColumn) {
        if (orderMembersByType == OlapMemberOrderByType.BY_COLUMN) {
            if (orderMembersColumn == null) {
                context.addError(OlapBuilderErrorCode.LEVEL_MISSING_ORDER_COLUMN);
            } else {
                validateColumn(context, orderMembersColumn);
            }
        }
    }

    /**
     * Null or empty lists are skipped. Each attribute is validated with this validator's columns
     * before the names are checked for duplicates.
     */
    protected void validateAttributes(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<IOlapBuilderAttributeDef> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        validateChildren(context, parent, properties, columns);
        validateUniqueNames(context, properties, OlapBuilderErrorCode.ATTRIBUTE_NAME_DUPLICATED);
    }
    
    /**
     * Same steps as validateAttributes, with the property-specific duplicate error code.
     */
    protected void validateProperties(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<IOlapBuilderPropertyDef> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        validateChildren(context, parent, properties, columns);
        validateUniqueNames(context, properties, OlapBuilderErrorCode.PROPERTY_NAME_DUPLICATED);
    }
    
    /**
     * Both flags must hold on the same dimension; a null schema, or one with no such dimension,
     * gives false.
     */
    public static boolean hasDefaultTimeDimension(@Nullable IOlapBuilderSchemaDef schemaDef) {
        if (schemaDef != null) {
            for (IOlapBuilderDimensionDef dimension : schemaDef.getDimensions()) {
                if (dimension.isDefaultTimeDimension() && dimension.isTimeDimension()) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
