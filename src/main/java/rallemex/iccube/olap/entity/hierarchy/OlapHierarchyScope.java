/*
 * Scopes a hierarchy can be built with; flat hierarchies always use SCHEMA.
 */
package rallemex.iccube.olap.entity.hierarchy;

public enum OlapHierarchyScope {
  SCHEMA,
  SESSION,
  REQUEST
}
