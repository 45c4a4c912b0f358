/*
 * Collects the tuple-based fact filter lines of one role on one schema and turns them into the
 * permissions definition used by the cluster. authorizeTuples checks each statement's entity and
 * appends a line. createClusterSchemaSecurityPermsDef reads whatever lines exist when it runs, so
 * lines added later are not in the definition it returns. The copyFor methods build instances that
 * reuse the same line list rather than rebuilding it.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.filter.fact.OlapRoleFactFilter;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissionsTimings;
import rallemex.iccube.cluster.shared.perms.S_FactAllMeasureGroupsPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.List;

public class OlapRoleFlatSchemaFactFilter extends OlapRoleFactFilter {

  private final OlapSchema schema;
  private final String roleName;
  private final String name;
  private final OlapRoleSchemasPermissionsTimings timings;
  /**
   * Passed by reference to every copy made through the copyFor methods, so a line added to one
   * instance is seen by all of them.
   */
  private final List<OlapRoleFlatSchemaFactFilterLine> filterLines;

  /**
   * Starts with no lines, which createClusterSchemaSecurityPermsDef treats as full control until
   * authorizeTuples adds one.
   */
  public OlapRoleFlatSchemaFactFilter(String roleName, OlapSchema schema, String name, OlapRoleSchemasPermissionsTimings timings) {
    this.roleName = roleName;
    this.schema = schema;
    this.name = name;
    this.timings = timings;
    filterLines = new ArrayList<>();
  }

  /**
   * Takes the line list as given rather than copying it; note that schema comes first here, unlike
   * in the public constructor.
   */
  private OlapRoleFlatSchemaFactFilter(OlapSchema schema, String roleName, String name, OlapRoleSchemasPermissionsTimings timings, List<OlapRoleFlatSchemaFactFilterLine> filterLines) {
    this.schema = schema;
    this.roleName = roleName;
    this.name = name;
    this.timings = timings;
    this.filterLines = filterLines;
  }

  /**
   * Returns a new instance sharing this one's line list, so lines added to either afterwards
   * appear in both.
   */
  public OlapRoleFlatSchemaFactFilter copyForIncrementalLoad(OlapSchemaIncrLoadInfo incrLoadInfo) {
    return new OlapRoleFlatSchemaFactFilter(schema, roleName, name, timings, filterLines);
  }

  public OlapRoleFlatSchemaFactFilter copyForLoadPartitions(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    return new OlapRoleFlatSchemaFactFilter(schema, roleName, name, timings, filterLines);
  }

  public OlapRoleFlatSchemaFactFilter copyForUnloadPartitions(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    return new OlapRoleFlatSchemaFactFilter(schema, roleName, name, timings, filterLines);
  }

  public void authorizeTuples(
      OlapRoleDefinitionErrorManager errorManager,
      MdxAuthorizationTuplesStatement statement,
      OlapEntity entity,
      boolean measureGroupNamesMinus,
      List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames
  ) {
    // Only members, tuples and tuple sets are accepted; anything else is reported to the error
    // manager and no line is added, so the lines already collected stay as they were.
    if (!(entity instanceof OlapMember) && !(entity instanceof OlapTuple) && !(entity instanceof OlapTupleSet)) {
      errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+tuples (C) expects a member/tuple/tuple-set expression (actual:" + entity.getFriendlyTypeName() + ")");
      return;
    }
    // The measure-group names and their minus flag travel with the line, which later decides for
    // each measure group whether it applies.
    filterLines.add(new OlapRoleFlatSchemaFactFilterLine(statement, (OlapNonScalarAbstractEntity) entity, measureGroupNamesMinus, measureGroupNames));
  }

  public void onBuildDone() {
  }

  @Override
  public S_FactPermsDef createClusterSchemaSecurityPermsDef() {
    // No line at all means facts are not restricted for this role; otherwise every line is handed,
    // with the timings, to a definition covering all measure groups.
    if (filterLines.isEmpty()) {
      return new S_FactFullControlPermsDef();
    }
    return new S_FactAllMeasureGroupsPermsDef(timings, filterLines);
  }
}
