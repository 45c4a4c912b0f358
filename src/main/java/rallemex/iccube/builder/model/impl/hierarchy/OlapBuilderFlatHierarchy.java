/*
 * Models a single-level flat hierarchy read from a flatHierarchy XML element, where the level name
 * comes from the levelName attribute and members come from a column reference. solveReference
 * resolves that reference against a data view into nameColumnDef. getLevels then builds the level
 * from these fields, so solveReference must run first or the level gets a null name column. The
 * hierarchy has no All level, and level-reordering requests are refused or ignored.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderFlatHierarchyBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.validation.OlapBuilderHierarchyValidator;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "flatHierarchy")
public class OlapBuilderFlatHierarchy extends OlapBuilderBaseHierarchy {
    @XmlAttribute(name = "levelName")
    private String                    levelName;
    @XmlElement(name = "column")
    private OlapBuilderDataColumnRef  nameColumn;
    /**
     * Not serialized; stays null until solveReference resolves nameColumn.
     */
    @XmlTransient
    private IOlapBuilderDataColumnDef nameColumnDef;

    private OlapMemberOrderByType orderType;
    @XmlAttribute(required = false)
    private OlapMemberOrderKind   kind;

    /**
     * JAXB needs a no-arg constructor; the nulls and false are placeholders until unmarshalling
     * fills the fields.
     */
    @SuppressWarnings("unused")
    private OlapBuilderFlatHierarchy() {
        this(null, null, null, false);
    }

    public OlapBuilderFlatHierarchy(String folderName, String hierarchyName, String defaultMemberName, boolean isDefault) {
        super(folderName, hierarchyName, isDefault, defaultMemberName);
    }

    @Override
    public List<IOlapBuilderHierarchyLevelDef> getLevels() {
        // A new level is built on every call with no key column, so changes made to a returned
        // level are not kept by this hierarchy.
        OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel(levelName, null, (IOlapBuilderDataColumnDef) null, nameColumnDef);
        level.setKeyUniqueInLevel(true);
        level.setIsFactIndexing(true);
        // Without a kind attribute the level keeps its default member ordering; with one, members
        // are sorted by name in that kind.
        if (kind != null) {
            level.setOrderKind(kind);
            level.setOrderMembersByType(OlapMemberOrderByType.BY_NAME);
        }
        // The result always holds exactly this one level.
        return new CdSingleItemList(level);
    }

    @Override
    public IOlapBuilderDimensionListener createBuilder(OlapBuilderContext context, OlapDimension dimension) {
        // The builder gets this hierarchy itself, so it can read the resolved name column through
        // getNameColumnDef.
        return new OlapBuilderFlatHierarchyBuilder(context, dimension, getDefaultMemberName(), this);
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        // The base class resolves its own references first; the name column is then looked up in
        // the same data view.
        super.solveReference(referenceSolver, dataView);
        nameColumnDef = referenceSolver.getColumn(dataView, nameColumn);
    }

    public IOlapBuilderDataColumnDef getNameColumnDef() {
        return nameColumnDef;
    }

    @Override
    public OlapBuilderHierarchyValidator getValidator() {
        return OlapBuilderHierarchyValidator.NOP2;
    }

    @Override
    public boolean hasAll() {
        // With no All level, the All level and member name getters below return null.
        return false;
    }

    @Nullable
    @Override
    public String getAllLevelName() {
        return null;
    }

    @Nullable
    @Override
    public String getAllMemberName() {
        return null;
    }

    @Override
    public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        // No columns are reported for fact indexing at the hierarchy level.
        return Collections.emptyList();
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        return true;
    }

    @Override
    public boolean orderLevels(List<String> orderedNames) {
        // A single level cannot be reordered, so this always reports no change.
        return false;
    }
    @Override
    public boolean aggrFactOnAncestor() {
        return true;
    }

    /**
     * No-op, as there is only one level to move.
     */
    @Override
    public void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level) {
        // None
    }

    @Override
    public void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level) {
        // None
    }
}
