/*
 * Declares the localization contract for an OLAP schema: translated texts come in as (locale name,
 * key, value) entries through addLocalization, between onProcessingStarted and onProcessingDone.
 * resolveLocalisationKeys then ties the keys to the entities of a given schema. The many getters
 * return a caption, description or display folder for one entity kind and a java.util.Locale, or
 * null when there is no text. getCaptionEx is the only concrete method, and it layers a default
 * text over getCaption.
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

import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class OlapSchemaLocalization {
  public static final String COLUMN_UNIQUE_NAME = "UNIQUE_NANE";
  public static final String COLUMN_NAME = "NAME";

  public abstract void onProcessingStarted();

  /**
   * The locale arrives here as a plain string name, while most getters take a Locale object, so
   * implementations must map a Locale to the names used at load time.
   */
  public abstract void addLocalization(String locale, String keyAsString, String valueAsString);

  public abstract void onProcessingDone();

  /**
   * Needs the schema whose entities the stored keys name; the logger receives any problem found
   * while matching keys to entities.
   */
  public abstract void resolveLocalisationKeys(Logger context, OlapSchema schema);

  public abstract Set<String> getLocaleNames();

  public abstract Set<String> getTags(String locale);

  /**
   * Looks up a raw value by locale name and key string, bypassing the Locale-based lookups.
   */
  @Nullable
  public abstract String getValue(String locale, String name);

  @Nullable
  public abstract String getDimensionCaption(Locale locale, OlapDimension dimension);

  @Nullable
  public abstract String getDimensionDescription(Locale locale, OlapDimension dimension);

  @Nullable
  public abstract String getHierarchyCaption(Locale locale, OlapHierarchy hierarchy);

  @Nullable
  public abstract String getHierarchyDescription(Locale locale, OlapHierarchy hierarchy);

  @Nullable
  public abstract String getLevelCaption(Locale locale, OlapLevel level);

  @Nullable
  public abstract String getLevelDescription(Locale locale, OlapLevel level);

  /**
   * Takes the parent member rather than the ALL member itself.
   */
  @Nullable
  public abstract String getAllMemberCaption(Locale locale, OlapMember parent);

  @Nullable
  public abstract String getAllMemberDescription(Locale locale, OlapMember parent);

  @Nullable
  public abstract String getMemberCaption(Locale locale, OlapMember member);

  @Nullable
  public abstract String getMemberDescription(Locale locale, OlapMember member);

  @Nullable
  public abstract String getAllLevelCaption(Locale locale, OlapLevel level);

  @Nullable
  public abstract String getAllLevelDescription(Locale locale, OlapLevel level);

  @Nullable
  public abstract String getCubeCaption(Locale locale, OlapCube cube);

  @Nullable
  public abstract String getMeasureCaption(Locale locale, OlapMeasureMember member);

  @Nullable
  public abstract String getMeasureDescription(Locale locale, OlapMeasureMember member);

  /**
   * Accepts any OlapMember, unlike the measure caption and description getters, which require an
   * OlapMeasureMember.
   */
  @Nullable
  public abstract String getMeasureDisplayFolder(Locale locale, OlapMember member);

  /**
   * A measure group is named by a string within its cube, not by an entity object.
   */
  @Nullable
  public abstract String getMeasureGroupCaption(Locale locale, OlapCube cube, String measureGroupName);

  @Nullable
  public abstract String getSchemaCalculatedMemberCaption(Locale locale, OlapSchemaCalculatedMember member);

  @Nullable
  public abstract String getSchemaCalculatedMemberDescription(Locale locale, OlapSchemaCalculatedMember member);

  @Nullable
  public abstract String getSchemaStatsMemberCaption(Locale locale, OlapDefaultStatsMember member);

  @Nullable
  public abstract String getSchemaStatsMemberDescription(Locale locale, OlapDefaultStatsMember member);

  @Nullable
  public abstract String getSchemaSetCaption(Locale locale, OlapSetDeclaration set);

  @Nullable
  public abstract String getSchemaSetDescription(Locale locale, OlapSetDeclaration set);

  /**
   * Looks up by key string instead of by schema entity.
   */
  @Nullable
  public abstract String getCaption(Locale locale, String name);

  /**
   * Returns defaultText when getCaption yields null; for example, with no text for name "X",
   * getCaptionEx(locale, "X", "Sales") returns "Sales".
   */
  public String getCaptionEx(Locale locale, String name, String defaultText) {
    String caption = getCaption(locale, name);
    return caption != null ? caption : defaultText;
  }
}
