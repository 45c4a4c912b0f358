/*
 * Registers user-defined member properties per level and resolves property names, checking
 * intrinsic properties before the level's own ones. Registration rejects a name that matches an
 * intrinsic property, a name already on the same level, and a type that differs from a same-named
 * property elsewhere in the hierarchy. Lookups of user-defined properties go through a per-level
 * map guarded by a lock on that map. Caption properties, named with the member-caption prefix plus
 * a locale name, are resolved per level and locale, retried with a fallback locale when none
 * match, and cached in concurrent maps.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.utils.CdLocaleUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapMemberPropertyManager {

    public static final String MEMBER_COLOR = "@Ic3Color";
    public static final String MEMBER_LATITUDE = "@Ic3Lat";
    public static final String MEMBER_LONGITUDE = "@Ic3Long";
    public static final String MEMBER_ISO2 = "@Ic3iso2";
    /**
     * IC3_PROPERTY_NAMES_EX holds the same four names as a HashSet for membership tests, and those
     * tests are case-sensitive on plain strings.
     */
    public static final String[] IC3_PROPERTY_NAMES = {MEMBER_COLOR, MEMBER_LATITUDE, MEMBER_LONGITUDE, MEMBER_ISO2};
    public static final Set<String> IC3_PROPERTY_NAMES_EX = Arrays.stream(IC3_PROPERTY_NAMES).collect(Collectors.toCollection(HashSet::new));

    public static final String MEMBER_RANKING = "IcMemberRanking";
    public static final String PROPERTY_UNARY_OPERATOR = "@UO";
    /**
     * A property named this prefix followed by a locale name supplies member captions for that
     * locale, as looked up by doCreateAndCacheMemberCaptionProperties.
     */
    public static final String PROPERTY_MEMBER_CAPTION = "@MC_";

    @Nullable
    private final Locale fallbackLocale;
    /**
     * Maps each level to its properties keyed by name. The fastutil map is not thread-safe, so
     * every read and write synchronizes on this map.
     */
    private final Object2ObjectMap<OlapLevel, Map<String, OlapUserDefinedMemberProperty>> userDefinedProperties = new Object2ObjectOpenHashMap<>();
    /**
     * Maps each locale to a map from level to caption properties, filled lazily by
     * getMemberCaptionProperty. Nothing in this class clears it, so a cached list reflects the
     * properties registered when that locale and level were first looked up.
     */
    private final Map<Locale, Map<OlapLevel, List<OlapUserDefinedMemberProperty>>> memberCaptionCache = new ConcurrentHashMap<>();

    public OlapMemberPropertyManager(@Nullable final Locale fallbackLocale) {
        this.fallbackLocale = fallbackLocale;
    }

    /**
     * Counts user-defined properties across all levels under the lock; intrinsic properties are
     * not included.
     */
    public int size() {
        synchronized (this.userDefinedProperties) {
            int count = 0;
            for (final Map<String, OlapUserDefinedMemberProperty> values : this.userDefinedProperties.values()) {
                count += values.size();
            }
            return count;
        }
    }

    @Nullable
    public OlapMemberProperty getProperty(final OlapLevel level, final String name) {
        // Intrinsic names take precedence and resolve the same on any level; the level's own map
        // is only consulted when the name is not intrinsic.
        final OlapIntrinsicMemberProperty property = this.getIntrinsicProperty(name);

        if (property != null) {
            return property;
        }

        synchronized (this.userDefinedProperties) {
            final Map<String, OlapUserDefinedMemberProperty> levelProperties = this.userDefinedProperties.get(level);
            if (levelProperties == null) {
                return null;
            }

            final OlapUserDefinedMemberProperty userDefinedProperty = levelProperties.get(name);
            return userDefinedProperty;
        }
    }

    @Nullable
    public OlapUserDefinedMemberProperty getUserDefinedProperty(final OlapLevel level, final String name) {
        synchronized (this.userDefinedProperties) {
            final Map<String, OlapUserDefinedMemberProperty> levelProperties = this.userDefinedProperties.get(level);
            if (levelProperties == null) {
                return null;
            }

            final OlapUserDefinedMemberProperty userDefinedProperty = levelProperties.get(name);
            return userDefinedProperty;
        }
    }

    @Nullable
    public List<OlapUserDefinedMemberProperty> getUserDefinedProperties(final IOlapHierarchyPermission permissions, final OlapHierarchy hierarchy, final String name) {
        synchronized (this.userDefinedProperties) {
            List<OlapUserDefinedMemberProperty> properties = null;

            for (final OlapLevel level : hierarchy.getLevels(permissions)) {
                final Map<String, OlapUserDefinedMemberProperty> levelProperties = this.userDefinedProperties.get(level);
                if (levelProperties != null) {
                    final OlapUserDefinedMemberProperty property = levelProperties.get(name);

                    if (property != null) {
                        if (properties == null) {
                            properties = new ArrayList<>();
                        }

                        properties.add(property);
                    }
                }
            }

            return properties;
        }
    }

    public void registerUserDefinedProperty(final OlapNameContext nameContext, final OlapUserDefinedMemberProperty property) {
        // Intrinsic names are refused before anything is stored, so a user property can never be
        // hidden behind an intrinsic one in getProperty.
        if (this.isIntrinsicProperty(property.getName())) {
            final String qualifiedName = property.getLevel().getUniqueName(nameContext) + '.' + property.getName();
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_NAME_INTRINSIC_ONE, qualifiedName);
        }

        synchronized (this.userDefinedProperties) {
            final OlapLevel level = property.getLevel();

            Map<String, OlapUserDefinedMemberProperty> levelProperties = this.userDefinedProperties.get(level);
            if (levelProperties == null) {
                levelProperties = new CdCaseInsensitiveHashMap<>();
                this.userDefinedProperties.put(level, levelProperties);
            }

            // A non-null previous value from put means the name was already registered on this
            // level, which is reported as a duplicate.
            if (levelProperties.put(property.getName(), property) != null) {
                final String qualifiedName = property.getLevel().getUniqueName(nameContext) + '.' + property.getName();
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_NAME_DUPLICATED, qualifiedName);
            }

            // Compares the new property with same-named ones on every level of its hierarchy,
            // including its own level, where the match is the property itself and the types agree.
            // The nested getUserDefinedProperty call re-enters the lock already held, which Java
            // monitors allow. For example, a DBTYPE_WSTR property on one level fails with
            // PROPERTY_TYPE_MISMATCH if another level already has that name with a different type.
            final List<OlapLevel> hierarchyLevels = level.getHierarchy().getLevels();
            for (final OlapLevel hierarchyLevel : hierarchyLevels) {
                final OlapUserDefinedMemberProperty existing = this.getUserDefinedProperty(hierarchyLevel, property.getName());
                if (existing != null) {
                    if (existing.getXmlaType() != property.getXmlaType()) {
                        final String propertyUniqueName = property.getLevel().getUniqueName(nameContext) + '.' + property.getName();
                        final String existingUniqueName = existing.getLevel().getUniqueName(nameContext) + '.' + existing.getName();
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.PROPERTY_TYPE_MISMATCH, propertyUniqueName, property.getXmlaType(), existingUniqueName, existing.getXmlaType());
                    }
                }
            }
        }
    }

    public boolean isIntrinsicProperty(final String name) {
        return this.getIntrinsicProperty(name) != null;
    }

    @Nullable
    public OlapIntrinsicMemberProperty getIntrinsicProperty(final String name) {
        return OlapIntrinsicMemberProperties.getIntrinsicProperty(name);
    }

    @Nullable
    public OlapUserDefinedMemberProperty getUnaryOperatorProperty(final OlapLevel level) {
        final OlapUserDefinedMemberProperty property = this.getUserDefinedProperty(level, OlapMemberPropertyManager.PROPERTY_UNARY_OPERATOR);
        return property;
    }

    /**
     * Returns the cached list for this locale and level when present, otherwise builds and caches
     * it. The result may be empty but is never null, and callers receive the cached list itself,
     * so they must not modify it.
     */
    public List<OlapUserDefinedMemberProperty> getMemberCaptionProperty(final OlapLevel level, final Locale locale) {
        final Map<OlapLevel, List<OlapUserDefinedMemberProperty>> localeCachedProperties = this.memberCaptionCache.get(locale);

        if (localeCachedProperties != null) {
            final List<OlapUserDefinedMemberProperty> levelCachedProperties = localeCachedProperties.get(level);
            if (levelCachedProperties != null) {
                return levelCachedProperties;
            }
        }

        final List<OlapUserDefinedMemberProperty> properties = this.createAndCacheMemberCaptionProperties(level, locale);
        return properties;
    }

    private List<OlapUserDefinedMemberProperty> createAndCacheMemberCaptionProperties(final OlapLevel level, final Locale locale) {
        Map<OlapLevel, List<OlapUserDefinedMemberProperty>> localeProperties = this.memberCaptionCache.get(locale);
        // Creates the per-locale map on first use of that locale.
        if (localeProperties == null) {
            localeProperties = new ConcurrentHashMap<>();
            this.memberCaptionCache.put(locale, localeProperties);
        }

        final List<OlapUserDefinedMemberProperty> levelProperties = new ArrayList<>();
        // The list is filled before it is cached, so the cache never holds a partly built list
        // from this call.
        this.doCreateAndCacheMemberCaptionProperties(levelProperties, level, locale);

        // The fallback is tried only when the requested locale matched nothing, a fallback is set,
        // and CdLocaleUtils.isNotFallback judges the requested locale to differ from it. Whatever
        // results, empty or from the fallback, is cached under the requested locale.
        if (levelProperties.isEmpty() && this.fallbackLocale != null && CdLocaleUtils.isNotFallback(this.fallbackLocale, locale)) {
            this.doCreateAndCacheMemberCaptionProperties(levelProperties, level, this.fallbackLocale);
        }

        localeProperties.put(level, levelProperties);

        return levelProperties;
    }

    private void doCreateAndCacheMemberCaptionProperties(final List<OlapUserDefinedMemberProperty> levelProperties, final OlapLevel level, final Locale locale) {
        // Each resolved name turns into a lookup of the caption prefix plus that name, and matches
        // are appended in order. If the names were "fr_BE" then "fr", this would look up
        // "@MC_fr_BE" and then "@MC_fr".
        final List<String> localeNames = CdLocaleUtils.resolveNameForLocalizationLookup(locale);
        if (!localeNames.isEmpty()) {
            for (int ii = 0; ii < localeNames.size(); ii++) {
                final String localeName = localeNames.get(ii);

                final OlapUserDefinedMemberProperty property = this.getUserDefinedProperty(level, PROPERTY_MEMBER_CAPTION + localeName);
                if (property != null) {
                    levelProperties.add(property);
                }
            }
        }
    }

}
