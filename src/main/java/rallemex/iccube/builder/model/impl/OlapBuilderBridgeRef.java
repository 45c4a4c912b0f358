/*
 * Holds a bridge link between a fact table and a bridge table in two forms: the XML-bound table id
 * and column reference lists of a linkBridge element, and the resolved table and column
 * definitions, which are transient and not written to XML. solveReference must run before
 * getBridgeTable or any Def getter, since those fields stay null until then; it never replaces the
 * reference lists.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
@XmlRootElement(name = "linkBridge")
public class OlapBuilderBridgeRef {
    /**
     * Id of the bridge table that solveReference looks up.
     */
    @XmlElement(name = "bridgeTableId")
    @Nullable
    private String                      bridgeTableId;
    @XmlElements(@XmlElement(name = "factJoin"))
    private List<OlapBuilderDataColumnRef> factJoin = new ArrayList<OlapBuilderDataColumnRef>();
    @XmlElements(@XmlElement(name = "bridgeJoin"))
    private List<OlapBuilderDataColumnRef> bridgeJoin = new ArrayList<OlapBuilderDataColumnRef>();
    @XmlElements(@XmlElement(name = "bridgeKey"))
    private List<OlapBuilderDataColumnRef> bridgeKey = new ArrayList<OlapBuilderDataColumnRef>();
    @XmlElement(name = "one2one")
    @Nullable
    private Boolean                     one2one;
    
    /**
     * Filled together with the three Def lists below by solveReference; none of them is read from
     * or written to XML.
     */
    @XmlTransient
    @Nullable
    private IOlapBuilderTabularDataDef bridgeTable;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> factJoinDef;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> bridgeJoinDef;
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> bridgeKeyDef;
    
    /**
     * No-argument constructor for JAXB; the three reference lists start empty and one2one stays
     * null.
     */
    OlapBuilderBridgeRef() {
    }
    
    OlapBuilderBridgeRef(String bridgeTableId, List<OlapBuilderDataColumnRef> factJoin, List<OlapBuilderDataColumnRef> bridgeJoin, List<OlapBuilderDataColumnRef> bridgeKey, boolean one2one) {
        this.bridgeTableId = bridgeTableId;
        this.factJoin = factJoin;
        this.bridgeJoin = bridgeJoin;
        this.bridgeKey = bridgeKey;
        this.one2one = one2one;
    }
    
    /**
     * The bridge table is resolved first because the bridge join and key columns are looked up
     * against it, while the fact join columns are looked up against the caller's factTable.
     * Returns the resolved bridge table, and a repeated call overwrites all four resolved fields.
     */
    public IOlapBuilderTabularDataDef solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef factTable) {
        bridgeTable = referenceSolver.getTabularData(bridgeTableId);
        
        factJoinDef = referenceSolver.getColumns(factTable, factJoin);
        bridgeJoinDef = referenceSolver.getColumns(bridgeTable, bridgeJoin);
        bridgeKeyDef = referenceSolver.getColumns(bridgeTable, bridgeKey);
        
        return bridgeTable;
    }
    
    /**
     * Takes the key list before the join lists, unlike the constructor, and reorders them:
     * keyBridgeColumnsRefs becomes bridgeKey, joinFactColumnsRefs becomes factJoin, and
     * joinBridgeColumnRefs becomes bridgeJoin.
     */
    public static OlapBuilderBridgeRef createFromUX(String bridgeTableId, List<OlapBuilderDataColumnRef> keyBridgeColumnsRefs, List<OlapBuilderDataColumnRef> joinFactColumnsRefs, List<OlapBuilderDataColumnRef> joinBridgeColumnRefs, boolean one2one) {
        return new OlapBuilderBridgeRef(bridgeTableId, joinFactColumnsRefs, joinBridgeColumnRefs, keyBridgeColumnsRefs, one2one);
    }
    
    public String getBridgeTableId() {
        return bridgeTableId;
    }
    
    public List<OlapBuilderDataColumnRef> getFactJoin() {
        return factJoin;
    }
    
    public List<OlapBuilderDataColumnRef> getBridgeJoin() {
        return bridgeJoin;
    }
    
    public List<OlapBuilderDataColumnRef> getBridgeKey() {
        return bridgeKey;
    }
    
    public IOlapBuilderTabularDataDef getBridgeTable() {
        return bridgeTable;
    }
    
    /**
     * A missing one2one element leaves the field null, which counts as false.
     */
    public boolean isOneToOne() {
        return one2one != null && one2one;
    }
    
    public List<IOlapBuilderDataColumnDef> getFactJoinDef() {
        return factJoinDef;
    }
    
    public List<IOlapBuilderDataColumnDef> getBridgeJoinDef() {
        return bridgeJoinDef;
    }
    
    public List<IOlapBuilderDataColumnDef> getBridgeKeyDef() {
        return bridgeKeyDef;
    }
}
