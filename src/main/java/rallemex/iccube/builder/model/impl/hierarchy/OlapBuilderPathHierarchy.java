/*
 * Holds a hierarchy built from a single path column, together with a member separator string and a
 * key/name unmarshaller. All three are required XML elements. The path column reference is what
 * XML stores, and the transient pathColumn is filled by the full constructor or by solveReference
 * against a data view. The hierarchy reports itself as parent-child, refuses level reordering, and
 * indexes facts by the path column alone. Each call to createBuilder or getValidator returns a new
 * object bound to, or checking, this instance.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderPathHierarchyKeyNameStringUnmarshaller;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderPathHierarchyBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPathHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.validation.OlapBuilderPathHierarchyValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "pathHierarchy")
public class OlapBuilderPathHierarchy extends OlapBuilderCommonExHierarchy implements IOlapBuilderPathHierarchyDef {
    /**
     * These handles refer to fields by their Java names, such as pathColumnRef, not by their XML
     * element names.
     */
    static public final CdProperty PATH_COLUMN = new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "pathColumnRef");
    static public final CdProperty MEMBER_SEPARATOR = new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "memberSeparator");
    static public final CdProperty KEY_NAME_UNMARSHALLER = new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "keyNameUnmarshaller");

    /**
     * The XML element is named pathColumn while the field is pathColumnRef; the handle above uses
     * the field name.
     */
    @XmlElement(name = "pathColumn", required = true) private OlapBuilderDataColumnRef pathColumnRef;
    @XmlElement(name = "memberSeparator", required = true) private String memberSeparator;
    @XmlElement(name = "keyNameUnmarshaller", required = true) private OlapBuilderPathHierarchyKeyNameStringUnmarshaller keyNameUnmarshaller;
    /**
     * Not serialised, so it is null after unmarshalling until solveReference runs.
     */
    @XmlTransient private IOlapBuilderDataColumnDef pathColumn;

    /**
     * Used by JAXB; every field starts null until unmarshalling sets it.
     */
    @SuppressWarnings("unused") public OlapBuilderPathHierarchy() {}

    /**
     * Stores the column definition and a reference derived from it, so the path column is usable
     * without calling solveReference.
     */
    @SuppressWarnings("SameParameterValue") public OlapBuilderPathHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef, IOlapBuilderDataColumnDef pathColumn, String memberSeparator, OlapBuilderPathHierarchyKeyNameStringUnmarshaller keyNameUnmarshaller, IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefault, allLevelDef, levels);
        this.pathColumn = pathColumn;
        pathColumnRef = OlapBuilderDataColumnRef.asRef(pathColumn);
        this.memberSeparator = memberSeparator;
        this.keyNameUnmarshaller = keyNameUnmarshaller;
    }

    /**
     * Reports true even though this class has no parent column of its own.
     */
    @Override public boolean isParentChild() {
        return true;
    }

    @Override public OlapBuilderDataColumnRef getPathColumnRef() {
        return pathColumnRef;
    }

    /**
     * Replaces only the reference; getPathColumn keeps returning the old column until
     * solveReference runs again.
     */
    @SuppressWarnings("unused") public void setPathColumnRef(OlapBuilderDataColumnRef pathColumnRef) {
        this.pathColumnRef = pathColumnRef;
    }

    @Override public IOlapBuilderDataColumnDef getPathColumn() {
        return pathColumn;
    }

    @Override public String getMemberSeparator() {
        return memberSeparator;
    }

    @SuppressWarnings("unused") public void setMemberSeparator(String memberSeparator) {
        this.memberSeparator = memberSeparator;
    }

    @Override public OlapBuilderPathHierarchyKeyNameStringUnmarshaller getKeyNameUnmarshaller() {
        return keyNameUnmarshaller;
    }

    @SuppressWarnings("unused") public void setKeyNameUnmarshaller(OlapBuilderPathHierarchyKeyNameStringUnmarshaller keyNameUnmarshaller) {
        this.keyNameUnmarshaller = keyNameUnmarshaller;
    }

    /**
     * Creates a new path builder on every call, bound to this hierarchy and the given dimension.
     */
    @Override public IOlapBuilderDimensionListener createBuilder(final OlapBuilderContext factsListenerBuilderContext, final OlapDimension dimension) {
        return new OlapBuilderPathHierarchyBuilder(factsListenerBuilderContext, dimension, this);
    }

    @Override public OlapBuilderPathHierarchyValidator getValidator() {
        return new OlapBuilderPathHierarchyValidator();
    }

    /**
     * The path column reference is the only indexing column; the list is empty when that reference
     * is null.
     */
    @Override public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        List<OlapBuilderDataColumnRef> columns = new ArrayList<>();
        CdCollections.addIfNotNull(columns, pathColumnRef);
        return columns;
    }

    /**
     * Resolves the inherited references first, then the path column against the same data view.
     */
    @Override public void solveReference(final OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        super.solveReference(referenceSolver, dataView);
        pathColumn = referenceSolver.getColumn(dataView, pathColumnRef);
    }

    /**
     * Always false: the levels of this hierarchy are never reordered.
     */
    @Override public boolean orderLevels(final List<String> orderedNames) {
        return false;
    }
}
