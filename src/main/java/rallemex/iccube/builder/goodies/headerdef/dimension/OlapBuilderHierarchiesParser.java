/*
 * Groups parsed header columns into the multi-level hierarchies of one dimension. Each column is
 * first turned into an OlapBuilderHierarchyInfo naming its hierarchy, level and role. Hierarchies
 * and their levels then follow the order in which their first column appears, and each level
 * collects its key, name and property columns. The default hierarchy, the all-level definition and
 * the dimension flags are each chosen from these infos by the first matching entry, and an
 * optional dimension description supplied through the public constructor only adds member ordering
 * to the levels.
 */
package rallemex.iccube.builder.goodies.headerdef.dimension;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.OlapBuilderHierarchyInfo;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.OlapBuilderHierarchyInfoParser;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.OlapBuilderLevelInfo;
import rallemex.iccube.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderHierarchiesParser
        implements IOlapBuilderDefinitionParser<List<IOlapBuilderDataColumnDef>,
        CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo>> {


    /**
     * Null for the shared INSTANCE; when set, its member ordering is copied onto each built level.
     */
    @Nullable OlapBuilderXmlDefinitionDimensionInfo dimInfo;
    public static final OlapBuilderHierarchiesParser INSTANCE = new OlapBuilderHierarchiesParser();


    private OlapBuilderHierarchiesParser() {
        this.dimInfo = null;
    }

    public OlapBuilderHierarchiesParser( OlapBuilderXmlDefinitionDimensionInfo dimInfo) {
        this.dimInfo = dimInfo;
    }


    @Override
    public CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo> parse(List<IOlapBuilderDataColumnDef> dataColumns) {
        // check duplicated multilevel columns
        IOlapBuilderDataColumnDef firstDuplicatedColumn = CdCollections.findFirstDuplicate(dataColumns);
        // A duplicated column stops parsing before any hierarchy is built, and the error reports
        // that column's name.
        if (firstDuplicatedColumn != null) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED,
                    firstDuplicatedColumn.getName());
        }

        List<IOlapBuilderHierarchyDef> hierarchies = new ArrayList<>();
        List<OlapBuilderHierarchyInfo> headerInfos = new ArrayList<>();
        for (IOlapBuilderDataColumnDef dataColumn : dataColumns) {
            headerInfos.add(OlapBuilderHierarchyInfoParser.INSTANCE.parse(dataColumn));
        }

        // Collects distinct hierarchy names in order of first appearance, so columns of
        // hierarchies B, A, B give the order B then A.
        final List<String> hierarchyNames = new LinkedList<>();
        CdCollections.apply(headerInfos, new CdAction<OlapBuilderHierarchyInfo>() {
            @Override
            public void apply(OlapBuilderHierarchyInfo olapBuilderHierarchyInfo) {
                String hierarchyName = olapBuilderHierarchyInfo.getName();
                if (!hierarchyNames.contains(hierarchyName)) {
                    hierarchyNames.add(hierarchyName);
                }
            }
        });

        for (String hierarchyName : hierarchyNames) {
            final Map<String, OlapBuilderHierarchyInfo> levelTypes = new LinkedHashMap<>();
            CdCollections.apply(headerInfos, new CdAction<OlapBuilderHierarchyInfo>() {
                @Override
                public void apply(OlapBuilderHierarchyInfo headerInfo) {
                    if (hierarchyName.equals(headerInfo.getName())) {
                        // Keyed by level name in order of first appearance, but a later column of
                        // the same level replaces the stored info, so the level type used when
                        // building comes from that level's last column.
                        levelTypes.put(headerInfo.getLevelName(), headerInfo);
                    }
                }
            });
            boolean isDefaultHierarchy = isDefault(hierarchyName, headerInfos, hierarchyNames);
            List<IOlapBuilderHierarchyLevelDef> levels = buildLevels(levelTypes, hierarchyName, headerInfos);

            OlapBuilderAllLevelParsedDefinition allLevelDef = findAllLevelDefInfo(hierarchyName, headerInfos);
            hierarchies.add(new OlapBuilderMultiLevelHierarchy(hierarchyName, isDefaultHierarchy, allLevelDef, levels));
        }

        // Needs at least one column, because findDimensionInfo falls back to the first header
        // info.
        return new CdPair<>(hierarchies, findDimensionInfo(headerInfos));
    }

    /**
     * Builds one level per map entry, in the map's order, from every header info that shares both
     * the hierarchy name and the level name.
     */
    private List<IOlapBuilderHierarchyLevelDef> buildLevels(Map<String, OlapBuilderHierarchyInfo> levelsNames, String hierarchyName,
                                                            List<OlapBuilderHierarchyInfo> headerInfos) {
        List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();

        for (Map.Entry<String, OlapBuilderHierarchyInfo> levelTypeEntry : levelsNames.entrySet()) {
            List<IOlapBuilderDataColumnDef> keysCol = new ArrayList<>();
            IOlapBuilderDataColumnDef nameCol = null;
            boolean isKeyUniqueInLevel = false;
            boolean isNameUniqueInLevel = false;
            List<IOlapBuilderPropertyDef> properties = new ArrayList<>();

            for (int i = 0; i < headerInfos.size(); i++) {
                OlapBuilderHierarchyInfo hierarchyHeaderInfo = headerInfos.get(i);
                if (!(hierarchyName.equals(hierarchyHeaderInfo.getName()) && levelTypeEntry.getKey().equals(hierarchyHeaderInfo.getLevelName()))) {
                    continue;
                }

                // Key columns accumulate in column order, a later name column replaces an earlier
                // one, and any other role becomes a property.
                OlapBuilderLevelInfo propertyDef = hierarchyHeaderInfo.getProperty();
                if (propertyDef.isKey()) {
                    keysCol.add(propertyDef.asColumn());
                } else if (propertyDef.isName()) {
                    nameCol = propertyDef.asColumn();
                } else {
                    properties.add(propertyDef.asBuilderProperty());
                }
                // Uniqueness comes only from columns marked level-unique: a unique key column
                // makes keys unique, and a unique name column makes names unique.
                if (hierarchyHeaderInfo.isLevelUnique()) {
                    isKeyUniqueInLevel |= propertyDef.isKey();
                    isNameUniqueInLevel |= propertyDef.isName();
                }
            }
            // A unique name with no key column also makes the key unique, so a level with only a
            // unique name column gets both flags true.
            if (isNameUniqueInLevel && keysCol.isEmpty()) {
                isKeyUniqueInLevel = true;
            }

            OlapBuilderHierarchyInfo value = levelTypeEntry.getValue();
            String levelName = levelTypeEntry.getKey();
            OlapBuilderHierarchyLevel olapLevel = new OlapBuilderHierarchyLevel(levelName,
                    null,
                    value.getLevelType(), isKeyUniqueInLevel, isNameUniqueInLevel, keysCol, nameCol, properties);
            // Only a parser built with a dimension description sets ordering; the shared INSTANCE
            // leaves each level as OlapBuilderHierarchyLevel built it.
            if (dimInfo != null && dimInfo.getOrderMembers() != null) {
                olapLevel.setOrderMembersByType(dimInfo.getOrderMembers());
            }
            levels.add(olapLevel);
        }

        return levels;
    }

    /**
     * Will check if the hierarchy is default. When none is explicitly defined as default and there are mutiple
     * hierarchies, the first one is automatically used as default.
     */
    private boolean isDefault(final String hierarchyName,
                              List<OlapBuilderHierarchyInfo> headerInfos, List<String> hierarchyNames) {
        // 1st check : explicitly defined
        boolean isExplicitlyDefinedAsDefault = CdCollections.hasElement(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
            @Override
            public boolean accept(OlapBuilderHierarchyInfo headerInfo) {
                return headerInfo.getName().equals(hierarchyName) && headerInfo.isDefault();
            }
        });

        // A hierarchy is default if any of its columns is marked default, or if it is the only
        // hierarchy.
        if (isExplicitlyDefinedAsDefault || hierarchyNames.size() == 1) {
            return true;
        }
        boolean hasExplicitlyDefinedDefaultHierarchy = CdCollections.hasElement(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
            @Override
            public boolean accept(OlapBuilderHierarchyInfo headerInfo) {
                return headerInfo.isDefault();
            }
        });
        // if none is explicitly defined, then we automatically set the first declared hierarchy as default
        boolean isFirstHierarchy = hierarchyName.equals(hierarchyNames.get(0));
        // Otherwise the first hierarchy wins only when no column anywhere is marked default. With
        // A and B unmarked, A is default; if B is marked, only B is; if both are marked, both are.
        return !hasExplicitlyDefinedDefaultHierarchy && isFirstHierarchy;
    }

    private OlapBuilderAllLevelParsedDefinition findAllLevelDefInfo(final String hierarchyName, List<OlapBuilderHierarchyInfo> headerInfos) {
        // can be only one all level definition by Hierarchy
        OlapBuilderHierarchyInfo headerInfo = CdCollections.findFirst(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
            @Override
            public boolean accept(OlapBuilderHierarchyInfo headerInfo) {
                // Only the first column of this hierarchy with a defined all-level setting counts;
                // later ones are ignored, and with none the hierarchy gets UNDEFINED.
                return headerInfo.getName().equals(hierarchyName)
                        && !OlapBuilderAllLevelParsedDefinition.UNDEFINED.equals(headerInfo.getAllLevelDef());
            }
        });
        return headerInfo != null ? headerInfo.getAllLevelDef() : OlapBuilderAllLevelParsedDefinition.UNDEFINED;
    }

    private OlapBuilderHierarchyInfo findDimensionInfo(List<OlapBuilderHierarchyInfo> headerInfos) {
        // can be only one : time, isDefaultTime, isStatistical
        OlapBuilderHierarchyInfo hierarchyInfo =
                CdCollections.findFirst(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
                    @Override
                    public boolean accept(OlapBuilderHierarchyInfo info) {
                        // The first column flagged default time, time or statistical supplies the
                        // dimension flags, along with that column's other flags. Without any such
                        // column, the first column's info is used.
                        return info.isDefaultTime() || info.isTime() || info.isStatistical();
                    }
                });
        return hierarchyInfo != null ? hierarchyInfo : headerInfos.get(0);
    }

}
