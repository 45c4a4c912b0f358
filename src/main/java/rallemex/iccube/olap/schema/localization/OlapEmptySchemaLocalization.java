/*
 * Localization that stores nothing: every add and lifecycle call is ignored, every set returned is
 * an immutable empty set, and every caption, description, value or display folder lookup returns
 * null for any locale and input.
 */
package rallemex.iccube.olap.schema.localization;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapDefaultStatsMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapSchemaCalculatedMember;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapEmptySchemaLocalization extends OlapSchemaLocalization {

    @Override
    public void onProcessingStarted() {

    }

    /**
     * Entries are discarded, so nothing added here is visible to any later lookup, whatever the
     * locale or key.
     */
    @Override
    public void addLocalization(String locale, String keyAsString, String valueAsString) {

    }

    @Override
    public void onProcessingDone() {

    }

    /**
     * With no stored keys there is nothing to resolve against the schema, and the logger is never
     * written to.
     */
    @Override
    public void resolveLocalisationKeys(Logger tasksLogger, OlapSchema olapSchema) {

    }

    /**
     * Collections.emptySet is immutable, so a caller that tries to add to the result gets
     * UnsupportedOperationException.
     */
    @Override
    public Set<String> getLocaleNames() {
        return Collections.emptySet();
    }

    /**
     * The same empty result is returned for every locale, including ones the caller never
     * registered.
     */
    @Override
    public Set<String> getTags(String locale) {
        return Collections.emptySet();
    }

    /**
     * Null for every key, matching the caption lookups below.
     */
    @Nullable
    @Override
    public String getValue(String locale, String value) {
        return null;
    }

    /**
     * From here on each lookup returns null without touching its arguments, so even a null entity
     * or locale does not cause an exception.
     */
    @Nullable
    @Override
    public String getDimensionCaption(Locale locale, OlapDimension dimension) {
        return null;
    }

    @Nullable
    @Override
    public String getDimensionDescription(Locale locale, OlapDimension dimension) {
        return null;
    }

    @Nullable
    @Override
    public String getHierarchyCaption(Locale locale, OlapHierarchy hierarchy) {
        return null;
    }

    @Nullable
    @Override
    public String getHierarchyDescription(Locale locale, OlapHierarchy hierarchy) {
        return null;
    }

    @Nullable
    @Override
    public String getLevelCaption(Locale locale, OlapLevel level) {
        return null;
    }

    @Nullable
    @Override
    public String getLevelDescription(Locale locale, OlapLevel level) {
        return null;
    }

    @Nullable
    @Override
    public String getAllMemberCaption(Locale locale, OlapMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getAllMemberDescription(Locale locale, OlapMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getMemberCaption(Locale locale, OlapMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getMemberDescription(Locale locale, OlapMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getAllLevelCaption(Locale locale, OlapLevel level) {
        return null;
    }

    @Nullable
    @Override
    public String getAllLevelDescription(Locale locale, OlapLevel level) {
        return null;
    }

    @Nullable
    @Override
    public String getCubeCaption(Locale locale, OlapCube cube) {
        return null;
    }

    @Nullable
    @Override
    public String getMeasureCaption(Locale locale, OlapMeasureMember measure) {
        return null;
    }

    @Nullable
    @Override
    public String getMeasureDescription(Locale locale, OlapMeasureMember measure) {
        return null;
    }

    /**
     * Returns null even for measure members, without the three-key fallback search the default
     * localization performs.
     */
    @Nullable
    @Override
    public String getMeasureDisplayFolder(Locale locale, OlapMember measure) {
        return null;
    }

    /**
     * The measure group name is ignored, so cube-qualified and bare names both yield null.
     */
    @Nullable
    @Override
    public String getMeasureGroupCaption(Locale locale, OlapCube cube, String name) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaCalculatedMemberCaption(Locale locale, OlapSchemaCalculatedMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaCalculatedMemberDescription(Locale locale, OlapSchemaCalculatedMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaStatsMemberCaption(Locale locale, OlapDefaultStatsMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaStatsMemberDescription(Locale locale, OlapDefaultStatsMember member) {
        return null;
    }

    /**
     * Sets get no caption or description here, whatever their name.
     */
    @Nullable
    @Override
    public String getSchemaSetCaption(Locale locale, OlapSetDeclaration set) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaSetDescription(Locale locale, OlapSetDeclaration set) {
        return null;
    }

    /**
     * The general string-keyed lookup also yields null, so a caller building its own keys finds
     * nothing.
     */
    @Nullable
    @Override
    public String getCaption(Locale locale, String key) {
        return null;
    }
}
