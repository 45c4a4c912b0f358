/*
 * Builds a hierarchy from one path column, where a row holds a delimited path such as
 * "Europe/France/Paris" and each segment becomes a member one level below the one before it.
 * addToHierarchy reads the path, addMemberAsLine splits it, and addMemberAtLevel walks the
 * segments recursively. Along the way it creates levels and members as needed and returns the
 * member for the last segment. The unmarshaller supplies each segment's name, key and key type.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.collection.CdArrayList;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderPathHierarchyKeyNameStringUnmarshaller;
import rallemex.iccube.builder.model.def.IOlapBuilderPathHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderPathHierarchyBuilder extends OlapBuilderBaseParentChildHierarchyBuilder<IOlapBuilderPathHierarchyDef> {

    public OlapBuilderPathHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, IOlapBuilderPathHierarchyDef hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
    }

    @Override
    public boolean hasColumnDefWithArray() {
        return hasArray(hierarchyDef.getPathColumn());
    }

    @Override
    public OlapMember addToHierarchy(IOlapBuilderTableRow data, CdArrayList<OlapMember> prevMemberCache) {
        String line = (String) data.getJavaNativeDataValue(hierarchyDef.getPathColumn());
        return addMemberAsLine(data, line, hierarchyDef.getMemberSeparator(), hierarchyDef.getKeyNameUnmarshaller());
    }

    /**
     * Starts at segment 0 with no parent; the path text and separator are passed in, not read from
     * the definition.
     */
    public OlapMember addMemberAsLine(IOlapBuilderTableRow data, String line, String memberSeparator, OlapBuilderPathHierarchyKeyNameStringUnmarshaller unmarshaller) {
        String[] members = splitLine(line, memberSeparator);
        return addMemberAtLevel(memberSeparator, data, members, 0, null, unmarshaller);
    }

    /**
     * Quoting makes the separator match literally, so "." or "|" act as plain characters;
     * String.split drops trailing empty segments, so "a/b/" gives two segments.
     */
    private static String[] splitLine(String line, String memberSeparator) {
        String pattern = Pattern.quote(memberSeparator);
        String[] members = line.split(pattern);
        return members;
    }

    /**
     * Handles segment pos and then recurses with pos + 1; segment 0 is parented to the all member,
     * which may be null when the hierarchy has none.
     */
    private OlapMember addMemberAtLevel(String memberSeparator, IOlapBuilderTableRow data, String[] members, int pos, OlapMember parentMember, OlapBuilderPathHierarchyKeyNameStringUnmarshaller unmarshaller) {
        // Full control permissions
        IOlapHierarchyPermission permissions = getFullControlPermissions(olapHierarchy);

        // With an all level, segment 0 maps to level 1: pos 2 gives level 3 with hasAll and level
        // 2 without.
        int levelPosition = pos + getLevelZero();
        OlapLevel olapLevel = olapHierarchy.lookupLevel(permissions, levelPosition);

        if (olapLevel == null) {
            olapLevel = new OlapLevel(olapHierarchy, getLevelNameForDepth(levelPosition), null, levelPosition, hierarchyDef.getOrderMembersByType(), hierarchyDef.getOrderKind(), true, false, false);

            registerLevel(olapHierarchy, olapLevel);
        }

        // Let build the member

        OlapMember memberParent = parentMember == null ? getAllMember() : parentMember;
        String memberName = unmarshaller.getName(memberSeparator, members, pos);
        OlapMember member = parentMember;

        // A blank segment creates no member; member stays the previous parent, so the next segment
        // attaches to that parent one level further down.
        if (!CdStringUtils.isNullOrBlank(memberName)) {
            Comparable memberKey = unmarshaller.getKey(memberSeparator, members, pos);
            // The key defaults to the segment name and the key type to STRING when the
            // unmarshaller supplies none.
            memberKey = memberKey == null ? memberName : memberKey;

            OlapBuilderInputType memberKeyType = unmarshaller.getKeyType(memberSeparator, members, pos);
            memberKeyType = memberKeyType == null ? OlapBuilderInputType.STRING : memberKeyType;

            OlapMemberKey key = OlapMemberKey.create(memberKeyType, memberKey);
            member = context.lookupMember(olapLevel, key);

            // A key already used on this level under a different parent yields a new member, so
            // "North" under two countries gives two members. A matching parent reuses the member
            // after its properties are checked.
            if (member == null || !OlapMember.equal(member.getParent(), memberParent)) {
                OlapMemberPropertiesValues propertiesValues = addPropertiesValues(hierarchyDef, olapLevel, data);
                member = OlapMemberFactory.createRegularMember(context, olapLevel, memberParent, memberName, key, propertiesValues);

                registerMember(olapLevel, member);
            } else {
                assertMemberProperties(data, member);
            }
        }

        // Stops after the last segment and returns its member, or the nearest non-blank ancestor
        // if that segment was blank.
        if (pos + 1 < members.length) {
            return addMemberAtLevel(memberSeparator, data, members, pos + 1, member, unmarshaller);
        }
        return member;
    }

    /**
     * Level offset for segment 0: 1 when the definition has an all level, else 0.
     */
    public int getLevelZero() {
        return hierarchyDef.hasAll() ? 1 : 0;
    }

    public @Nullable OlapMember getAllMember() {
        return olapHierarchy.getAllMember();
    }
}
