/*
 * Models a time hierarchy made from an ordered list of time-wizard level definitions, plus an
 * optional from/to range, a locale and optional Excel timeline support, all mapped to XML through
 * JAXB. The level definitions are the editable form that the UX methods read and change. A derived
 * list of levels, each with a date column named after the level and a key unique within the level,
 * is built from them. getValidator stores that list, and it is the list that getLevels, getColumn
 * and isFactIndexing read. Those readers see an empty or outdated list until getValidator has run
 * after the last edit. The from and to bounds can be read only once, through peekFrom and peekTo.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdSetList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.xml.CdLocalDateTimeXmlAdapter;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.iccube.builder.model.validation.OlapBuilderTimeWizardHierarchyValidator;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

@XmlRootElement(name = "timeHierarchy")
public class OlapBuilderTimeWizardHierarchy extends OlapBuilderBaseWithAllHierarchy {
    public final static CdProperty LOCALE = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchy.class, "locale");
    public final static CdProperty LEVEL_DEFINITIONS = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchy.class, "levelDefinitions");
    public final static CdProperty EXCEL_TIME_LINE_SUPPORT = new CdReadWriteProperty(OlapBuilderTimeWizardHierarchy.class, "excelTimeLineSupport");

    /**
     * Ordered level definitions, first level first, written as repeated level elements; the
     * derived levels and the fact indexing columns are always built from this list.
     */
    @XmlElements({
            @XmlElement(name = "level")})
    private List<OlapBuilderTimeWizardHierarchyLevel> levelDefinitions;

    @XmlJavaTypeAdapter(value = CdLocalDateTimeXmlAdapter.class)
    @XmlElement
    private LocalDateTime from;

    @XmlJavaTypeAdapter(value = CdLocalDateTimeXmlAdapter.class)
    @XmlElement
    private LocalDateTime to;

    @XmlJavaTypeAdapter(value = CdLocaleXmlAdapter.class)
    @XmlElement
    private Locale locale;

    @XmlElement(required = false)
    private OlapBuilderExcelTimeLineSupport excelTimeLineSupport;

    /**
     * Not stored in XML; rebuilt from the level definitions when the validator is requested.
     */
    @XmlTransient
    private List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();

    /**
     * No-argument constructor used by JAXB: no name, an undefined All level, not the default, and
     * an empty level list.
     */
    public OlapBuilderTimeWizardHierarchy() {
        this(null, OlapBuilderAllLevelParsedDefinition.UNDEFINED, false);
    }

    public OlapBuilderTimeWizardHierarchy(String name, OlapBuilderAllLevelParsedDefinition allLevel, boolean isDefault, OlapLevelType... levelTypes) {
        super(name, isDefault, allLevel);
        // Each given type becomes a level definition with no name and no format, so its name and
        // name format later fall back to the type's own; with no types the list starts empty.
        if (levelTypes != null && levelTypes.length != 0) {
            levelDefinitions = new ArrayList<>(levelTypes.length);
            for (int idx = 0; idx < levelTypes.length; idx++) {
                OlapLevelType levelType = levelTypes[idx];
                addLevel(new OlapBuilderTimeWizardHierarchyLevel(levelType));
            }
        } else {
            levelDefinitions = new ArrayList<>();
        }
    }

    public OlapBuilderTimeWizardHierarchy(String name) {
        // Goes through the main constructor with a null name and then sets the name, so the level
        // list starts empty.
        this(null, OlapBuilderAllLevelParsedDefinition.UNDEFINED, false);
        setName(name);
    }

    @Override
    public void resetUUID() {
        // Gives every level definition a fresh UUID; the loop is skipped when the list is null.
        if (levelDefinitions != null) {
            for (OlapBuilderTimeWizardHierarchyLevel levelDefinition : levelDefinitions) {
                levelDefinition.resetUUID();
            }
        }
    }

    @Override
    public boolean isTimeWizard() {
        return true;
    }

    @Override
    public OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport() {
        return excelTimeLineSupport;
    }

    public void addLevel(OlapBuilderTimeWizardHierarchyLevel timeLevel) {
        levelDefinitions.add(timeLevel);
    }

    @Override
    public List<IOlapBuilderHierarchyLevelDef> getLevels() {
        // Returns the list last stored by getValidator, not the current definitions; before the
        // first getValidator call it is the empty list created with the object.
        return levels;
    }

    @Override
    public List<? extends IOlapBuilderBaseHierarchyLevelDef> getLevelsForUX() {
        // Returns the definition list itself, so edits made through it change this hierarchy
        // directly.
        return levelDefinitions;
    }

    @Nullable
    @Override
    public IOlapBuilderBaseHierarchyLevelDef getLevelByUUIDForUX(String uuid) {
        for (OlapBuilderTimeWizardHierarchyLevel level : levelDefinitions) {
            // The first definition whose UUID equals the argument is returned; null when none
            // matches.
            if (level.getUUID().equals(uuid))
                return level;
        }
        return null;
    }

    @Override
    @Nullable
    public IOlapBuilderBaseHierarchyLevelDef getLevelForUX(String name) {
        for (OlapBuilderTimeWizardHierarchyLevel level : levelDefinitions) {
            // Compares against getName, which for an unnamed definition is its type's name, so an
            // unnamed level is found by its type's name.
            if (level.getName().equals(name))
                return level;
        }
        return null;
    }

    @Override
    public void addLevelForUX(IOlapBuilderBaseHierarchyLevelDef level) {
        // Accepts only time-wizard level definitions; any other implementation fails the cast.
        levelDefinitions.add((OlapBuilderTimeWizardHierarchyLevel) level);
    }

    @Override
    public void removeLevelForUX(IOlapBuilderBaseHierarchyLevelDef level) {
        // Removal relies on equals, which the level class does not override, so only the same
        // instance is removed.
        levelDefinitions.remove(level);
    }

    public List<IOlapBuilderHierarchyLevelDef> createLevels() {
        // Builds a new derived list each call without storing it in the levels field.
        return buildOlapBuilderLevels(levelDefinitions);
    }

    @SuppressWarnings("removal")
    @Override
    public IOlapBuilderDimensionListener createBuilder(OlapBuilderContext context, OlapDimension dimension) {
        // Time hierarchies are not built through this listener; reaching this path raises a
        // programming exception.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public OlapBuilderTimeWizardHierarchyValidator getValidator() {
        // Refreshes the stored derived levels as a side effect, so later getLevels, getColumn and
        // isFactIndexing calls see the current definitions.
        levels = buildOlapBuilderLevels(levelDefinitions);
        return new OlapBuilderTimeWizardHierarchyValidator();
    }

    private static List<IOlapBuilderHierarchyLevelDef> buildOlapBuilderLevels(List<OlapBuilderTimeWizardHierarchyLevel> levelDefinitions) {
        List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();
        for (OlapBuilderTimeWizardHierarchyLevel levelDefinition : levelDefinitions) {

            String levelName = levelDefinition.getName();
            String levelDescription = levelDefinition.getDescription();
            OlapLevelType levelType = levelDefinition.getType();

            // The date column takes the level's name, and that name is what getColumn later
            // matches against a level type's name.
            IOlapBuilderDataColumnDef column = OlapBuilderDataColumn.createDateColumn(levelName);

            OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel(levelName, levelDescription, levelType, column);
            level.setKeyUniqueInLevel(true); // Date level defines always unique context
            levels.add(level);
        }
        return levels;
    }

    @Nullable
    public IOlapBuilderDataColumnDef getColumn(OlapLevelType levelType) {
        for (IOlapBuilderHierarchyLevelDef levelDef : getLevels()) {
            IOlapBuilderDataColumnDef columnDef = levelDef.getNameColumn();
            if (columnDef != null) {
                if (columnDef.getName().equals(levelType.getName())) {
                    return columnDef;
                }
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Locale getLocale() {
        return locale;
    }

    public OlapBuilderTimeWizardHierarchyLevel[] getLevelDefinitions() {
        return levelDefinitions.toArray(new OlapBuilderTimeWizardHierarchyLevel[levelDefinitions.size()]);
    }

    @Override
    public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        // Builds from the current definitions rather than the stored list and adds a reference for
        // each key column of each level, in level order.
        List<OlapBuilderDataColumnRef> columns = new CdSetList<>();
        List<IOlapBuilderHierarchyLevelDef> alllevels = buildOlapBuilderLevels(levelDefinitions);
        for (IOlapBuilderHierarchyLevelDef levelDef : alllevels) {
            for (IOlapBuilderDataColumnDef columnRef : levelDef.getKeyColumns()) {
                columns.add(OlapBuilderDataColumnRef.asRef(columnRef));
            }
        }
        return columns;
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        return true;
    }

    @Nullable
    public List<? extends IOlapBuilderDataColumnDef> getFactIndexingColumns() {
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        List<IOlapBuilderHierarchyLevelDef> levels = buildOlapBuilderLevels(levelDefinitions);
        // Walks the levels from last to first, so for levels A, B, C the result holds the key
        // columns of C, B, A in that order.
        for (int i = levels.size() - 1; i >= 0; i--) {
            IOlapBuilderHierarchyLevelDef levelDef = levels.get(i);
            columns.add(levelDef.getKeyColumns().get(0)); // Must exist - we have a key
        }
        return columns;
    }

    @Override
    public boolean orderLevels(List<String> orderedNames) {
        return OlapBuilderNamedDefinitionHelper.order(levelDefinitions, orderedNames);
    }

    /**
     * Returns the stored start bound and clears it, so a second call returns null until the field
     * is set again, for instance by unmarshalling.
     */
    public LocalDateTime peekFrom() {
        //noinspection DuplicatedCode
        LocalDateTime t = from;
        from = null;
        return t;
    }

    /**
     * Same one-time read for the end bound: returns it and sets the field to null.
     */
    public LocalDateTime peekTo() {
        //noinspection DuplicatedCode
        LocalDateTime t = to;
        to = null;
        return t;
    }

    public boolean isFactIndexing(int i) {
        // Reads the stored derived levels by index, so i must fall within the list last built by
        // getValidator.
        return levels.get(i).isFactIndexing();
    }

    @Override
    public void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level) {
        // The position is found by name; -1 when absent and 0 when already first both leave the
        // list unchanged.
        int pos = getLevelPos(level);

        if (pos > 0) {
            levelDefinitions.remove(pos);
            levelDefinitions.add(pos - 1, (OlapBuilderTimeWizardHierarchyLevel) level);
        }
    }

    @Override
    public void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level) {
        int pos = getLevelPos(level);

        // Moves only when the level is found and is not already last; e.g. with three levels,
        // position 1 moves to 2 while position 2 stays.
        if (pos >= 0 && pos < levelDefinitions.size() - 1) {

            levelDefinitions.remove(pos);
            levelDefinitions.add(pos + 1, (OlapBuilderTimeWizardHierarchyLevel) level);
        }
    }

    private int getLevelPos(IOlapBuilderBaseHierarchyLevelDef level) {
        // Returns the index of the first definition whose name equals the given level's name, or
        // -1; two unnamed levels of the same type share a name, so both resolve to the first of
        // them.
        int pos = -1;
        for (int ii = 0; ii < levelDefinitions.size(); ii++) {
            OlapBuilderTimeWizardHierarchyLevel tLevel = levelDefinitions.get(ii);
            if (tLevel.getName().equals(level.getName())) {
                pos = ii;
                break;
            }
        }
        return pos;
    }

    @Override
    public boolean withCreateLevel() {
        return true;
    }

    @Override
    public IOlapBuilderBaseHierarchyLevelDef createEmptyLevel() {
        // A blank definition with no type or name; its getName returns an empty string until a
        // name or type is set.
        return new OlapBuilderTimeWizardHierarchyLevel();
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
