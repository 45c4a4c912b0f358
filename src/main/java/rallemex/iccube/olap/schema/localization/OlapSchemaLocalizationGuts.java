/*
 * Stores and answers the localization texts of a schema, keeping raw text per locale name and key,
 * plus a second view keyed by resolved schema entity. addLocalization fills the raw maps, and
 * resolveLocalisationKeys parses each distinct key as an MDX identifier, finds the matching
 * calculated, user or regular entities, and builds a per-locale entity-to-text map. The key-based
 * and entity-based lookups both try the locale-name candidates from CdLocaleUtils in order, then
 * repeat with the fallback locale. onProcessingStarted clears all three collections, and entity
 * lookups only see keys added before the last resolve.
 */
package rallemex.iccube.olap.schema.localization;

import rallemex.common.utils.CdLocaleUtils;
import rallemex.iccube.mdx.parser.MdxParserIdentifierHelper;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class OlapSchemaLocalizationGuts {
  private static final OlapNameContext NC = OlapNameContext.DEFAULT_VALUES;

  /**
   * When null, lookups never retry with a second locale.
   */
  @Nullable
  private final Locale fallbackLocale;
  /**
   * Union of keys across all locales, so each key is parsed and resolved only once, however many
   * locales translate it.
   */
  private final Set<String> allLocalizationKeys = new HashSet<>();
  /**
   * Locale name to key to text, filled directly by addLocalization.
   */
  private final Map<String, Map<String, String>> allLocalizationValues = new HashMap<>();
  /**
   * Locale name to entity to text, rebuilt by unsafeResolveLocalisationKeys from the other two
   * collections.
   */
  private final Map<String, Map<OlapEntity, String>> allLocalizationEntityValues = new HashMap<>();

  OlapSchemaLocalizationGuts(@Nullable Locale fallbackLocale) {
    this.fallbackLocale = fallbackLocale;
  }

  void onProcessingStarted() {
    allLocalizationKeys.clear();
    allLocalizationValues.clear();
    allLocalizationEntityValues.clear();
  }

  void addLocalization(String locale, String keyAsString, String valueAsString) {
    // A repeated key in the same locale replaces the earlier value, while the key set keeps a
    // single copy.
    Map<String, String> localeValues = allLocalizationValues.computeIfAbsent(locale, k -> new HashMap<>());
    localeValues.put(keyAsString, valueAsString);
    allLocalizationKeys.add(keyAsString);
  }

  void onProcessingDone() {
  }

  void resolveLocalisationKeys(Logger context, OlapSchema schema) {
    // resolve localizations
    try {
      // A RuntimeException is logged as a warning and not rethrown, so schema loading goes on with
      // whatever entity maps were already stored.
      unsafeResolveLocalisationKeys(schema);
    } catch (RuntimeException ex) {
      context.warn("[schema] schema [" + schema.getName() + "] localization post-processing error: ", ex);
    }
  }

  /**
   * Works in two passes: it first resolves every distinct key to entities, dropping keys that
   * match nothing, then copies each locale's text onto every entity of its key. For example,
   * "[Measures].[Amount]" with "en" and "fr" texts is resolved once, and if it matches a measure
   * in two cubes, both entities get the text in both locales.
   */
  private void unsafeResolveLocalisationKeys(OlapSchema schema) {
    Map<String, List<OlapEntity>> allEntities = new HashMap<>();
    for (String localizationKey : allLocalizationKeys) {
      List<OlapEntity> entities = resolveLocalisationKey(schema, localizationKey);
      if (!entities.isEmpty()) {
        allEntities.put(localizationKey, entities);
      }
    }
    for (Map.Entry<String, Map<String, String>> entry : allLocalizationValues.entrySet()) {
      String locale = entry.getKey();
      Map<String, String> localeValues = entry.getValue();
      Map<OlapEntity, String> entityValues = new HashMap<>();
      for (Map.Entry<String, String> localizationEntry : localeValues.entrySet()) {
        String localizationKey = localizationEntry.getKey();
        String caption = localizationEntry.getValue();
        List<OlapEntity> entities = allEntities.get(localizationKey);
        if (entities != null) {
          for (OlapEntity entity : entities) {
            entityValues.put(entity, caption);
          }
        }
      }
      // Replaces the whole entity map for this locale rather than merging with an earlier resolve.
      allLocalizationEntityValues.put(locale, entityValues);
    }
  }

  /**
   * Returns an empty list for an unparsable key or a first part that is ALL or a key. A first part
   * of "Measures" (case-insensitive) searches every cube. A second part of "Measures" treats the
   * first part as a cube name; "[Sales].[Measures].[Amount]" searches only cube "Sales" with the
   * identifier taken from part 1. Anything else goes to the schema-wide lookup.
   */
  private static List<OlapEntity> resolveLocalisationKey(OlapSchema schema, String localizationKey) {
    OlapEntityIdentifier identifier =
      MdxParserIdentifierHelper.parseIdentifier(localizationKey, "localization key [" + localizationKey + "]");
    if (identifier == null) {
      return Collections.emptyList();
    }

    OlapEntityIdentifierPart part0 = identifier.getPart(0);
    if (part0.isAll() || part0.isKey()) {
      // ALL member, and members with keys aren't supported
      return Collections.emptyList();
    }

    String part0asName = part0.asName();
    if (part0asName == null) {
      return Collections.emptyList();
    }

    boolean isMeasures = OlapCaseInsensitiveName.equals("Measures", part0asName);
    if (isMeasures) {
      // hmm, most likely calculated measure
      return resolveMeasureLocalisationKey(schema, localizationKey, null, identifier);
    }

    if (identifier.getPartCount() > 1) {
      OlapEntityIdentifierPart part1 = identifier.getPart(1);
      if (!part1.isAll() && !part1.isKey()) {
        String part1asName = part1.asName();
        if (part1asName != null) {
          boolean isPart1Measures = OlapCaseInsensitiveName.equals("Measures", part1asName);
          if (isPart1Measures) {
            // hmm, most likely calculated measure
            return resolveMeasureLocalisationKey(schema, localizationKey, part0asName, identifier.subIdentifier(1));
          }
        }
      }
    }
    return resolveOtherLocalisationKey(schema, localizationKey, identifier);
  }

  /**
   * A null cubeName means every cube is searched. Matches accumulate across cubes, so one key can
   * yield the same measure name from several cubes.
   */
  private static List<OlapEntity> resolveMeasureLocalisationKey(OlapSchema schema, String localizationKey,
                                                                @Nullable String cubeName, OlapEntityIdentifier identifier) {
    IOlapDimensionsPermission permissions = schema.getFullControlPermissions();
    List<OlapEntity> entities = new ArrayList<>();
    List<OlapRegularCube> cubes = schema.getCubes();
    for (OlapRegularCube cube : cubes) {
      if (cubeName != null && !OlapCaseInsensitiveName.equals(cubeName, cube.getNameX())) {
        // filter out not related cubes
        continue;
      }

      // calculated or user measure of this cube
      OlapCubeCalculatedMemberManager calcMeasures = cube.getCalcMemberManager();
      OlapMember calcMeasure = calcMeasures.lookupCalculatedMember(NC, identifier);
      if (calcMeasure != null) {
        entities.add(calcMeasure);
      }
      OlapUserMeasureMember userMeasure = calcMeasures.lookupUserMeasure(NC, identifier);
      if (userMeasure != null) {
        entities.add(userMeasure);
      }

      // actually maybe regular measure from this cube
      if (isMeasures(resolve(entities, permissions, cube, identifier))) {
        break;
      }
    }
    return entities;
  }

  /**
   * Restricts the lookup to the cube's measures dimension by passing a single-element list as both
   * dimension lists. It adds a non-null result to the caller's list and returns the entity even
   * when it is MDX null, so the caller can inspect its type.
   */
  private static OlapNonScalarEntity resolve(List<OlapEntity> entities, IOlapDimensionsPermission permissions,
                                             OlapRegularCube cube, OlapEntityIdentifier identifier) {
    OlapMeasuresDimension measures = cube.getMeasuresDimension();
    List<OlapDimension> dimensions = new ArrayList<>();
    dimensions.add(measures);
    OlapNonScalarEntity entity = OlapCube.lookupEntityByMdxIdentifier(
      OlapNameContext.DEFAULT_VALUES,
      permissions, null, null, dimensions, dimensions, identifier
    );
    if (!entity.isMdxNull()) {
      entities.add(entity);
    }
    return entity;
  }

  private static boolean isMeasures(OlapNonScalarEntity entity) {
    return entity instanceof OlapDimension || entity instanceof OlapHierarchy || entity instanceof OlapLevel;
  }

  /**
   * A schema calculated member and a regular entity may both match, and in that case both are
   * returned.
   */
  private static List<OlapEntity> resolveOtherLocalisationKey(OlapSchema schema, String localizationKey, OlapEntityIdentifier identifier) {
    // a usual, deterministic and non-ambiguous localization key
    List<OlapEntity> entities = new ArrayList<>();

    // global calculated member
    OlapSchemaCalculatedMemberManager calcMembers = schema.getCalcMemberManager();
    OlapMember calcMember = calcMembers.lookupCalculatedMember(NC, identifier);
    if (calcMember != null) {
      entities.add(calcMember);
    }

    // regular entity
    IOlapDimensionsPermission permissions = schema.getFullControlPermissions();
    List<OlapDimension> dimensions = schema.getDimensions();
    OlapNonScalarEntity entity = OlapCube.lookupEntityByMdxIdentifier(
      OlapNameContext.DEFAULT_VALUES,
      permissions, null, null, dimensions, dimensions, identifier
    );
    if (!entity.isMdxNull()) {
      entities.add(entity);
    }

    return entities;
  }

  Set<String> getLocaleNames() {
    // Returns the map's live key view, which changes with later additions or clears.
    return allLocalizationValues.keySet();
  }

  Set<String> getTags(String locale) {
    Map<String, String> values = allLocalizationValues.get(locale);
    return values.keySet();
  }

  @Nullable
  String getValue(String locale, String name) {
    Map<String, String> values = allLocalizationValues.get(locale);
    return values.get(name);
  }

  @Nullable
  String getCaption(Locale locale, String key) {
    // lookup in caption map [locale, key]
    String caption = doGetCaption(locale, key);
    // A second lookup uses fallbackLocale only when nothing was found, fallbackLocale is set, and
    // isNotFallback(fallbackLocale, locale) holds.
    if (caption == null && fallbackLocale != null && CdLocaleUtils.isNotFallback(fallbackLocale, locale)) {
      caption = doGetCaption(fallbackLocale, key);
    }
    return caption;
  }

  @Nullable
  private String doGetCaption(Locale locale, String key) {
    // Tries the candidate locale names in list order, and the first non-null text wins. An empty
    // candidate list gives null.
    List<String> localeNames = CdLocaleUtils.resolveNameForLocalizationLookup(locale);
    if (localeNames.isEmpty()) {
      return null;
    }
    for (int ii = 0; ii < localeNames.size(); ii++) {
      String localeName = localeNames.get(ii);
      Map<String, String> values = allLocalizationValues.get(localeName);
      if (values != null) {
        String value = values.get(key);
        if (value != null) {
          return value;
        }
      }
    }
    return null;
  }

  @Nullable
  String getCaption(Locale locale, OlapEntity entity) {
    // Reads the entity map, so it returns null for every entity until resolveLocalisationKeys has
    // run.
    String caption = doGetCaption(locale, entity);
    if (caption == null && fallbackLocale != null && CdLocaleUtils.isNotFallback(fallbackLocale, locale)) {
      caption = doGetCaption(fallbackLocale, entity);
    }
    return caption;
  }

  private String doGetCaption(Locale locale, OlapEntity entity) {
    // Uses the same candidate order as the key-based lookup, but reads the resolved entity map
    // instead of the raw values.
    List<String> localeNames = CdLocaleUtils.resolveNameForLocalizationLookup(locale);
    if (localeNames.isEmpty()) {
      return null;
    }
    for (int ii = 0; ii < localeNames.size(); ii++) {
      String localeName = localeNames.get(ii);
      Map<OlapEntity, String> values = allLocalizationEntityValues.get(localeName);
      if (values != null) {
        String value = values.get(entity);
        if (value != null) {
          return value;
        }
      }
    }
    return null;
  }
}
