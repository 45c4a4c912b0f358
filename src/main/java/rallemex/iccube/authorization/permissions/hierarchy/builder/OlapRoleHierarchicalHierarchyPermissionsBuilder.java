/*
 * Builds the permission objects for the hierarchies of one dimension in an OLAP role definition.
 * createAuthorizedHierarchies resolves the authorized hierarchy names and finds each in the
 * dimension. For each, it picks the hierarchy's own all-permissions, an ALL permission with an
 * optional default member, or a regular permission over a member list taken from MDX.
 * Default-member and member-list MDX both go through
 * OlapRolePermissionsBuilderHelper.executeMdxExpressionWithNoEval. Failures are recorded in the
 * context's error manager instead of being thrown, and building goes on with an empty or null
 * result.
 */
package rallemex.iccube.authorization.permissions.hierarchy.builder;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyEntityListDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.builder.OlapRoleAbstractPermissionsBuilder;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleHierarchyFilter;
import rallemex.iccube.authorization.permissions.hierarchy.OlapRoleHierarchicalHierarchyRegularPermissions;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.permissions.common.OlapRolePermissionsBuilderHelper;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyAllDefaultPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyRegularPermissions;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * LOGGER used in the evaluation methods is not declared here and comes from the inherited type
 * hierarchy.
 */
public class OlapRoleHierarchicalHierarchyPermissionsBuilder extends OlapRoleAbstractPermissionsBuilder {

  /**
   * Returns one permission object per authorized name that matches a hierarchy of the dimension.
   * An unknown name is reported as HIERARCHY_UNKNOWN and skipped, so the list can be shorter than
   * the name set, or empty.
   */
  public List<OlapRoleHierarchyPermissions> createAuthorizedHierarchies(
      OlapRoleDefinitionApplyValidationContext validationContext,
      OlapRoleDimensionDefinition validDefinition,
      OlapSchema schema,
      OlapDimension dimension) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    OlapNameContext nameContext = validationContext.getNameContext();

