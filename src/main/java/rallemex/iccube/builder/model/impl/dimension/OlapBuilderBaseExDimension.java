/*
 * Adds a JAXB-mapped hierarchy list and an optional unknown-member name to the base dimension, and
 * implements the storage hooks over that list. getHierarchies returns the live list itself, so
 * lookups, name listing, ordering, adding and removing all act on the same mutable collection. The
 * hierarchy UUID reset is overridden to walk that list, and guarded for the case where it runs
 * before the list exists.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderBaseExDimension<T extends IOlapBuilderHierarchyDef> extends OlapBuilderBaseDimension<T> {
    /**
     * Property descriptor whose string matches the unknownMemberName field.
     */
    public static final CdProperty UNKNOWN_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderBaseExDimension.class, "unknownMemberName");

    /**
     * A final list that JAXB fills from child elements mapped through OlapBuilderBaseHierarchy.
     */
    @XmlElementRef(type = OlapBuilderBaseHierarchy.class)
    protected final List<T> hierarchies = new ArrayList<>();

    @XmlAttribute(required = false)
    private String unknownMemberName;

    /**
     * Chains to the base no-argument constructor, which assigns a random id.
     */
    protected OlapBuilderBaseExDimension() {

    }

    protected OlapBuilderBaseExDimension(String name, String id) {
        super(name, id);
    }

    /**
     * Copies the given hierarchies into this dimension's own list, so later changes to the
     * argument list do not show here.
     */
    protected OlapBuilderBaseExDimension(String name, String id, List<T> hierarchies) {
        this(name, id);

        this.hierarchies.addAll(hierarchies);
    }

    // May run from the super constructor, before the hierarchies field is initialized.
    @Override
    protected void resetHierarchyUUIDs() {
        if (hierarchies != null) {
            for (T hierarchy : hierarchies) {
                hierarchy.resetUUID();
            }
        }
    }

    @Override
    public List<T> getHierarchies() {
        return hierarchies;
    }

    @Override
    public List<String> getHierarchyNames() {
        // Skips null or blank names, so the result can be shorter than the hierarchy list; it is a
        // new list on each call.
        List<String> names = new ArrayList<>();
        for (T hierarchy : hierarchies) {
            String name = hierarchy.getName();
            if (CdStringUtils.isNotNullAndNotBlank(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @Nullable
    @Override
    public IOlapBuilderHierarchyDef getHierarchy(String name) {
        for (T hierarchy : hierarchies) {
            // Skips hierarchies with a null name; returns the first
            // match when names repeat.
            if (hierarchy.getName() != null && hierarchy.getName().equals(name)) {
                return hierarchy;
            }
        }
        return null;
    }

    @Override
    public boolean orderHierarchies(List<String> orderedNames) {
        // Reorders the live hierarchy list in place by the given names, through the shared helper.
        return OlapBuilderNamedDefinitionHelper.order(hierarchies, orderedNames);
    }

    @Override
    public boolean changesOnIncrementalLoad() {
        // Always true for these dimensions.
        return true;
    }

    @Override
    public void addHierarchy(T hierarchy) {
        hierarchies.add(hierarchy);
    }

    @Override
    public boolean removeHierarchy(T hierarchy) {
        // Removes the first element equal to the argument and returns false when none is found.
        return hierarchies.remove(hierarchy);
    }

    @Override
    public String getUnknownMemberName() {
        return unknownMemberName;
    }

    public void setUnknownMemberName(String unknownMemberName) {
        this.unknownMemberName = unknownMemberName;
    }
}
