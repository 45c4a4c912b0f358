/*
 * Describes a simple on-the-fly role: the template to follow, the schemas to grant, an optional
 * single dimension, hierarchy and member list to restrict to, and dashboard and doc strings. The
 * constructor is reached through the static create methods. It validates the inputs, derives a
 * canonical full role name from them, and asks the shared name factory for a short generated name,
 * so descriptions with the same key share one role name. The builder returned by createBuilder
 * later reads the getters to produce the role definition. Instances cannot be compared or hashed.
 */
package rallemex.iccube.pub.role;

import rallemex.common.utils.CdStringUtils;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import static rallemex.iccube.pub.role.OlapOnTheFlyRoleNameFactory.escapeKeyPart;

public class OlapSimpleOnTheFlyRoleDescription implements IOlapOnTheFlyRoleDescription<OlapSimpleOnTheFlyRoleDescription>
{
  private static final long serialVersionUID = 1871473473174333345L;

  /**
   * Shared singleton, so every description in the process draws its names from one counter and one
   * cache.
   */
  private static OlapOnTheFlyRoleNameFactory roleNameFactory = OlapOnTheFlyRoleNameFactory.INSTANCE;

  private final String templateRoleName;
  private final String roleName;
  private final String roleNameForMdxExecutionProfile;
  private final String roleNameForDocs;
  /**
   * Holds the caller's array itself, after the constructor has trimmed it in place.
   */
  private final String[] schemaNames;
  @Nullable
  private final String dimensionName;
  @Nullable
  private final String hierarchyName;
  /**
   * Null whenever dimensionName is null; otherwise it holds at least one element.
   */
  @Nullable
  private final String[] members;

  @Nullable
  private final String dashboards;
  @Nullable
  private final String docs;

  /**
   * Each rule fails with OlapOnTheFlyRoleDescriptionException naming the user. There must be a
   * template role and at least one schema, and no schema may be null or blank. Then either a
   * dimension comes with a hierarchy and at least one member, or none of the three is given.
   * Without a dimension, an empty members array is accepted and stored as null.
   */
  protected OlapSimpleOnTheFlyRoleDescription(@Nullable String tenant,
                                              String userName,
                                              String templateRoleName,
                                              String roleNameForMdxExecutionProfile,
                                              String roleNameForDocs,
                                              String[] schemaNames,
                                              @Nullable String dimensionName,
                                              @Nullable String hierarchyName,
                                              @Nullable String[] members,
                                              @Nullable String dashboards,
                                              @Nullable String docs) throws OlapOnTheFlyRoleDescriptionException
  {
    if (templateRoleName == null)
    {
      throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing role template");
    }

    if (schemaNames == null || schemaNames.length == 0)
    {
      throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing schema");
    }

    for (String schemaName : schemaNames)
    {
      if (CdStringUtils.isNullOrBlank(schemaName))
      {
        throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing/empty schema");
      }
    }

    if (dimensionName != null)
    {
      if (hierarchyName == null)
      {
        throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing hierarchy");
      }

      if (members == null || members.length == 0)
      {
        throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing member(s)");
      }

      this.templateRoleName = templateRoleName;
      // Passing this before the remaining fields are set works, because the factory calls only
      // getNameSpace on it, which returns a constant.
      this.roleName = roleNameFactory.getOrCreateUniqueRoleName(tenant, this, createFullRoleName(templateRoleName, schemaNames, dimensionName, hierarchyName, members, dashboards, docs));
      this.schemaNames = schemaNames;
      this.dimensionName = dimensionName;
      this.hierarchyName = hierarchyName;
      this.members = members;
    }
    else
    {
      if (hierarchyName != null)
      {
        throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected hierarchy with no dimension");
      }

      if (members != null && members.length > 0)
      {
        throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected member(s) with no dimension");
      }

      this.templateRoleName = templateRoleName;
      // Nulls are passed for the restriction parts, so a schema-only key holds only the template,
      // the schemas, dashboards and docs.
      this.roleName = roleNameFactory.getOrCreateUniqueRoleName(tenant, this, createFullRoleName(templateRoleName, schemaNames, null, null, null, dashboards, docs));
      this.schemaNames = schemaNames;
      this.dimensionName = null;
      this.hierarchyName = null;
      this.members = null;
    }

    // trim
    for (int ii = 0; ii < this.schemaNames.length; ii++)
    {
      this.schemaNames[ii] = this.schemaNames[ii].trim();
    }

    // These two names are stored without checks and take no part in the generated role name.
    this.roleNameForMdxExecutionProfile = roleNameForMdxExecutionProfile;
    this.roleNameForDocs = roleNameForDocs;

    // Dashboards and docs also feed the full role name, so two descriptions that differ only here
    // get different role names.
    this.dashboards = dashboards;
    this.docs = docs;
  }

