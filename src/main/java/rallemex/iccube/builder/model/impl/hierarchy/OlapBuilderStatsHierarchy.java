/*
 * Describes a hierarchy with exactly one level and no All level, whose dimension is built by
 * OlapBuilderStatsHierarchyBuilder using the configured default member name. The single level is
 * created again on each getLevels call from the hierarchy name, so it is not stored in the XML.
 * Because there is only that one level, the level-ordering and level-moving operations change
 * nothing.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderStatsHierarchyBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.validation.OlapBuilderHierarchyValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "emptyHierarchy")
public class OlapBuilderStatsHierarchy extends OlapBuilderBaseHierarchy {
    @SuppressWarnings("unused")
    private OlapBuilderStatsHierarchy() {
        // No-argument constructor for JAXB unmarshalling; the folder, hierarchy and default member
        // names start null and the default flag false.
        this(null, null, null, false);
    }

    public OlapBuilderStatsHierarchy(String folderName, String hierarchyName, String defaultMemberName, boolean isDefault) {
        // The superclass takes the default flag before the default member name, so the arguments
        // are passed in a different order than they are received.
        super(folderName, hierarchyName, isDefault, defaultMemberName);
    }

    @Override
    public List<IOlapBuilderHierarchyLevelDef> getLevels() {
        // A new one-item list is built on every call, with no description and no level type; e.g.
        // a hierarchy named Stats yields a single level named L-Stats.
        return new CdSingleItemList<>(new OlapBuilderHierarchyLevel(getSingleLevelName(), null, null));
    }

    private String getSingleLevelName() {
        return "L-" + getName();
    }

    @SuppressWarnings("removal")
    @Override
    public IOlapBuilderDimensionListener createBuilder(OlapBuilderContext context, OlapDimension dimension) {
        return new OlapBuilderStatsHierarchyBuilder(context, dimension, getDefaultMemberName(), this);
    }

    @Override
    public OlapBuilderHierarchyValidator getValidator() {
        return OlapBuilderHierarchyValidator.NOP2;
    }

    @Override
    public boolean hasAll() {
        return false;
    }

    @Override
    @Nullable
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
        return Collections.emptyList();
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        return true;
    }

    @Override
    public boolean orderLevels(List<String> orderedNames) {
        // Returns false and leaves the level list as it is.
        return false;
    }

    @Override
    public boolean aggrFactOnAncestor() {
        return true;
    }

    @Override
    public void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level) {
    }

    @Override
    public void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level) {
    }
}
