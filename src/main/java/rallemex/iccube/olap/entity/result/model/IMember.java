/*
 * Naming accessors for a member: name, level, hierarchy, dimension, unique name.
 */
package rallemex.iccube.olap.entity.result.model;

public interface IMember {
	String getNameX();

	String getLevelNameX();

	String getHierarchyNameX();

	String getDimensionNameX();

	String getUniqueNameX();
}
