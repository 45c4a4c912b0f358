/*
 * Keeps localized captions and descriptions in two separate OlapSchemaLocalizationGuts stores
 * filled through addLocalization, where a key ending in .description goes to the description store
 * with that suffix removed and every other key goes to captions. Lifecycle calls and key
 * resolution are forwarded to both stores, captions first. Lookups for dimensions, hierarchies,
 * levels, members, measures and calculated or stats members pass the entity to the matching store,
 * while cubes, measure groups, sets and display folders are looked up by a built MDX-style string
 * key.
 */
package rallemex.iccube.olap.schema.localization;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapDefaultStatsMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapSchemaCalculatedMember;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapDefaultSchemaLocalization extends OlapSchemaLocalization {
    /**
     * Name context used for cube unique names; measure names use
     * OlapDefaultNamesContext.DEFAULT_VALUES instead.
     */
    private final static OlapNameContext NC = OlapNameContext.DEFAULT_VALUES;

    private final OlapSchemaLocalizationGuts captions;
    private final OlapSchemaLocalizationGuts descriptions;

    public OlapDefaultSchemaLocalization(@Nullable Locale defaultLocale) {
        captions = new OlapSchemaLocalizationGuts(defaultLocale);
        descriptions = new OlapSchemaLocalizationGuts(defaultLocale);
    }

    @Override
    public void onProcessingStarted() {
        captions.onProcessingStarted();
        descriptions.onProcessingStarted();
    }

    @Override
    public void addLocalization(String locale, String keyAsString, String valueAsString) {
        // Entries whose locale is NAME, in any case, are dropped before routing.
        if ("NAME".equalsIgnoreCase(locale)) {
            return;
        }
        // For example key [Sales].description with value V is stored as a description of [Sales],
        // while the key [Sales] alone is a caption.
        if (keyAsString.endsWith(".description")) {
            descriptions.addLocalization(locale, fixDescriptionKey(keyAsString), valueAsString);
        } else {
            captions.addLocalization(locale, keyAsString, valueAsString);
        }
    }

    @Override
    public void onProcessingDone() {
        captions.onProcessingDone();
        descriptions.onProcessingDone();
    }

    @Override
    public void resolveLocalisationKeys(Logger tasksLogger, OlapSchema olapSchema) {
        captions.resolveLocalisationKeys(tasksLogger, olapSchema);
        descriptions.resolveLocalisationKeys(tasksLogger, olapSchema);
    }

    /**
     * Locale names, tags and raw values come only from the caption store, so a locale that appears
     * only in description entries is not listed here.
     */
    @Override
    public Set<String> getLocaleNames() {
        return captions.getLocaleNames();
    }

    @Override
    public Set<String> getTags(String locale) {
        return captions.getTags(locale);
    }

    @Override
    @Nullable
    public String getValue(String locale, String itemName) {
        return captions.getValue(locale, itemName);
    }

    /**
     * Each entity getter below forwards to the private entity lookup on either the caption or the
     * description store, so captions and descriptions of one entity never mix.
     */
    @Override
    @Nullable
    public String getDimensionCaption(Locale locale, OlapDimension dimension) {
        return getCaption(locale, dimension);
    }

    @Override
    @Nullable
    public String getDimensionDescription(Locale locale, OlapDimension dimension) {
        return getDescription(locale, dimension);
    }

    @Override
    @Nullable
    public String getHierarchyCaption(Locale locale, OlapHierarchy hierarchy) {
        return getCaption(locale, hierarchy);
    }

    @Override
    @Nullable
    public String getHierarchyDescription(Locale locale, OlapHierarchy hierarchy) {
        return getDescription(locale, hierarchy);
    }

    @Override
    @Nullable
    public String getLevelCaption(Locale locale, OlapLevel level) {
        return getCaption(locale, level);
    }

    @Override
    @Nullable
    public String getLevelDescription(Locale locale, OlapLevel level) {
        return getDescription(locale, level);
    }

    @Override
    @Nullable
    public String getAllMemberCaption(Locale locale, OlapMember member) {
        return getCaption(locale, member);
    }

    @Override
    @Nullable
    public String getAllMemberDescription(Locale locale, OlapMember member) {
        return getDescription(locale, member);
    }

    @Override
    @Nullable
    public String getMemberCaption(Locale locale, OlapMember member) {
        return getCaption(locale, member);
    }

    @Override
    @Nullable
    public String getMemberDescription(Locale locale, OlapMember member) {
        return getDescription(locale, member);
    }

    @Override
    @Nullable
    public String getAllLevelCaption(Locale locale, OlapLevel level) {
        return getCaption(locale, level);
    }

    @Override
    @Nullable
    public String getAllLevelDescription(Locale locale, OlapLevel level) {
        return getDescription(locale, level);
    }

    /**
     * Cube captions are keyed by the cube's unique name rather than looked up by entity.
     */
    @Override
    @Nullable
    public String getCubeCaption(Locale locale, OlapCube cube) {
        String un = cube.getUniqueName(NC);
        return getCaption(locale, un);
    }

    @Override
    @Nullable
    public String getMeasureCaption(Locale locale, OlapMeasureMember measure) {
        return getCaption(locale, measure);
    }

    @Override
    @Nullable
    public String getMeasureDescription(Locale locale, OlapMeasureMember measure) {
        return getDescription(locale, measure);
    }

    /**
     * Tries three caption keys, each with .[DISPLAY_FOLDER] appended: cube unique name plus
     * measure unique name, then the measure unique name alone, then the escaped measure name in
     * brackets; the first non-null wins. Non-measure members get null without any lookup.
     */
    @Override
    @Nullable
    public String getMeasureDisplayFolder(Locale locale, OlapMember measure) {
        if (!measure.isMeasure()) {
            return null;
        }
        // A runtime failure while building keys or reading captions is logged as a warning and
        // turned into null, so no folder is reported instead of the call failing.
        try {
            OlapCube cube = measure.getCube();
            String cubeUN = cube.getUniqueName(NC);
            String un = cubeUN + "." + measure.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES);

            String caption = getMeasureDisplayFolder(locale, un);
            if (caption != null)
                return caption;

            String memberUn = measure.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES);
            String memberCaption = getMeasureDisplayFolder(locale, memberUn);
            if (memberCaption != null)
                return memberCaption;

            return getMeasureDisplayFolder(locale, "[" + CdMdxUtils.escape(measure.getNameX()) + "]");
        } catch (RuntimeException ex) {
            OlapLoggers.GENERAL.warn("DISPLAY_FOLDER retrieval error", ex);
            return null;
        }
    }

    /**
     * Display folders live in the caption store, not the description store, under the key plus
     * .[DISPLAY_FOLDER].
     */
    private String getMeasureDisplayFolder(Locale locale, String key) {
        String caption = getCaption(locale, key + ".[DISPLAY_FOLDER]");
        return caption;
    }

    /**
     * Looks up the cube-qualified key C.[G] first and falls back to the bare [G], where C is the
     * cube unique name and G the escaped group name.
     */
    @Override
    @Nullable
    public String getMeasureGroupCaption(Locale locale, OlapCube cube, String measureGroupName) {
        String cubeUN = cube.getUniqueName(NC);
        String un = cubeUN + ".[" + CdMdxUtils.escape(measureGroupName) + "]";

        String caption = getCaption(locale, un);
        if (caption != null)
            return caption;

        String un1 = "[" + CdMdxUtils.escape(measureGroupName) + "]";
        return getCaption(locale, un1);
    }

    @Override
    @Nullable
    public String getSchemaCalculatedMemberCaption(Locale locale, OlapSchemaCalculatedMember member) {
        return getCaption(locale, member);
    }

    @Override
    @Nullable
    public String getSchemaCalculatedMemberDescription(Locale locale, OlapSchemaCalculatedMember member) {
        return getDescription(locale, member);
    }

    @Override
    @Nullable
    public String getSchemaStatsMemberCaption(Locale locale, OlapDefaultStatsMember member) {
        return getCaption(locale, member);
    }

    @Override
    @Nullable
    public String getSchemaStatsMemberDescription(Locale locale, OlapDefaultStatsMember member) {
        return getDescription(locale, member);
    }

    /**
     * Sets are keyed by their escaped name in brackets, the same form used for the description
     * lookup below.
     */
    @Override
    @Nullable
    public String getSchemaSetCaption(Locale locale, OlapSetDeclaration set) {
        String un = "[" + CdMdxUtils.escape(set.getSetName()) + "]";
        return getCaption(locale, un);
    }

    @Override
    @Nullable
    public String getSchemaSetDescription(Locale locale, OlapSetDeclaration set) {
        String un = "[" + CdMdxUtils.escape(set.getSetName()) + "]";
        return getDescription(locale, un);
    }

    @Override
    @Nullable
    public String getCaption(Locale locale, String key) {
        return captions.getCaption(locale, key);
    }

    /**
     * Entity-based lookups leave key building to the store, unlike the string-keyed lookups above.
     */
    @Nullable
    private String getCaption(Locale locale, OlapEntity entity) {
        return captions.getCaption(locale, entity);
    }


    /**
     * Description counterpart of getCaption(Locale, String), reading the description store with
     * the key as given.
     */
    @Nullable
    public String getDescription(Locale locale, String key) {
        return descriptions.getCaption(locale, key);
    }

    @Nullable
    private String getDescription(Locale locale, OlapEntity entity) {
        return descriptions.getCaption(locale, entity);
    }

    /**
     * Precondition: the key ends with .description, as checked in addLocalization; for
     * [Time].[Year].description it returns [Time].[Year].
     */
    private static String fixDescriptionKey(String keyAsString) {
        return keyAsString.substring(0, keyAsString.length() - ".description".length());
    }
}
