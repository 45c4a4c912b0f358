/*
 * Holds the member attributes of one hierarchy of a tidy table result as parallel lists, and
 * answers lookups for each member. A caller turns a tuple position into a member index with
 * getMemberIndex, then reads name, caption, key, unique name and level data by that index;
 * getMdxInfo gathers them into one OlapResTidyTableMdxInfo. Several lists may hold a single entry
 * that then serves every member, and an optional all member overrides the lists at its own index.
 * Unique names are either stored strings or numeric codes expanded on demand from a level or
 * parent unique name plus the key or name.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.entity.member.OlapMemberUniqueNameType;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTableMdxInfo;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.result.tidy.TidyTableDimensionPropertyColumnMeta;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableMembersInfo {

    private final int axis;
    private final boolean hasNonEmpty;
    private final int hierarchyIdx;
    /**
     * Maps a tuple position to a member index; the member index then selects entries in every
     * other list.
     */
    private final List<Integer> memberInfoIndices;
    /**
     * When set, every member getter first checks whether the index is this member's index and
     * answers from it instead of the lists; only the second constructor sets it.
     */
    @Nullable
    private final OlapResMdxTidyMaterializedTableAllMemberInfo allMember;
    private final List<String> names;
    @Nullable
    private final List<String> captions;
    /**
     * Each element is either a String used as is, or an Integer or whole Double code that
     * getUniqueName expands; a list of size 1 serves all members.
     */
    private final List<?> uniqueNames;
    private final List<Integer> childrenCounts;
    private final List<String> levelCaptions;
    private final List<String> levelNames;
    private final List<String> levelUniqueNames;
    private final List<Integer> levelDepths;
    private final List<Integer> levelDepthsR;
    /**
     * When null, keysN decides whether getKey falls back to the member name or returns null.
     */
    @Nullable
    private final List<Object> keys;
    private final boolean keysN;
    /**
     * Only applies to keys built from names: true upper-cases them.
     */
    private final boolean keysUC;
    @Nullable
    private final List<String> parentUniqueNames;
    @Nullable
    private final List<Boolean> alls;
    @Nullable
    private final List<String> formatStrings;
    @Nullable
    private final List<String> colors;
    @Nullable
    private final List<String> ic3iso2;
    @Nullable
    private final List<Number> ic3lat;
    @Nullable
    private final List<Number> ic3long;
    @Nullable
    private final Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas;
    @Nullable
    private final List<String> dpNames;
    @Nullable
    private final Map<String, OlapScalarEntityTidyType> dpTypes;
    @Nullable
    private final Map<String, ArrayList<Object>> dpValues;
    /**
     * Not final because setNaN fills it once after construction; it stays null when no property
     * yields a NaN form.
     */
    @Nullable
    private Map<String, TidyTableColumnNaN> dpValuesN;

    /**
     * Per-member level lists and no all member; keysN and keysUC stay false here, so getKey
     * returns null whenever keys is null.
     */
    public OlapResMdxTidyMaterializedTableMembersInfo(
            int axis,
            boolean hasNonEmpty,
            int hierarchyIdx,
            List<Integer> memberInfoIndices,
            List<String> names,
            @Nullable List<String> captions,
            List<?> uniqueNames,
            List<Integer> childrenCounts,
            List<String> levelCaptions,
            List<String> levelNames,
            List<String> levelUniqueNames,
            List<Integer> levelDepths,
            List<Integer> levelDepthsR,
            @Nullable List<Object> keys,
            @Nullable List<String> parentUniqueNames,
            @Nullable List<Boolean> alls,
            @Nullable List<String> formatStrings,
            @Nullable List<String> colors,
            @Nullable List<String> ic3iso2,
            @Nullable List<Number> ic3lat,
            @Nullable List<Number> ic3long,
            @Nullable Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas,
            @Nullable List<String> dpNames,
            @Nullable Map<String, OlapScalarEntityTidyType> dpTypes,
            @Nullable Map<String, ArrayList<Object>> dpValues) {
        this.axis = axis;
        this.hasNonEmpty = hasNonEmpty;
        this.hierarchyIdx = hierarchyIdx;
        this.memberInfoIndices = memberInfoIndices;
        this.allMember = null;
        this.names = names;
        this.captions = captions;
        this.uniqueNames = uniqueNames;
        this.childrenCounts = childrenCounts;
        this.levelCaptions = levelCaptions;
        this.levelNames = levelNames;
        this.levelUniqueNames = levelUniqueNames;
        this.levelDepths = levelDepths;
        this.levelDepthsR = levelDepthsR;
        this.keys = keys;
        this.keysN = false;
        this.keysUC = false;
        this.parentUniqueNames = parentUniqueNames;
        this.alls = alls;
        this.formatStrings = formatStrings;
        this.colors = colors;
        this.ic3iso2 = ic3iso2;
        this.ic3lat = ic3lat;
        this.ic3long = ic3long;
        this.dpMetas = dpMetas;
        this.dpNames = dpNames;
        this.dpTypes = dpTypes;
        this.dpValues = dpValues;
    }

    /**
     * All members share one level, and an all member may be given.
     */
    public OlapResMdxTidyMaterializedTableMembersInfo(
            int axis,
            boolean hasNonEmpty,
            int hierarchyIdx,
            List<Integer> memberInfoIndices,
            @Nullable OlapResMdxTidyMaterializedTableAllMemberInfo allMember,
            List<String> names,
            @Nullable List<String> captions,
            List<?> uniqueNames,
            List<Integer> childrenCounts,
            OlapResMdxTidyMaterializedTableMembersInfoLevel level,
            @Nullable List<Object> keys,
            boolean keysN,
            boolean keysUC,
            @Nullable List<String> parentUniqueNames,
            @Nullable List<Boolean> alls,
            @Nullable List<String> formatStrings,
            @Nullable List<String> colors,
            @Nullable List<String> ic3iso2,
            @Nullable List<Number> ic3lat,
            @Nullable List<Number> ic3long,
            @Nullable Map<String, TidyTableDimensionPropertyColumnMeta> dpMetas,
            @Nullable List<String> dpNames,
            @Nullable Map<String, OlapScalarEntityTidyType> dpTypes,
            @Nullable Map<String, ArrayList<Object>> dpValues) {
        this.axis = axis;
        this.hasNonEmpty = hasNonEmpty;
        this.hierarchyIdx = hierarchyIdx;
        this.memberInfoIndices = memberInfoIndices;
        this.allMember = allMember;
        this.names = names;
        this.captions = captions;
        this.uniqueNames = uniqueNames;
        this.childrenCounts = childrenCounts;
        // Singleton lists hit the size()==1 branch of the level getters, so every index returns
        // this one level's values.
        this.levelCaptions = Collections.singletonList(level.levelCaption);
        this.levelNames = Collections.singletonList(level.levelName);
        this.levelUniqueNames = Collections.singletonList(level.levelUniqueName);
        this.levelDepths = Collections.singletonList(level.levelDepth);
        this.levelDepthsR = Collections.singletonList(level.levelDepthR);
        this.keys = keys;
        this.keysN = keysN;
        this.keysUC = keysUC;
        this.parentUniqueNames = parentUniqueNames;
        this.alls = alls;
        this.formatStrings = formatStrings;
        this.colors = colors;
        this.ic3iso2 = ic3iso2;
        this.ic3lat = ic3lat;
        this.ic3long = ic3long;
        this.dpMetas = dpMetas;
        this.dpNames = dpNames;
        this.dpTypes = dpTypes;
        this.dpValues = dpValues;
    }

    /**
     * Works only while dpValues exists and dpValuesN is still null, so repeated calls change
     * nothing.
     */
    public void setNaN() {
        if (dpValues != null && dpValuesN == null) {
            dpValuesN = new HashMap<>();
            for (var entry : dpValues.entrySet()) {
                final var prop = entry.getKey();
                final var values = entry.getValue();
                // Properties with a null value list, or for which createNaN returns null, get no
                // entry.
                if (values != null) {
                    final var valuesN = TidyTableColumnNaN.createNaN(values);
                    if (valuesN != null) {
                        dpValuesN.put(prop, valuesN);
                    }
                }
            }
            // An empty result is held as null, the same state as before the call.
            if (dpValuesN.isEmpty()) {
                dpValuesN = null;
            }
        }
    }

    public int getMemberIndex(int tupleIndex) {
        return memberInfoIndices.get(tupleIndex);
    }

    public String getName(int memberIndex) {
        // Checked before the lists because the all member's index is not covered by them.
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.name;
        }
        return names.get(memberIndex);
    }

    @Nullable
    public String getParentUniqueName(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return null;
        }
        // A single-entry list gives one parent for every member, e.g. ["[Geo].[Europe]"] returns
        // that string for any index.
        return parentUniqueNames != null ? parentUniqueNames.get(parentUniqueNames.size() == 1 ? 0 : memberIndex) : null;
    }

    @Nullable
    public Object getKey(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.key;
        }
        // Order of resolution: explicit keys list, then the name when keysN is true (via getName,
        // so the all member is already handled), else null; e.g. name "Paris" with keysUC true
        // gives "PARIS".
        return keys != null ? keys.get(memberIndex) : keysN ? fixKeyCase(getName(memberIndex)) : null;
    }

    private String fixKeyCase(String name) {
        return keysUC ? name.toUpperCase() : name;
    }

    public String getUniqueName(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.uniqueName;
        }
        // Stored strings are returned as they are; numeric entries are codes passed to
        // OlapMemberUniqueNameType.fromTidyTableValue.
        final var un = uniqueNames.get(uniqueNames.size() == 1 ? 0 : memberIndex);
        if (un instanceof String uns) {
            return uns;
        }
        if (un instanceof Integer uni) {
            final var uniqueNameType = OlapMemberUniqueNameType.fromTidyTableValue(uni);
            return generateUniqueName(uniqueNameType, memberIndex);
        }
        if (un instanceof Double und) {
            // A Double is accepted only when it is a whole number, e.g. 2.0 becomes code 2, while
            // 2.5 falls through to the exception below.
            if (und == Math.rint(und)) {
                final var uniqueNameType = OlapMemberUniqueNameType.fromTidyTableValue(und.intValue());
                return generateUniqueName(uniqueNameType, memberIndex);
            }
        }
        throw new RuntimeException("internal error : unexpected member unique type : " + un);
    }

    private String generateUniqueName(OlapMemberUniqueNameType uniqueNameType, int memberIndex) {
        // Four styles are handled; any other type throws.
        return switch (uniqueNameType) {
            case LEVEL_KEY -> generateUniqueNameLevelKey(memberIndex);
            case LEVEL_NAME -> generateUniqueNameLevelName(memberIndex);
            case PARENT_KEY -> generateUniqueNameParentKey(memberIndex);
            case PARENT_NAME -> generateUniqueNameParentName(memberIndex);
            default -> throw new RuntimeException("internal error : unexpected unique type [" + uniqueNameType + "]");
        };
    }

    /**
     * Joins the level unique name and the escaped key text, e.g. level "[Geo].[City]" and key 75
     * give "[Geo].[City].&[" plus the escaped "75" plus "]"; the key may come from the name when
     * keysN is set.
     */
    private String generateUniqueNameLevelKey(int memberIndex) {
        final var levelUniqueName = getLevelUniqueName(memberIndex);
        final var key = getKey(memberIndex);
        return levelUniqueName + ".&[" + CdMdxUtils.escape(key.toString()) + "]";
    }

    private String generateUniqueNameLevelName(int memberIndex) {
        final var levelUniqueName = getLevelUniqueName(memberIndex);
        // Reads names directly rather than getName, so it has no all-member branch.
        final var name = names.get(memberIndex);
        return levelUniqueName + ".[" + CdMdxUtils.escape(name) + "]";
    }

    /**
     * Same pattern as the level-key form, but prefixed by the parent unique name.
     */
    private String generateUniqueNameParentKey(int memberIndex) {
        final var parentUniqueName = getParentUniqueName(memberIndex);
        final var key = getKey(memberIndex);
        return parentUniqueName + ".&[" + CdMdxUtils.escape(key.toString()) + "]";
    }

    private String generateUniqueNameParentName(int memberIndex) {
        final var parentUniqueName = getParentUniqueName(memberIndex);
        final var name = names.get(memberIndex);
        return parentUniqueName + ".[" + CdMdxUtils.escape(name) + "]";
    }

    public String getLevelUniqueName(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.level.levelUniqueName;
        }
        // Shared single entry or one entry per member, as for the other level getters below.
        return levelUniqueNames.get(levelUniqueNames.size() == 1 ? 0 : memberIndex);
    }

    public String getLevelCaption(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.level.levelCaption;
        }
        return levelCaptions.get(levelCaptions.size() == 1 ? 0 : memberIndex);
    }

    public int getLevelDepth(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.level.levelDepth;
        }
        return levelDepths.get(levelDepths.size() == 1 ? 0 : memberIndex);
    }

    public int getLevelDepthR(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.level.levelDepthR;
        }
        return levelDepthsR.get(levelDepthsR.size() == 1 ? 0 : memberIndex);
    }

    public String getCaption(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.caption;
        }
        // Without a captions list the caption is the member name.
        return captions != null ? captions.get(memberIndex) : getName(memberIndex);
    }

    public int getChildrenCount(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.childrenCount;
        }
        return childrenCounts.get(childrenCounts.size() == 1 ? 0 : memberIndex);
    }

    public boolean isAll(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return true;
        }
        // With no alls list, or a null entry, the member counts as not all.
        return alls != null ? alls.get(alls.size() == 1 ? 0 : memberIndex) == Boolean.TRUE : false;
    }

    public String getFormatString(int memberIndex) {
        if (allMember != null && allMember.index == memberIndex) {
            return allMember.formatString;
        }
        return formatStrings != null ? formatStrings.get(formatStrings.size() == 1 ? 0 : memberIndex) : null;
    }

    @Nullable
    public String getIc3Iso2(int memberIndex) {
        // The ic3 and colour lists have no single-entry sharing and are indexed per member.
        return ic3iso2 != null ? ic3iso2.get(memberIndex) : null;
    }

    @Nullable
    public Number getIc3Lat(int memberIndex) {
        return ic3lat != null ? ic3lat.get(memberIndex) : null;
    }

    @Nullable
    public Number getIc3Long(int memberIndex) {
        return ic3long != null ? ic3long.get(memberIndex) : null;
    }

    @Nullable
    public String getColor(int memberIndex) {
        return colors != null ? colors.get(memberIndex) : null;
    }

    @Nullable
    public List<String> getDpNames() {
        return dpNames;
    }

    @Nullable
    public OlapScalarEntityTidyType getDpType(String prop) {
        if (dpTypes == null) {
            return null;
        }
        return dpTypes.get(prop);
    }

    @Nullable
    public List<Object> getDpValues(String prop) {
        if (dpValues == null) {
            return null;
        }
        return dpValues.get(prop);
    }

    /**
     * Reads every value through the getters, so all-member overrides and shared entries apply;
     * hierUN is passed through unchanged.
     */
    public OlapResTidyTableMdxInfo getMdxInfo(String hierUN, int memberIndex) {
        final var name = getName(memberIndex);
        final var caption = getCaption(memberIndex);
        final var un = getUniqueName(memberIndex);
        final var key = getKey(memberIndex);
        final var pun = getParentUniqueName(memberIndex);
        final var isAll = isAll(memberIndex);
        final var cc = getChildrenCount(memberIndex);
        final var levelCaption = getLevelCaption(memberIndex);
        final var levelDepthR = getLevelDepthR(memberIndex);
        final var levelDepth = getLevelDepth(memberIndex);

        return new OlapResTidyTableMdxInfo(
                name,
                caption,
                un,
                key,
                isAll,
                pun,
                cc,
                levelCaption,
                levelDepthR,
                levelDepth,
                hierUN);
    }

}
