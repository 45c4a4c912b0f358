/*
 * Declares builder-side access to a level's members: lookupMemberAndCheck finds a member from a
 * parent and key, with flags for creating it, checking or ignoring duplicates, and inserting it;
 * addIndex takes a parent, name, optional key, properties, member and index, and returns an int.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import org.jetbrains.annotations.Nullable;

public interface IOlapMemoryLevel4DimBuilder {
    // ---- For builder
    OlapMember lookupMemberAndCheck(@Nullable OlapMember parent, Comparable key, String name, boolean create, boolean checkDuplicate, boolean ignoreDuplicates, boolean insertMember);

    int addIndex(OlapMember parent, String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertyValues, int index, @Nullable OlapMember member);
}
