/*
 * Holds the fixed set of built-in member properties as constants, and a class-wide registry that
 * maps names to them. Each constant is an anonymous subclass whose eval computes the value for one
 * member from an evaluation context. The static block fills two maps at class load. Every
 * registered property goes into the lookup map, and only those reporting isParseable() also go
 * into the parseable map that backs isParseable and getAllNames. A lookup of a KEYn name not yet
 * present creates and registers a property on demand, so the lookup map can grow after load; the
 * public entry points are synchronized on the class for that reason.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapListScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Встроенные свойства элементов
 */
public abstract class OlapIntrinsicMemberProperties {
    /**
     * Uses the four-argument constructor with contextSensitive true and parseable false. It can be
     * resolved by name but is never listed by getAllNames, and its value is always the empty
     * entity.
     */
    public static final OlapIntrinsicMemberProperty ID = new OlapIntrinsicMemberProperty("ID", CdXmlaSchemaType.DBTYPE_WSTR, true, false){
        @Override
        public String getXmlaName(OlapNameContext nameContext) {
            return "ID";
        }

        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return OlapEmptyEntity.INSTANCE;
        }
    };

    /**
     * Both context-sensitive and parseable. DESCRIPTION and MEMBER_NAME, and through MEMBER_NAME
     * also MEMBER_VALUE, delegate to this eval, so a change here changes all of them.
     */
    public static final OlapIntrinsicMemberProperty NAME = new OlapIntrinsicMemberProperty("NAME", CdXmlaSchemaType.DBTYPE_WSTR, true, true){
        @Override
        public String getXmlaName(OlapNameContext nameContext) {
            return "Name";
        }

        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapNameContext nameContext = context.getNameContext();
            return new OlapStringEntity<>(member.getName(nameContext));
        }
    };

    /**
     * The three-argument constructor sets parseable, not contextSensitive. Children are counted as
     * seen through the context's schema permissions filter, not as a raw count.
     */
    public static final OlapIntrinsicMemberProperty CHILDREN_CARDINALITY = new OlapIntrinsicMemberProperty("CHILDREN_CARDINALITY", CdXmlaSchemaType.DBTYPE_UI4, true){
        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return new OlapNumericEntity(member.getXmlaChildrenCardinality(context.getSchemaPermissionsFilter()));
        }
    };

    /**
     * Built with the two-argument constructor, so it is neither parseable nor context-sensitive
     * and does not appear in getAllNames. The value comes from the context alone; the member
     * argument is ignored.
     */
    public static final OlapIntrinsicMemberProperty CUBE_NAME = new OlapIntrinsicMemberProperty("CUBE_NAME", CdXmlaSchemaType.DBTYPE_WSTR){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return new OlapStringEntity<>(context.getCubeName());
        }
    };

    /**
     * Evaluates to the empty entity for every member, as does CUSTOM_ROLLUP_PROPERTIES below.
     */
    public static final OlapIntrinsicMemberProperty CUSTOM_ROLLUP = new OlapIntrinsicMemberProperty("CUSTOM_ROLLUP", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return OlapEmptyEntity.INSTANCE;
        }
    };

    public static final OlapIntrinsicMemberProperty CUSTOM_ROLLUP_PROPERTIES = new OlapIntrinsicMemberProperty("CUSTOM_ROLLUP_PROPERTIES", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return OlapEmptyEntity.INSTANCE;
        }
    };

    /**
     * Not parseable; it returns exactly what NAME returns for the same member and context.
     */
    public static final OlapIntrinsicMemberProperty DESCRIPTION = new OlapIntrinsicMemberProperty("DESCRIPTION", CdXmlaSchemaType.DBTYPE_WSTR){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return NAME.eval(context, member);
        }
    };

    public static final OlapIntrinsicMemberProperty DIMENSION_UNIQUE_NAME = new OlapIntrinsicMemberProperty("DIMENSION_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapNameContext nameContext = context.getNameContext();
            // The dimension's unique name is resolved through the context's name context, like the
            // hierarchy and level variants below.
            return new OlapStringEntity<>(member.getDimension().getUniqueName(nameContext));
        }
    };

    public static final OlapIntrinsicMemberProperty HIERARCHY_UNIQUE_NAME = new OlapIntrinsicMemberProperty("HIERARCHY_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapNameContext nameContext = context.getNameContext();
            return new OlapStringEntity<>(member.getHierarchy().getUniqueName(nameContext));
        }
    };

    /**
     * Always false, so no member is ever reported as a data member.
     */
    public static final OlapIntrinsicMemberProperty IS_DATAMEMBER = new OlapIntrinsicMemberProperty("IS_DATAMEMBER", CdXmlaSchemaType.DBTYPE_BOOL, true){
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return OlapBooleanEntity.FALSE;
        }
    };

    public static final OlapIntrinsicMemberProperty LEVEL_NUMBER = new OlapIntrinsicMemberProperty("LEVEL_NUMBER", CdXmlaSchemaType.DBTYPE_UI4, true){
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // The level depth is used as the number; PARENT_LEVEL applies the same depth to the
            // parent instead.
            return new OlapNumericEntity(member.getLevel().getDepth());
        }
    };

    public static final OlapIntrinsicMemberProperty LEVEL_TYPE = new OlapIntrinsicMemberProperty("LEVEL_TYPE", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapLevelType levelType = member.getLevel().getLevelType();
            // A level with no type yields the empty entity instead of a string.
            return levelType == null ? OlapEmptyEntity.INSTANCE : new OlapStringEntity<>(levelType.getName());
        }
    };

    public static final OlapIntrinsicMemberProperty LEVEL_UNIQUE_NAME = new OlapIntrinsicMemberProperty("LEVEL_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapNameContext nameContext = context.getNameContext();
            return new OlapStringEntity<>(member.getLevel().getUniqueName(nameContext));
        }
    };

    public static final OlapIntrinsicMemberProperty MEASURE_GROUP_NAME = new OlapIntrinsicMemberProperty("MEASURE_GROUP_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true) {
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // Only measure members report a group name. Every other member gets the literal string
            // not-a-measure rather than the empty entity, so this property never evaluates to
            // empty.
            if (member instanceof OlapMeasureMember measure) {
                return new OlapStringEntity<>(measure.getMeasureGroupName());
            }
            return new OlapStringEntity<>("not-a-measure");
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_CAPTION = new OlapIntrinsicMemberProperty("MEMBER_CAPTION", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public boolean isCaption() {
            return true;
        }

        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // The caption is first resolved for the context's locale and name context.
            // getVisualTotalCaption then receives both the member and that caption and supplies
            // the final string. CAPTION returns this same result by delegation.
            Locale locale = context.getLocale();
            OlapNameContext nameContext = context.getNameContext();
            String memberCaption = member.getCaption(locale, nameContext);
            String caption = context.getVisualTotalCaption(member, memberCaption);

            return new OlapStringEntity<>(caption);
        }
    };

    /**
     * Not parseable, but it shares isCaption and the value of MEMBER_CAPTION.
     */
    public static final OlapIntrinsicMemberProperty CAPTION = new OlapIntrinsicMemberProperty("CAPTION", CdXmlaSchemaType.DBTYPE_WSTR){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public boolean isCaption() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return MEMBER_CAPTION.eval(context, member);
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_KEY = new OlapIntrinsicMemberProperty("MEMBER_KEY", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapMemberKey key = member.getKey();
            // The key turns itself into a scalar entity, so the scalar kind of the result comes
            // from the key. The declared DBTYPE_WSTR does not convert it.
            return key.asScalarEntity();
        }
    };

    /**
     * Yields the same value as MEMBER_KEY. KEY is additionally context-sensitive and reports Key
     * as its XMLA name.
     */
    public static final OlapIntrinsicMemberProperty KEY = new OlapIntrinsicMemberProperty("KEY", CdXmlaSchemaType.DBTYPE_WSTR, true, true){
        @Override
        public String getXmlaName(OlapNameContext nameContext) {
            return "Key";
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return MEMBER_KEY.eval(context, member);
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_NAME = new OlapIntrinsicMemberProperty("MEMBER_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return NAME.eval(context, member);
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_VALUE = new OlapIntrinsicMemberProperty("MEMBER_VALUE", CdXmlaSchemaType.DBTYPE_VARIANT, true){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // Declared as a variant, but the value is the member name, reached through MEMBER_NAME
            // and then NAME.
            return MEMBER_NAME.eval(context, member);
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_TYPE = new OlapIntrinsicMemberProperty("MEMBER_TYPE", CdXmlaSchemaType.DBTYPE_I4, true){
        @Override
        public int evalUniqueMaxValueCount() {
            // Matches the four outcomes of eval below: formula, measure, all or regular.
            return 4;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // The checks run in a fixed order. A calculated member is FORMULA even if it is also a
            // measure or an all member, and a measure is never classed as ALL. The enum ordinal is
            // returned, so reordering the OlapMemberType constants changes the numbers this
            // property yields.
            if (member.isCalculated()) {
                return new OlapNumericEntity(OlapMemberType.MDMEMBER_TYPE_FORMULA.ordinal());
            }
            if (member.isMeasure()) {
                return new OlapNumericEntity(OlapMemberType.MDMEMBER_TYPE_MEASURE.ordinal());
            }
            if (member.isAllMember()) {
                return new OlapNumericEntity(OlapMemberType.MDMEMBER_TYPE_ALL.ordinal());
            }

            return new OlapNumericEntity(OlapMemberType.MDMEMBER_TYPE_REGULAR.ordinal());
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_UNIQUE_NAME = new OlapIntrinsicMemberProperty("MEMBER_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapNameContext nameContext = context.getNameContext();
            return new OlapStringEntity<>(member.getUniqueName(nameContext));
        }
    };

    public static final OlapIntrinsicMemberProperty MEMBER_ORDINAL = new OlapIntrinsicMemberProperty("MEMBER_ORDINAL", CdXmlaSchemaType.DBTYPE_UI4, true){
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // Every member gets ordinal zero.
            return OlapNumericEntity.ZERO_AS_LONG;
        }
    };

    public static final OlapIntrinsicMemberProperty PARENT_COUNT = new OlapIntrinsicMemberProperty("PARENT_COUNT", CdXmlaSchemaType.DBTYPE_UI4, true){
        @Override
        public int evalUniqueMaxValueCount() {
            // Only zero, for a member without a parent, or one is possible, hence at most two
            // distinct values.
            return 2;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return member.getParent() == null ? OlapNumericEntity.ZERO_AS_LONG : OlapNumericEntity.ONE_AS_LONG;
        }

    };

    public static final OlapIntrinsicMemberProperty PARENT_LEVEL = new OlapIntrinsicMemberProperty("PARENT_LEVEL", CdXmlaSchemaType.DBTYPE_UI4, true){
        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapMember parent = member.getParent();
            // A member without a parent yields the empty entity, not zero.
            return parent == null ? OlapEmptyEntity.INSTANCE : new OlapNumericEntity(parent.getLevel().getDepth());
        }

    };

    public static final OlapIntrinsicMemberProperty PARENT_UNIQUE_NAME = new OlapIntrinsicMemberProperty("PARENT_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true){
        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            OlapNameContext nameContext = context.getNameContext();
            OlapMember parent = member.getParent();

            // As with PARENT_LEVEL, a member without a parent gives the empty entity rather than
            // an empty string.
            return parent == null ? OlapEmptyEntity.INSTANCE : new OlapStringEntity<>(parent.getUniqueName(nameContext));
        }

    };

    public static final OlapIntrinsicMemberProperty PATH_TO_ROOT = new OlapIntrinsicMemberProperty("PATH_TO_ROOT", CdXmlaSchemaType.DBTYPE_VARIANT, true){
        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            List<OlapStringEntity> names = new ArrayList<>();
            OlapNameContext nameContext = context.getNameContext();

            // Walks up from the immediate parent to the top, so the list is ordered nearest
            // ancestor first and excludes the member itself. A member with parent P and
            // grandparent R gives the unique names [P, R].
            for (OlapMember parent = member.getParent(); parent != null; parent = parent.getParent()) {
                names.add(new OlapStringEntity(parent.getUniqueName(nameContext)));
            }

            // A member with no parent produces the empty entity rather than an empty list.
            return names.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapListScalarEntity(names);
        }
    };

    /**
     * Two-argument constructor, so it is not parseable; the value is always zero.
     */
    public static final OlapIntrinsicMemberProperty SKIPPED_LEVELS = new OlapIntrinsicMemberProperty("SKIPPED_LEVELS", CdXmlaSchemaType.DBTYPE_I4) {
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return OlapNumericEntity.ZERO_AS_LONG;
        }
    };

    public static final OlapIntrinsicMemberProperty UNARY_OPERATOR = new OlapIntrinsicMemberProperty("UNARY_OPERATOR", CdXmlaSchemaType.DBTYPE_WSTR, true) {
        @Override
        public int evalUniqueMaxValueCount() {
            return 1;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            // No member carries a unary operator value; the result is always empty.
            return OlapEmptyEntity.INSTANCE;
        }
    };

    /**
     * Same value as MEMBER_UNIQUE_NAME. Both are parseable, so both names appear in getAllNames.
     */
    public static final OlapIntrinsicMemberProperty UNIQUE_NAME = new OlapIntrinsicMemberProperty("UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, true) {
        @Override
        public boolean isTyped() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
            return MEMBER_UNIQUE_NAME.eval(context, member);
        }
    };

    /**
     * Every registered property keyed by getName(). It is written by the static block and by
     * getIntrinsicProperty when it creates KEYn properties.
     */
    private static final CdCaseInsensitiveHashMap<OlapIntrinsicMemberProperty> intrinsicProperties = new CdCaseInsensitiveHashMap<>();
    /**
     * The subset of intrinsicProperties whose isParseable() is true. It is the only source for
     * isParseable and getAllNames.
     */
    private static final CdCaseInsensitiveHashMap<OlapMemberProperty> parseableProperties = new CdCaseInsensitiveHashMap<>();

    static {
        // Member property
        registerIntrinsicProperty(ID);
        registerIntrinsicProperty(KEY);
        registerIntrinsicProperty(NAME);
        registerIntrinsicProperty(CAPTION);
        registerIntrinsicProperty(CHILDREN_CARDINALITY);
        registerIntrinsicProperty(CUBE_NAME);
        registerIntrinsicProperty(CUSTOM_ROLLUP);
        registerIntrinsicProperty(CUSTOM_ROLLUP_PROPERTIES);
        registerIntrinsicProperty(DESCRIPTION);
        registerIntrinsicProperty(DIMENSION_UNIQUE_NAME);
        registerIntrinsicProperty(HIERARCHY_UNIQUE_NAME);
        registerIntrinsicProperty(IS_DATAMEMBER);
        // Adds one locale-specific property per CdLanguageIdentifier value, so the size of the
        // registry follows that enum.
        for (CdLanguageIdentifier localeId : CdLanguageIdentifier.values()) {
            registerIntrinsicProperty(new OlapLCIDxMemberProperty(localeId));
        }
        registerIntrinsicProperty(LEVEL_TYPE);
        registerIntrinsicProperty(LEVEL_NUMBER);
        registerIntrinsicProperty(LEVEL_UNIQUE_NAME);
        registerIntrinsicProperty(MEASURE_GROUP_NAME);
        registerIntrinsicProperty(MEMBER_CAPTION);
        registerIntrinsicProperty(MEMBER_KEY);
        registerIntrinsicProperty(MEMBER_NAME);
        registerIntrinsicProperty(MEMBER_TYPE);
        registerIntrinsicProperty(MEMBER_UNIQUE_NAME);
        registerIntrinsicProperty(MEMBER_VALUE);
        registerIntrinsicProperty(MEMBER_ORDINAL);
        registerIntrinsicProperty(PARENT_COUNT);
        registerIntrinsicProperty(PARENT_LEVEL);
        registerIntrinsicProperty(PARENT_UNIQUE_NAME);
        registerIntrinsicProperty(PATH_TO_ROOT);
        registerIntrinsicProperty(SKIPPED_LEVELS);
        registerIntrinsicProperty(UNARY_OPERATOR);
        registerIntrinsicProperty(UNIQUE_NAME);
    }

    /**
     * Возвращает Property по имени; свойства вида KEYn создаются и регистрируются при первом запросе
     * @param name String
     * @return OlapIntrinsicMemberProperty
     */
    @Nullable
    public static synchronized OlapIntrinsicMemberProperty getIntrinsicProperty(String name) {
        // Exact hits come straight from the map, including KEYn properties created by earlier
        // calls.
        OlapIntrinsicMemberProperty prop = intrinsicProperties.get(name);
        if (prop != null) {
            return prop;
        }

        String xname = name.toUpperCase();
        // Only KEY followed by a canonical non-negative decimal qualifies. key2 uppercases to
        // KEY2, parses to 2 and rebuilds as KEY2, so it matches. KEY02 rebuilds as KEY2 and KEY+1
        // as KEY1, so neither matches. KEY-1 fails the sign test. KEYX, or a number too large for
        // int, throws NumberFormatException, which is swallowed.
        if (xname.startsWith("KEY") && xname.length() > 3) {
            try {
                String number = xname.substring(3);
                int val = Integer.parseInt(number);
                if (val >= 0) {
                    String keyN = "KEY" + val;
                    if (keyN.equals(xname)) {
                        prop = new OlapKEYxMemberProperty(val);
                        // Registering changes the shared maps, which is why this method is
                        // synchronized.
                        registerIntrinsicProperty(prop);
                    }
                }
            } catch (NumberFormatException e) {
                // IGNORE
            }
        }
        // Null for unknown names, for the bare name KEY and for any rejected KEYn form.
        return prop;
    }

    /**
     * Возвращает true, если Property является доступным для парсинга
     * @param name String
     * @return boolean
     */
    public static synchronized boolean isParseable(String name) {
        // Only registered parseable properties count. A KEYn name that getIntrinsicProperty has
        // not yet created is not found here.
        return parseableProperties.containsKey(name);
    }

    /**
     * Возвращает список всех доступных Property
     * @return Iterable<String>
     */
    public static synchronized Iterable<String> getAllNames() {
        // Returns a copy of the keys, so callers can iterate without holding the class lock while
        // later registrations add entries.
        return new ArrayList<>(parseableProperties.keySet());
    }

    /**
     *
     * @param property OlapIntrinsicMemberProperty
     */
    private static void registerIntrinsicProperty(OlapIntrinsicMemberProperty property) {
        // Not synchronized itself. It runs either during class initialization, which the JVM
        // serializes, or inside the synchronized getIntrinsicProperty.
        intrinsicProperties.put(property.getName(), property);
        if (property.isParseable()) {
            parseableProperties.put(property.getName(), property);
        }
    }

    /**
     * Calling this forces class initialization, so the static block has run before the maps are
     * trimmed. KEYn properties registered afterwards are added after the trim.
     */
    public static synchronized void register() {
        intrinsicProperties.trim();
        parseableProperties.trim();
    }
}
