/*
 * Holds an XML-mapped hierarchy made of an ordered list of levels. It is created by JAXB through
 * the no-argument constructor, by the other constructors from level definitions, or by create from
 * a single attribute. Only excelTimeLineSupport is bound to XML here; the locale and the
 * attribute-hierarchy flag are transient and must be set in code. createBuilder chooses one of two
 * builders depending on whether the hierarchy is the default one. getAllFactIndexingColumns
 * collects the data columns that index facts, walking the levels from the deepest up.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSetList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderDefaultMultiLevelHierarchyBuilder;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderNoDefaultMultiLevelHierarchyBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "multiLevelHierarchy")
public class OlapBuilderMultiLevelHierarchy extends OlapBuilderCommonHierarchy {
    /**
     * Handle that refers to the excelTimeLineSupport field below only by its name as a string.
     */
    static public final CdProperty EXCEL_TIME_LINE_SUPPORT = new CdReadWriteProperty(OlapBuilderMultiLevelHierarchy.class, "excelTimeLineSupport");

    /**
     * Optional XML element. It stays null unless present in the XML or passed to the constructor
     * that takes it.
     */
    @XmlElement(required = false)
    @Nullable private OlapBuilderExcelTimeLineSupport excelTimeLineSupport;

    /**
     * Not serialised, so it is null after unmarshalling until setLocale is called.
     */
    @XmlTransient
    @Nullable private Locale locale;

    /**
     * when <code>true</code> it means that this hierarchy has not been defined in the dimension definition as the default hierarchy
     */
    @XmlTransient
    private boolean isAttributeHierarchy;

    /**
     * Used by JAXB. With two arguments this resolves to the varargs constructor, giving a null
     * name, a non-default hierarchy and an empty level array that unmarshalling then fills.
     */
    @SuppressWarnings("unused") public OlapBuilderMultiLevelHierarchy() {
        this(null, false);
    }

    @SuppressWarnings("SameParameterValue") public OlapBuilderMultiLevelHierarchy(String name, boolean isDefaultHierarchy, OlapBuilderAllLevelParsedDefinition allLevelDef, List<IOlapBuilderHierarchyLevelDef> levels) {
        super(name, isDefaultHierarchy, allLevelDef, levels);
    }

    /**
     * Same as the four-argument list form but with the UNDEFINED All-level definition.
     */
    public OlapBuilderMultiLevelHierarchy(String name, boolean isDefaultHierarchy, List<IOlapBuilderHierarchyLevelDef> levels) {
        super(name, isDefaultHierarchy, OlapBuilderAllLevelParsedDefinition.UNDEFINED, levels);
    }

    public OlapBuilderMultiLevelHierarchy(String name, boolean isDefaultHierarchy, IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefaultHierarchy, levels);
    }

    public OlapBuilderMultiLevelHierarchy(final String hierarchyName, boolean isDefaultHierarchy, OlapBuilderAllLevelParsedDefinition allLevelDef, final IOlapBuilderHierarchyLevelDef... levels) {
        super(hierarchyName, isDefaultHierarchy, allLevelDef, levels);
    }

    /**
     * The only constructor that sets excelTimeLineSupport; all the others leave it null.
     */
    @SuppressWarnings("SameParameterValue") public OlapBuilderMultiLevelHierarchy(final String hierarchyName, boolean isDefaultHierarchy, OlapBuilderExcelTimeLineSupport excelTimeLineSupport, OlapBuilderAllLevelParsedDefinition allLevelDef, final IOlapBuilderHierarchyLevelDef... levels) {
        super(hierarchyName, isDefaultHierarchy, allLevelDef, levels);
        this.excelTimeLineSupport = excelTimeLineSupport;
    }

    /**
     * Builds a one-level, non-default hierarchy named after the attribute, with the default All
     * level and All member names. The single level is built on the attribute column and takes the
     * attribute's ordering settings and null-name handling, except orderNoKey, which comes from
     * the given level. Keys and names are both declared unique within that level, and the tuple
     * dimensionality index is copied from the attribute.
     */
    public static OlapBuilderMultiLevelHierarchy create(IOlapBuilderAttributeDef attributeDef, IOlapBuilderHierarchyLevelDef level) {
        String attributeName = attributeDef.getName();
        OlapBuilderAllLevelParsedDefinition all;
        OlapBuilderMultiLevelHierarchy hier;
        OlapBuilderHierarchyLevel singleLevel = new OlapBuilderHierarchyLevel(attributeName, null, attributeDef.getAttributeColumn());
        singleLevel.setOrderKind(attributeDef.getOrderKind());
        singleLevel.setOrderMembersByType(attributeDef.getOrderMembersByType());
        singleLevel.setOrderNoKey(level.getOrderNoKey());//inherit the level orderNoKey boolean.
        singleLevel.setAttributeNameIfNull(attributeDef.getNameIfNull());
        singleLevel.setKeyUniqueInLevel(true);
        singleLevel.setNameUniqueInLevel();
        all = OlapBuilderAllLevelParsedDefinition.create(DEFAULT_ALL_LEVEL_NAME, DEFAULT_ALL_MEMBER_NAME);
        hier = new OlapBuilderMultiLevelHierarchy(attributeName, false, all, singleLevel);
        // Marks the result so isAttributeHierarchy returns true.
        hier.setIsAttributeHierarchy(true);
        hier.setTupleDimensionalityIndex(attributeDef.getTupleDimensionalityIndex());
        return hier;
    }

    @Override public boolean isAttributeHierarchy() {
        return isAttributeHierarchy;
    }

    /**
     * Private and called only from create, so hierarchies built by JAXB or by the public
     * constructors report false.
     */
    private void setIsAttributeHierarchy(boolean set) {
        isAttributeHierarchy = set;
    }

    @Override @Nullable public OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport() {
        return excelTimeLineSupport;
    }

    @Override @Nullable public Locale getLocale() {
        return locale;
    }

    public void setLocale(@Nullable Locale locale) {
        this.locale = locale;
    }

    /**
     * The ordering property is read from the level's own order-by property and may be null.
     */
    @Nullable @Override protected OlapBuilderProperty getOrderMemberProperty(final IOlapBuilderHierarchyLevelDef level) {
        return level.getOrderByProperty();
    }

    /**
     * Default hierarchies get the default builder; every other hierarchy gets the no-default
     * builder, both bound to this instance.
     */
    @Override public IOlapBuilderDimensionListener createBuilder(OlapBuilderContext context, OlapDimension dimension) {
        if (isDefault()) {
            return new OlapBuilderDefaultMultiLevelHierarchyBuilder(context, dimension, this);
        } else {
            return new OlapBuilderNoDefaultMultiLevelHierarchyBuilder(context, dimension, this);
        }
    }

    /**
     * Walks the levels from last to first. Each level contributes its key columns if it has any,
     * otherwise its name column when that is not null. For example, levels [Year with key yearKey,
     * Month with no keys and name monthName] give [monthName, yearKey]. A null or empty level list
     * returns an immutable empty list.
     */
    @Override public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        List<IOlapBuilderHierarchyLevelDef> levels = getLevels();
        if ((levels == null) || levels.isEmpty()) {
            return Collections.emptyList();

        }
        List<OlapBuilderDataColumnRef> columns = new CdSetList();
        for (int i = levels.size() - 1; i >= 0; i--) {
            IOlapBuilderHierarchyLevelDef levelDef = levels.get(i);
            List<OlapBuilderDataColumnRef> keyColumns = levelDef.getKeyColumnsRef();
            if ((keyColumns != null) && !keyColumns.isEmpty()) {
                columns.addAll(keyColumns);
            } else {
                CdCollections.addIfNotNull(columns, levelDef.getNameColumnRef());
            }
        }
        return columns;
    }

    @Override public boolean mightBeIndexingByOneLevel() {
        return true;
    }

    /**
     * Reorders the inherited levels list by the given names and returns the helper's result.
     */
    @Override public boolean orderLevels(List<String> orderedNames) {
        return OlapBuilderNamedDefinitionHelper.order(levels, orderedNames);
    }

    @Override public boolean withCreateLevel() {
        return true;
    }

    /**
     * Returns a blank level of the same class that create uses for its single level.
     */
    @Override public IOlapBuilderBaseHierarchyLevelDef createEmptyLevel() {
        return new OlapBuilderHierarchyLevel();
    }
}