  /**
   * Schema-only role: no dimension, hierarchy or member restriction.
   */
  public static OlapSimpleOnTheFlyRoleDescription createForSchema(@Nullable String tenant,
                                                                  String userName,
                                                                  String templateRoleName,
                                                                  String roleNameForMdxExecutionProfile,
                                                                  String roleNameForDocs,
                                                                  String[] schemaNames,
                                                                  @Nullable String dashboards,
                                                                  @Nullable String docs) throws OlapOnTheFlyRoleDescriptionException
  {
    return new OlapSimpleOnTheFlyRoleDescription(tenant,
                                                 userName,
                                                 templateRoleName,
                                                 roleNameForMdxExecutionProfile,
                                                 roleNameForDocs,
                                                 schemaNames,
                                                 null,
                                                 null,
                                                 null,
                                                 dashboards,
                                                 docs);
  }

  /**
   * Wraps the single schema in a one-element array; otherwise it behaves like the array overload
   * below.
   */
  public static OlapSimpleOnTheFlyRoleDescription createForMembers(@Nullable String tenant,
                                                                   String userName,
                                                                   String templateRoleName,
                                                                   String roleNameForMdxExecutionProfile,
                                                                   String roleNameForDocs,
                                                                   String schemaName,
                                                                   String dimensionName,
                                                                   String hierarchyName,
                                                                   String[] members,
                                                                   @Nullable
                                                                   String dashboards,
                                                                   @Nullable
                                                                   String docs) throws OlapOnTheFlyRoleDescriptionException
  {
    return new OlapSimpleOnTheFlyRoleDescription(tenant,
                                                 userName,
                                                 templateRoleName,
                                                 roleNameForMdxExecutionProfile,
                                                 roleNameForDocs,
                                                 new String[]{schemaName},
                                                 dimensionName,
                                                 hierarchyName,
                                                 members,
                                                 dashboards,
                                                 docs);
  }

  public static OlapSimpleOnTheFlyRoleDescription createForMembers(@Nullable String tenant,
                                                                   String userName,
                                                                   String templateRoleName,
                                                                   String roleNameForMdxExecutionProfile,
                                                                   String roleNameForDocs,
                                                                   String[] schemaNames,
                                                                   String dimensionName,
                                                                   String hierarchyName,
                                                                   String[] members,
                                                                   @Nullable
                                                                   String dashboards,
                                                                   @Nullable
                                                                   String docs) throws OlapOnTheFlyRoleDescriptionException
  {
    return new OlapSimpleOnTheFlyRoleDescription(tenant,
                                                 userName,
                                                 templateRoleName,
                                                 roleNameForMdxExecutionProfile,
                                                 roleNameForDocs,
                                                 schemaNames,
                                                 dimensionName,
                                                 hierarchyName,
                                                 members,
                                                 dashboards,
                                                 docs);
  }

