/*
 * Base for the validators of one role-definition node, given its parent and itself. Subclasses
 * implement doValidate. They use the helpers here to record null, blank or duplicate-name errors
 * in the shared context. Helpers that hand a child node to its own validator, through
 * child.getValidator(), make validation walk down the definition tree. Errors are recorded rather
 * than thrown, so a run collects every problem found.
 */
package rallemex.iccube.authorization.validation.common;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.property.CdProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;
import rallemex.iccube.validation.OlapValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleAbstractDefinitionValidator<PARENT extends IOlapRoleDefinitionValidationEnabled, CHILD extends IOlapRoleDefinitionValidationEnabled> extends OlapValidator<OlapRoleDefinitionValidationContext, PARENT, CHILD> {
  @Override
  protected abstract void doValidate(OlapRoleDefinitionValidationContext context, PARENT parent, CHILD child);

  /**
   * Compares names through OlapCaseInsensitiveNames, so differing case counts as a duplicate. Null
   * names are skipped. Each repeat after the first is reported, so "Sales", "sales", "SALES" give
   * two ROLE_DUPLICATED_NAME errors.
   */
  protected void validateUniqueOlapNames(OlapRoleDefinitionValidationContext context,
                                         @Nullable IOlapRoleDefinitionValidationEnabled parent,
                                         @Nullable List<? extends IOlapRoleNamedDefinition> children) {
    if (children != null) {
      OlapCaseInsensitiveNames existingChildNames = new OlapCaseInsensitiveNames();
      for (IOlapRoleNamedDefinition child : children) {
        String childName = child.getName();
        if (childName != null) {
          if (existingChildNames.contains(childName)) {
            context.addError(OlapRoleDefinitionErrorCode.ROLE_DUPLICATED_NAME, childName);
          } else {
            existingChildNames.add(childName);
          }
        }
      }
    }
  }

  /**
   * Same as validateUniqueOlapNames, but uses a HashSet, so only exact matches count: "Sales" and
   * "sales" are both accepted.
   */
  protected void validateUniqueNames(OlapRoleDefinitionValidationContext context,
                                     @Nullable IOlapRoleDefinitionValidationEnabled parent,
                                     @Nullable List<? extends IOlapRoleNamedDefinition> children) {
    if (children != null) {
      Set<String> existingChildNames = new HashSet<>();
      for (IOlapRoleNamedDefinition child : children) {
        String childName = child.getName();
        if (childName != null) {
          if (existingChildNames.contains(childName)) {
            context.addError(OlapRoleDefinitionErrorCode.ROLE_DUPLICATED_NAME, childName);
          } else {
            existingChildNames.add(childName);
          }
        }
      }
    }
  }

  /**
   * Adds the error against the property itself, with the property name as argument, so it can be
   * tied to the offending field.
   */
  public void validateNotNullField(OlapRoleDefinitionValidationContext context,
                                   CdProperty property,
                                   @Nullable Object value) {
    if (value == null) {
      context.addError(property, OlapRoleDefinitionErrorCode.FIELD_IS_NULL, property.getName());
    }
  }

  /**
   * Null is reported as FIELD_IS_NULL and is never also checked for blankness. Empty or
   * whitespace-only text gives FIELD_IS_EMPTY.
   */
  public void validateNotBlankField(OlapRoleDefinitionValidationContext context,
                                    CdProperty property,
                                    @Nullable String value) {
    if (value == null) {
      context.addError(property, OlapRoleDefinitionErrorCode.FIELD_IS_NULL, property.getName());
    } else if (StringUtils.isBlank(value)) {
      context.addError(property, OlapRoleDefinitionErrorCode.FIELD_IS_EMPTY, property.getName());
    }
  }

  /**
   * Each child is validated by the validator its own definition returns, with the same context and
   * parent. The raw cast means the child's validator must extend this class. A null list is
   * skipped, but a null element is not guarded.
   */
  protected void validateChildren(OlapRoleDefinitionValidationContext context,
                                  IOlapRoleDefinitionValidationEnabled parent,
                                  @Nullable List<? extends IOlapRoleDefinitionValidationEnabled> children) {
    if (children != null) {
      for (IOlapRoleDefinitionValidationEnabled child : children) {
        OlapRoleAbstractDefinitionValidator validator = (OlapRoleAbstractDefinitionValidator) child.getValidator();
        validator.validate(context, parent, child);
      }
    }
  }

  /**
   * Single-child form of validateChildren. A null child is skipped silently, so callers that
   * require it must check with validateNotNullField first.
   */
  protected void validateChild(OlapRoleDefinitionValidationContext context,
                               IOlapRoleDefinitionValidationEnabled parent,
                               @Nullable IOlapRoleDefinitionValidationEnabled child) {
    if (child != null) {
      OlapRoleAbstractDefinitionValidator validator = (OlapRoleAbstractDefinitionValidator) child.getValidator();
      validator.validate(context, parent, child);
    }
  }

  /**
   * Parses an MDX value expression with the engine properties and function repository held by the
   * validation context. A new schema function repository and member property manager are built on
   * every call, and a snapshot of that repository goes to the parsing context. Scanner and parser
   * failures are thrown to the caller, not recorded as errors.
   */
  @Nullable
  protected MdxExpression parseValueExpression(OlapRoleDefinitionValidationContext validationContext,
                                               String mdx,
                                               String mdxHash) throws CdMdxScannerException, MdxParserException {
    OlapProperties properties = validationContext.getEngineProperties();
    OlapFunctionRepository functionRepository = validationContext.getEngineFunctionRepository();

    OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);

    OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager(true);

    MdxParsingContext context = new MdxParsingContext(properties,
            functionRepository,
            schemaFunctionRepository.createSnapshot(),
            memberPropertyManager,
            true);

    MdxExpression expr = MdxParser.parseValueExpression(context, mdx, mdxHash);
    return expr;
  }
}
