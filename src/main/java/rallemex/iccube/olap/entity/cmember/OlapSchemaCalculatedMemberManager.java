/*
 * Holds schema-wide calculated members, which must be non-measures; measures are rejected here.
 * Add and delete first reject measures as programming errors, then raise SCHEMA_READ_ONLY on a
 * read-only schema, then delegate to the inherited do* methods.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaCalculatedMemberManager extends OlapCalculatedMemberManager {
  public OlapSchemaCalculatedMemberManager() {
  }

  @Override
  protected boolean isSelectScope() {
    return false;
  }

  public OlapMember addIfNotContained(@Nullable OlapErrorLocation errorLocation,
                                      IOlapSchemaPermission schemaPermissions, OlapNameContext nameContext, OlapMember member) {
    // The measure check comes first, so a measure is rejected even when the schema is read-only.
    if (member.isMeasure()) {
      throw new CdProgrammingException("internal error: cannot add a calculated *measure*");
    }

    if (schemaPermissions.isReadOnly()) {
      // Unlike the cube manager, the name comes from getName() with no name context.
      String schema = schemaPermissions.getSchema().getName();
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
    }

    return this.doAddIfNotContained(errorLocation, nameContext, member);
  }

  public void deleteAll(@Nullable OlapErrorLocation errorLocation,
                        IOlapSchemaPermission schemaPermissions) {
    // A read-only schema raises no exception here. The predicate ignores its argument and is false
    // in that case.
    doDeleteAll(o -> !schemaPermissions.isReadOnly());
  }

  public void delete(@Nullable OlapErrorLocation errorLocation,
                     IOlapSchemaPermission schemaPermissions, @Nullable OlapMember member) {
    if (member != null) {
      if (member.isMeasure()) {
        throw new CdProgrammingException("internal error: cannot delete a calculated *measure*");
      }
    }

    // A null member still passes through this check, so delete(null) throws on a read-only schema
    // and returns without doing anything on a writable one.
    if (schemaPermissions.isReadOnly()) {
      String schema = schemaPermissions.getSchema().getName();
      throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
    }

    if (member == null)
      return;

    doDelete(member);
  }
}