  /**
   * Builds the cache key from escaped parts joined by dashes. The template comes first, then each
   * schema in the order given, then the lower-cased dimension and hierarchy, the members sorted,
   * and dashboards and docs when present. Template Viewer, schema Sales, dimension Geo, hierarchy
   * City and members Rome and Paris give Viewer-Sales-geo-city-Paris-Rome. Sorting makes member
   * order irrelevant, and lower-casing makes dimension and hierarchy case-insensitive in the key;
   * the template, schemas and members keep their case.
   */
  private static String createFullRoleName(String templateRoleName,
                                           String[] schemaNames,
                                           @Nullable String dimensionName,
                                           @Nullable String hierarchyName,
                                           @Nullable String[] members,
                                           @Nullable String dashboards,
                                           @Nullable String docs)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(escapeKeyPart(templateRoleName));

    String[] sortedSchemaNames = new String[schemaNames.length];
    System.arraycopy(schemaNames, 0, sortedSchemaNames, 0, schemaNames.length);

    for (String sortedSchemaName : sortedSchemaNames)
    {
      sb.append("-").append(escapeKeyPart(sortedSchemaName));
    }

    if (dimensionName != null)
    {
      sb.append("-").append(escapeKeyPart(dimensionName.toLowerCase()));
    }

    if (hierarchyName != null)
    {
      sb.append("-").append(escapeKeyPart(hierarchyName.toLowerCase()));
    }

    if (members != null)
    {
      String[] sortedMembers = new String[members.length];
      System.arraycopy(members, 0, sortedMembers, 0, members.length);

      // Sorts a copy, so the caller's members array and the stored field keep their original
      // order.
      Arrays.sort(sortedMembers);
      for (String sortedMember : sortedMembers)
      {
        sb.append("-").append(escapeKeyPart(sortedMember));
      }
    }

    if (dashboards != null)
    {
      sb.append("-").append(escapeKeyPart(dashboards));
    }

    if (docs != null)
    {
      sb.append("-").append(escapeKeyPart(docs));
    }

    String fullRoleName = sb.toString();
    return fullRoleName;
  }

  @Override
  public String getNameSpace()
  {
    // Constant placed in every generated name, giving for example $OFT$-3, or t1-$OFT$-3 with
    // tenant t1.
    return "$OFT$";
  }

  @Override
  public String getTemplateRoleName()
  {
    return templateRoleName;
  }

  @Override
  public String getRoleName()
  {
    return roleName;
  }

  @Override
  public String getRoleNameForMdxExecutionProfile()
  {
    return roleNameForMdxExecutionProfile;
  }

  @Override
  public String getRoleNameForDocs()
  {
    return roleNameForDocs;
  }

  /**
   * Returns the stored array itself, so any change made through it also changes this description.
   */
  public String[] getSchemaNames()
  {
    return schemaNames;
  }

  @Nullable
  public String getDimensionName()
  {
    return dimensionName;
  }

  @Nullable
  public String getHierarchyName()
  {
    return hierarchyName;
  }

  @Nullable
  public String[] getMembers()
  {
    return members;
  }

  @Nullable
  public String getDashboards()
  {
    return dashboards;
  }

  @Nullable
  public String getDocs()
  {
    return docs;
  }

  /**
   * Returns a new stateless builder on each call.
   */
  @Override
  public OlapSimpleOnTheFlyRoleDefinitionBuilder createBuilder()
  {
    return new OlapSimpleOnTheFlyRoleDefinitionBuilder();
  }

  /**
   * Always throws, so calling equals or putting an instance in a hash-based collection fails at
   * once.
   */
  @Override
  public boolean equals(Object o)
  {
    throw new RuntimeException("internal error : inconsistent OlapOnTheFlyRoleDescription.equals usage");
  }

  /**
   * Throws just as equals does, so hashing an instance also fails.
   */
  @Override
  public int hashCode()
  {
    throw new RuntimeException("internal error : inconsistent OlapOnTheFlyRoleDescription.equals usage");
  }
}