    // The push comes before the try and the pop is in finally, so errors raised below are tied to
    // this dimension definition. The error manager's context stack stays balanced even when an
    // exception such as CdShouldNotBeHereProgrammingException escapes.
    errorManager.pushContext(validDefinition);
    try {
      OlapEngineSchemaDefFactoryHelper helper = validationContext.getSchemaDefFactoryHelper();
      OlapRoleHierarchyEntityListDefinition authorizedHierarchyNamesDefinition = validDefinition.getValidatedAuthorizedHierarchyNames();
      // The definition resolves its names against every hierarchy name the schema helper lists for
      // this schema and dimension.
      OlapCaseInsensitiveNames authorizedHierarchyNames = authorizedHierarchyNamesDefinition.resolveAuthorizedNames(helper.getAllHierarchyNames(schema.getName(), dimension.getName(nameContext)));

      List<OlapRoleHierarchyPermissions> allHierarchies = new ArrayList<>();
      for (String authorizedHierarchyName : authorizedHierarchyNames) {
        // resolveHierarchy matches with String.equals on the name in the current name context.
        OlapHierarchy hierarchy = resolveHierarchy(nameContext, dimension, authorizedHierarchyName);
        if (hierarchy == null) {
          errorManager.addError(OlapRoleDefinitionErrorCode.HIERARCHY_UNKNOWN, dimension.getUniqueName(nameContext), authorizedHierarchyName);
          continue;
        }

        // A null definition means no explicit rules for this hierarchy, so the else branch uses
        // the hierarchy's own all-permissions and evaluates no MDX.
        OlapRoleHierarchyDefinition hierarchyDefinition = validDefinition.getHierarchyPermission(authorizedHierarchyName);
        if (hierarchyDefinition != null) {
          OlapRoleEntityListTypeDefinition type = hierarchyDefinition.getAuthorizedMemberNamesType();

          // The default member is resolved before branching so both the ALL and the restricted
          // permissions carry it. It is null when none is defined or when evaluation failed, and
          // that failure is already recorded.
          OlapMember defaultMember = resolveDefaultMember(validationContext, hierarchyDefinition, schema, hierarchy);
          // For ALL no member MDX is evaluated and the default member is not checked against any
          // filter.
          if (type == OlapRoleEntityListTypeDefinition.ALL) {
            allHierarchies.add(new OlapRoleHierarchyAllDefaultPermissions(hierarchy, defaultMember));
          } else {
            // resolveMemberSelection accepts only SELECTION and ALL_MINUS_SELECTION and throws for
            // any other type. This branch therefore relies on ALL being the only other type that
            // reaches it.
            OlapIterator<? extends OlapMember> authorizedMembers = resolveMemberSelection(validationContext, hierarchyDefinition, schema, hierarchy);
            boolean applyToCells = hierarchyDefinition.isApplyToCells();
            OlapRoleHierarchyRegularPermissions permissions = new OlapRoleHierarchicalHierarchyRegularPermissions(schema.getCalcMemberManager(), hierarchy, type, authorizedMembers, defaultMember, applyToCells);
            // The check needs the filter that the permissions object exposes, so it runs after
            // construction. A failed check adds an error, but the permissions are still added to
            // the list.
            validateDefaultMemberIsAuthorized(validationContext, permissions);

            allHierarchies.add(permissions);
          }
        } else {
          allHierarchies.add(hierarchy.getAllPermissions());
        }
      }
      return allHierarchies;
    } finally {
      errorManager.popContext();
    }
  }

  /**
   * The suppression covers the raw cast of the tuple iterator to a member iterator at the end of
   * the tuple-set branch.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private OlapIterator<? extends OlapMember> resolveMemberSelection(
      OlapRoleDefinitionApplyValidationContext validationContext,
      OlapRoleHierarchyDefinition hierarchyDefinition,
      OlapSchema schema,
      OlapHierarchy hierarchy) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    OlapNameContext nameContext = validationContext.getNameContext();

    OlapRoleEntityListTypeDefinition type = hierarchyDefinition.getAuthorizedMemberNamesType();
    if (type != OlapRoleEntityListTypeDefinition.SELECTION && type != OlapRoleEntityListTypeDefinition.ALL_MINUS_SELECTION) {
      throw new CdShouldNotBeHereProgrammingException();
    }

    String mdx = hierarchyDefinition.getAuthorizedMemberNames();
    // Null or blank MDX yields an empty member iterator and records no error.
    if (CdStringUtils.isNullOrBlank(mdx)) {
      return OlapIteratorFactory.empty();
    }

    // When evaluation fails, an error is already recorded and the result is
    // OlapNullEntity.INSTANCE, which is then checked against the branches below.
    OlapEntity result = executeAuthorizedMembersMdxExpression(validationContext, schema, hierarchy, mdx);
    if (result instanceof OlapMember) {
      OlapMember member = (OlapMember) result;
      // A member from another hierarchy rejects the whole selection: one error is recorded and the
      // result is empty.
      if (!member.getHierarchy().equals(hierarchy)) {
        errorManager.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_MEMBERS_UNEXPECTED_HIERARCHY, hierarchy.getUniqueName(nameContext), member.getHierarchy().getUniqueName(nameContext));
        return OlapIteratorFactory.empty();
      }
      return OlapIteratorFactory.singleton(member);
    } else if (result instanceof OlapTupleSet) {
      // Every tuple is checked before anything is returned. For example, a crossjoin giving
      // two-member tuples fails on the first tuple with a type mismatch. A one-member tuple from
      // another hierarchy fails with an unexpected-hierarchy error. Either way the whole set is
      // replaced by an empty iterator.
      OlapIterator<? extends OlapTuple> tuples = ((OlapTupleSet) result).getIterator(false);
      tuples.reset();
      OlapTuple tuple;

      while (((tuple = tuples.next()) != null)) {
        if (tuple.getMemberCount() != 1) {
          errorManager.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_MEMBERS_TYPE_MISMATCH, hierarchy.getUniqueName(nameContext), tuple.getFriendlyTypeName());
          return OlapIteratorFactory.empty();
        }
        OlapMember member = tuple.getMember(0);
        if (!member.getHierarchy().equals(hierarchy)) {
          errorManager.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_MEMBERS_UNEXPECTED_HIERARCHY, hierarchy.getUniqueName(nameContext), member.getHierarchy().getUniqueName(nameContext));
          return OlapIteratorFactory.empty();
        }
      }
      // The same iterator just walked is returned, and the loop left it past its last tuple, as
      // reset before the loop shows. Its tuples are passed on as members on the strength of the
      // one-member, same-hierarchy check above.
      return (OlapIterator<? extends OlapMember>) tuples;
    }
    // Any other result type, such as a scalar, is reported with the friendly type name of what was
    // returned.
    errorManager.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_MEMBERS_TYPE_MISMATCH, hierarchy.getUniqueName(nameContext), result.getFriendlyTypeName());
    return OlapIteratorFactory.empty();
  }

  @Nullable
  private OlapMember resolveDefaultMember(OlapRoleDefinitionApplyValidationContext validationContext,
                                          OlapRoleHierarchyDefinition hierarchyDefinition,
                                          OlapSchema schema,
                                          OlapHierarchy hierarchy) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    OlapNameContext nameContext = validationContext.getNameContext();

    // Only null skips evaluation. Unlike the member-list MDX, an empty or blank string is still
    // evaluated.
    String mdx = hierarchyDefinition.getDefaultMember();
    if (mdx == null) {
      return null;
    }

    OlapEntity result = executeDefaultMemberMdxExpression(validationContext, schema, hierarchy, mdx);
    if (result instanceof OlapMember) {
      OlapMember member = (OlapMember) result;
      // A default member from another hierarchy is reported and dropped, so the permission is
      // built with a null default member.
      if (!member.getHierarchy().equals(hierarchy)) {
        errorManager.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_HIERARCHY, hierarchy.getUniqueName(nameContext), member.getHierarchy().getUniqueName(nameContext));
        return null;
      }
      return member;
    }

    // A set or any other non-member result is reported as a type mismatch and yields no default
    // member.
    errorManager.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_TYPE_MISMATCH, hierarchy.getUniqueName(nameContext), result.getFriendlyTypeName());
    return null;
  }

  /**
   * The hierarchy is not passed to evaluation and serves only in error messages, and the third
   * helper argument is null. Both catch branches log the exception and record
   * MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR with the exception's error as cause and argument. They
   * then return OlapNullEntity.INSTANCE, so the caller never receives null from this method.
   */
  private OlapEntity executeDefaultMemberMdxExpression(OlapRoleDefinitionApplyValidationContext validationContext,
                                                       OlapSchema schema,
                                                       OlapHierarchy hierarchy,
                                                       String mdx) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    OlapNameContext nameContext = validationContext.getNameContext();

    try {
      return OlapRolePermissionsBuilderHelper.executeMdxExpressionWithNoEval(validationContext, schema, null, mdx);
    } catch (CdMdxException ex) {
      LOGGER.error("Role hierarchy permissions setup : reporting an MDX (default member) evaluation error", ex);
      errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR, hierarchy.getUniqueName(nameContext), ex.getError()));
      return OlapNullEntity.INSTANCE;
    } catch (CdRuntimeException ex) {
      LOGGER.error("Role hierarchy permissions setup : reporting an MDX (default member) evaluation error", ex);
      errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR, hierarchy.getUniqueName(nameContext), ex.getError()));
      return OlapNullEntity.INSTANCE;
    }
  }

  /**
   * Identical to the default-member evaluation except for the log text and the
   * MDX_EVAL_HIERARCHY_MEMBERS_ERROR code. The caller therefore sees either the evaluated entity
   * or OlapNullEntity.INSTANCE after an error has been recorded.
   */
  private OlapEntity executeAuthorizedMembersMdxExpression(OlapRoleDefinitionApplyValidationContext validationContext,
                                                           OlapSchema schema,
                                                           OlapHierarchy hierarchy,
                                                           String mdx) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    OlapNameContext nameContext = validationContext.getNameContext();

    try {
      return OlapRolePermissionsBuilderHelper.executeMdxExpressionWithNoEval(validationContext, schema, null, mdx);
    } catch (CdMdxException ex) {
      LOGGER.error("Role hierarchy permissions setup : reporting an MDX (members) evaluation error", ex);
      errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_MEMBERS_ERROR, hierarchy.getUniqueName(nameContext), ex.getError()));
      return OlapNullEntity.INSTANCE;
    } catch (CdRuntimeException ex) {
      LOGGER.error("Role hierarchy permissions setup : reporting an MDX (members) evaluation error", ex);
      errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_MEMBERS_ERROR, hierarchy.getUniqueName(nameContext), ex.getError()));
      return OlapNullEntity.INSTANCE;
    }
  }

  /**
   * Nothing is checked when there is no default member or the permissions expose no filter. This
   * error goes through validationContext.addError rather than the error manager used elsewhere in
   * this class.
   */
  private void validateDefaultMemberIsAuthorized(OlapRoleDefinitionApplyValidationContext validationContext,
                                                 OlapRoleHierarchyRegularPermissions permissions) {
    OlapMember defaultMember = permissions.getDefaultMember();
    if (defaultMember == null) {
      return;
    }

    OlapHierarchy hierarchy = permissions.getHierarchy();
    OlapRoleHierarchyFilter filter = permissions.getHierarchyFilter();

    if ((filter != null) && !filter.isAcceptingMember(defaultMember)) {
      OlapNameContext nameContext = validationContext.getNameContext();
      validationContext.addError(OlapRoleDefinitionErrorCode.MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_NOT_AUTHORIZED, hierarchy.getUniqueName(nameContext), defaultMember.getUniqueName(nameContext));
    }
  }

  @Nullable
  private OlapHierarchy resolveHierarchy(OlapNameContext nameContext, OlapDimension dimension, String hierarchyName) {
    // A linear scan over the dimension's hierarchies in which the first name match wins. Null is
    // returned when nothing matches, and the caller reports that as an unknown hierarchy.
    for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
      if (hierarchy.getName(nameContext).equals(hierarchyName)) {
        return hierarchy;
      }
    }
    return null;
  }
}
