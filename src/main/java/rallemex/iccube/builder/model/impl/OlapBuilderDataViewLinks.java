/*
 * Describes how a data view links to a dimension, either through matching from/to column lists or
 * through an ordered chain of bridge references. The column lists are kept twice: as serializable
 * refs, and as resolved column definitions that the column-def constructors fill directly or that
 * solveReference fills from the refs. When afterUnmarshal runs with a non-blank bridgeDataTableId,
 * it folds the single-bridge attributes into one bridge entry and clears them. From then on
 * isBridge is true, and getFromColumns, getToColumns and getDimensionBindingColumn read from the
 * bridges instead of the resolved lists.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.collection.CdCollections;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
@XmlRootElement(name = "viewLinks")
public class OlapBuilderDataViewLinks implements IOlapBuilderDataViewLinksDef, IOlapBuilderJaxbListener {
    /**
     * Optional in XML; when null, getType derives NOT_MAPPED or OLD_GENERATION from the content,
     * and isOldType treats null as old.
     */
    @XmlAttribute(required = false)
    @Nullable
    private OlapBuilderDataViewLinksType     type;
    /**
     * Set to null by several constructors and factories, so getFromLevelNames can return null.
     */
    @XmlElements(@XmlElement(name = "fromLevelNames"))
    private List<String>                     fromLevelNames          = new ArrayList<>();
    
    /**
     * Single-bridge form: afterUnmarshal turns it into one entry in bridges and then clears it, so
     * it stays set only when it is null or blank.
     */
    @XmlAttribute(name = "bridgeDataTableId")
    @Nullable
    private String                           bridgeDataTableId;

    /**
     * Refs resolved against the from table in solveReference; null after afterUnmarshal folds a
     * bridge, and also after createFromLevelNames.
     */
    @XmlElements(@XmlElement(name = "fromColumns"))
    private List<OlapBuilderDataColumnRef>    fromColumnsRef          = new ArrayList<>();
    @XmlElements(@XmlElement(name = "toColumns"))
    private List<OlapBuilderDataColumnRef>    toColumnsRef            = new ArrayList<>();
    /**
     * Read only by afterUnmarshal, where it becomes the join columns of the folded bridge.
     */
    @XmlElements(@XmlElement(name = "bridgeJoinColumns"))
    private List<OlapBuilderDataColumnRef>    bridgeJoinColumnsRef    = new ArrayList<>();
    
    /**
     * Order matters: solveReference chains the entries starting from the to table, getToColumns
     * reads the first entry, and getFromColumns reads the entry that CdCollections.last returns.
     */
    @XmlElement(name = "bridges")
    @Nullable
    private OlapBuilderBridges                bridges;
    
    /**
     * Not serialized; it stays null for instances built from refs or read from XML until
     * solveReference assigns it.
     */
    @XmlTransient
    private List<IOlapBuilderDataColumnDef>  fromColumns;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef>  toColumns;
    /**
     * Assigned only by solveReference from bridgeDataTableId.
     */
    @XmlTransient
    @Nullable
    private IOlapBuilderTabularDataDef       bridgeTable;

    /**
     * Used by XML reading and by the static factories, which then assign the fields directly.
     */
    private OlapBuilderDataViewLinks() {
    }
    
    public OlapBuilderDataViewLinks(final OlapBuilderDataViewLinksType type) {
        this.type = type;
    }
    
    /**
     * to be internally used
     */
    public OlapBuilderDataViewLinks(final OlapBuilderDataViewLinksType type, final List<OlapBuilderDataColumnRef> fromColumns, final List<OlapBuilderDataColumnRef> toColumns, final boolean ignore) {
        this.type           = type;
        // fromLevelNames is nulled, and the resolved column lists stay null until solveReference
        // runs.
        this.fromLevelNames = null;
        this.fromColumnsRef = fromColumns;
        this.toColumnsRef   = toColumns;
    }

    public OlapBuilderDataViewLinks(final IOlapBuilderDataColumnDef fromColumns, final IOlapBuilderDataColumnDef toColumns) {
        // Wraps each column in a one-element list; type stays null, so getType reports a derived
        // value.
        this(Collections.singletonList(fromColumns), Collections.singletonList(toColumns));
    }

    public OlapBuilderDataViewLinks(final OlapBuilderDataViewLinksType type, final IOlapBuilderDataColumnDef fromColumns, final IOlapBuilderDataColumnDef toColumns) {
        this(Collections.singletonList(fromColumns), Collections.singletonList(toColumns));
        // Assigned after delegation because this(...) must be the first statement; it overrides
        // the null type that the delegate leaves.
        this.type = type;
    }

    private OlapBuilderDataViewLinks(final IOlapBuilderDataColumnDef[] fromColumns, final IOlapBuilderDataColumnDef[] toColumns) {
        this(Arrays.asList(fromColumns), Arrays.asList(toColumns));
    }

    private OlapBuilderDataViewLinks(final List<IOlapBuilderDataColumnDef> fromColumns, final List<IOlapBuilderDataColumnDef> toColumns) {
        this.fromColumns    = fromColumns;
        this.toColumns      = toColumns;
        // Keeps both the resolved definitions and their refs, so the link is usable at once and
        // still writes its columns as refs.
        this.fromColumnsRef = OlapBuilderDataColumnRef.asRef(fromColumns);
        this.toColumnsRef   = OlapBuilderDataColumnRef.asRef(toColumns);
    }

    public static OlapBuilderDataViewLinks createSymmetricalLink(final IOlapBuilderDataColumnDef ... fromToColumns) {
        // The same array feeds both sides, so each column links to itself; for example, passing
        // (a, b) gives from [a, b] and to [a, b].
        return new OlapBuilderDataViewLinks(fromToColumns, fromToColumns);
    }

    public static OlapBuilderDataViewLinks createLink(final IOlapBuilderDataColumnDef fromColumn, final IOlapBuilderDataColumnDef toColumn) {
        return new OlapBuilderDataViewLinks(fromColumn, toColumn);
    }

    public static OlapBuilderDataViewLinks createLink(final OlapBuilderDataViewLinksType type, final IOlapBuilderDataColumnDef fromColumn, final IOlapBuilderDataColumnDef toColumn) {
        return new OlapBuilderDataViewLinks(type, fromColumn, toColumn);
    }

    public static OlapBuilderDataViewLinks createFromBridge(final OlapBuilderDataViewLinksType type, final List<OlapBuilderBridgeRef> refs) {
        return createFromBridge(type, null, refs);
    }

    public static OlapBuilderDataViewLinks createFromBridge(final OlapBuilderDataViewLinksType type, final List<String> fromLevelNames, final List<OlapBuilderBridgeRef> refs) {
        final OlapBuilderDataViewLinks links = new OlapBuilderDataViewLinks();
        links.type              = type;
        // fromLevelNames may be null here, which the three-argument overload above passes.
        links.fromLevelNames    = fromLevelNames;
        links.bridges           = new OlapBuilderBridges();
        // Refs are appended in list order, and that order sets which bridge joins the to table and
        // which gives the from columns.
        for (final OlapBuilderBridgeRef ref : refs)
            links.bridges.add(ref);
        return links;
    }

    public static OlapBuilderDataViewLinks createFromColumnsRef(final OlapBuilderDataViewLinksType type, final List<OlapBuilderDataColumnRef> fromColumns, final List<OlapBuilderDataColumnRef> toColumns) {
        final OlapBuilderDataViewLinks links = new OlapBuilderDataViewLinks();
        links.type              = type;
        links.fromLevelNames    = null;
        // Only refs are stored; getFromColumns and getToColumns return null until solveReference
        // resolves them.
        links.fromColumnsRef    = fromColumns;
        links.toColumnsRef      = toColumns;
        return links;
    }

    public static OlapBuilderDataViewLinks createFromLevelNames(final OlapBuilderDataViewLinksType type, final List<String> fromLevelNames, final List<OlapBuilderDataColumnRef> toColumns) {
        final OlapBuilderDataViewLinks links = new OlapBuilderDataViewLinks();
        links.type              = type;
        links.fromLevelNames    = fromLevelNames;
        // fromColumnsRef is null, so getFromColumnsRef returns null for links built this way.
        links.fromColumnsRef    = null;
        links.toColumnsRef      = toColumns;
        return links;
    }
    
    @Override
    public boolean isEmpty() {
        // A NOT_MAPPED type is never empty, and a null type counts as not NOT_MAPPED. For example,
        // with type null, both ref lists empty or null and no bridges, the result is true; a
        // folded bridge makes it false even though its ref lists are null.
        return type != OlapBuilderDataViewLinksType.NOT_MAPPED && (fromColumnsRef == null || fromColumnsRef.isEmpty()) && (toColumnsRef == null || toColumnsRef.isEmpty()) && !isBridge();
    }

    @Override
    public OlapBuilderDataViewLinksType getType() {
        if (type == null) {
            // With type null, isEmpty only checks the refs and the bridges, so an empty link reads
            // as NOT_MAPPED and any other link reads as OLD_GENERATION.
            if (isEmpty())
                return OlapBuilderDataViewLinksType.NOT_MAPPED;

            return OlapBuilderDataViewLinksType.OLD_GENERATION;
        } else
            return type;
    }

    @Override
    public List<String> getFromLevelNames() {
        return fromLevelNames;
    }
    
    @Override
    public List<OlapBuilderDataColumnRef> getFromColumnsRef() {
        return fromColumnsRef;
    }

    @Override
    public List<OlapBuilderDataColumnRef> getToColumnsRef() {
        return toColumnsRef;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getFromColumns() {
        if (isBridge())
            return CdCollections.last(bridges.bridges).getBridgeKeyDef();
            
        return fromColumns;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getToColumns() {
        if (isBridge())
            return bridges.get(0).getFactJoinDef();
            
        return toColumns;
    }
    
    /**
     * resolve the refs of this object
     * 
     * @param referenceSolver
     * @param fromDataTable
     * @param toDataTable
     */
    @Override
    public void solveReference(final OlapBuilderReferenceSolver referenceSolver, final IOlapBuilderTabularDataDef fromDataTable, final IOlapBuilderTabularDataDef toDataTable) {
        // All three lookups run even for a bridge link, where the folded fields are null; the
        // bridge chain is resolved afterwards.
        this.bridgeTable    = referenceSolver.getTabularData(bridgeDataTableId);
        this.toColumns      = referenceSolver.getColumns(toDataTable, toColumnsRef);
        this.fromColumns    = referenceSolver.getColumns(fromDataTable, fromColumnsRef);
        
        if (bridges != null) {
            // Each bridge resolves against the table returned by the previous one. For example,
            // with [b1, b2], b1 uses toDataTable and returns t1, then b2 uses t1.
            IOlapBuilderTabularDataDef leftBridgetable = toDataTable;
            for (final OlapBuilderBridgeRef bridgeRef : bridges.bridges)
                leftBridgetable = bridgeRef.solveReference(referenceSolver, leftBridgetable);
        }
    }

    /**
     * @return the columns of the data view links that will be used to bind with a dimension
     */
    @Override
    public List<IOlapBuilderDataColumnDef> getDimensionBindingColumn() {
        // Without a bridge, the dimension binds to the to columns; with a bridge, it binds to the
        // from side, which is the bridge key columns.
        return !isBridge() ? getToColumns() : getFromColumns();
    }

    @Override
    public boolean isOldType() {
        return type == null || type == OlapBuilderDataViewLinksType.OLD_GENERATION;
    }

    @Override
    public boolean isBridge() {
        // A bridges element that holds no entries does not count as a bridge.
        return bridges != null && !bridges.isEmpty();
    }

    @Nullable
    public OlapBuilderBridges getBridgeDefs() {
        return bridges;
    }

    @SuppressWarnings("null")
    @Override
    @Nullable
    public OlapBridgeDef buildBridge() {
        // Returns null when there is no bridge, which is why the result is marked nullable.
        if (!isBridge())
            return null;

        return new OlapBridgeDef(bridges.bridges);
    }

    @Override
    public List<OlapBuilderBridgeRef> getBridgesRef() {
        // Call only when bridges is set, for example after isBridge returns true; otherwise
        // bridges is null and this dereference throws NullPointerException.
        return bridges.bridges;
    }

    @Override
    public void beforeMarshal() {
    }

    @Override
    public void afterUnmarshal() {
        // A blank or null id leaves the object unchanged. Otherwise the to refs, join refs and
        // from refs become one bridge, and the fields are nulled so that marshalling writes only
        // the bridges form.
        if (CdStringUtils.isNotNullAndNotBlank(bridgeDataTableId)) {
            bridges = new OlapBuilderBridges();
            bridges.add(new OlapBuilderBridgeRef(bridgeDataTableId, toColumnsRef, bridgeJoinColumnsRef, fromColumnsRef, false));
            
            bridgeDataTableId   = null;
            toColumnsRef        = null;
            bridgeJoinColumnsRef = null;
            fromColumnsRef      = null;
        }
    }

    @CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
    @XmlRootElement(name = "bridges")
    public static class OlapBuilderBridges {
        @XmlElement(name = "bridge")
        List<OlapBuilderBridgeRef>  bridges    = new ArrayList<>();
        
        OlapBuilderBridges() {
        }

        @SuppressWarnings("javadoc")
        public List<OlapBuilderBridgeRef> getBridges() {
            return bridges;
        }

        public void add(final OlapBuilderBridgeRef bridgeRef) {
            bridges.add(bridgeRef);
        }
        
        /**
         * @param index
         * @return the asked {@link OlapBuilderBridgeRef}
         */
        public OlapBuilderBridgeRef get(final int index) {
            // Throws IndexOutOfBoundsException for an index outside the list, for example get(0)
            // on an empty chain.
            return bridges.get(index);
        }

        public boolean isEmpty() {
            return bridges.isEmpty();
        }
    }
}
