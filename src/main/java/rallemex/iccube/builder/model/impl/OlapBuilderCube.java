/*
 * Models a cube as a named set of facts, keyed by measure group name, plus calculated measures,
 * bound to a cube XML element whose children are written in alphabetical field order. A cube gets
 * a random UUID on construction, and afterUnmarshal replaces a blank id read from XML with a new
 * one. The createCubeAndLinks factories build the cube and then link each fact-indexing dimension
 * to each fact by matching selected columns. Lookup by name, identity checks and the add and
 * remove methods all work on the same facts list.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.datasource.facts.OlapBuilderBaseFacts;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderCubeValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "cube")
@XmlAccessorOrder(value = XmlAccessOrder.ALPHABETICAL)
public class OlapBuilderCube implements IOlapBuilderCubeDef, IOlapBuilderJaxbListener {
    public final static CdProperty UUID         = new CdReadWriteProperty(OlapBuilderCube.class, "id");
    public final static CdProperty NAME         = new CdReadWriteProperty(OlapBuilderCube.class, "name");
    public final static CdProperty DESCRIPTION  = new CdReadWriteProperty(OlapBuilderCube.class, "description");
    
    @XmlAttribute(name = "id", required = true)
    private String                                    id;
    @XmlAttribute(name = "name", required = true)
    private String                                    name;
    @XmlAttribute(name = "description", required = true)
    private String                                    description;
    @XmlElementRefs({
            @XmlElementRef(name = "calculatedMember", type = OlapBuilderCalcMember.class) })
    private List<IOlapBuilderCalcMemberDef>           calcMeasures = new ArrayList<IOlapBuilderCalcMemberDef>();
    @XmlElementRefs({
            @XmlElementRef(name = "defaultFacts", type = OlapBuilderBaseFacts.class) })
    private List<IOlapBuilderBaseFactsDef>            facts        = new ArrayList<IOlapBuilderBaseFactsDef>();
    
    public OlapBuilderCube() {
        this.id = java.util.UUID.randomUUID().toString();
    }
    
    public OlapBuilderCube(String name, IOlapBuilderBaseFactsDef facts) {
        // Sets the description to the literal ... and starts with no calculated measures; a null
        // facts argument gives an empty facts list through asList.
        this(name, "...", OlapBuilderCube.asList(facts), new ArrayList<IOlapBuilderCalcMemberDef>());
    }
    
    public OlapBuilderCube(String name, String description, IOlapBuilderBaseFactsDef facts, List<IOlapBuilderCalcMemberDef> calcMeasures) {
        this(name, description, OlapBuilderCube.asList(facts), calcMeasures);
    }
    
    public OlapBuilderCube(String name, String description, OlapBuilderBaseFacts... facts) {
        this(name, description, OlapBuilderCube.asList(facts), new ArrayList<IOlapBuilderCalcMemberDef>());
    }
    
    /**
     * Stores the facts and calcMeasures lists themselves, so later changes made through the
     * caller's references show in the cube and vice versa. Each other value constructor ends here
     * and draws a fresh id.
     */
    public OlapBuilderCube(String name, String description, List<IOlapBuilderBaseFactsDef> facts, List<IOlapBuilderCalcMemberDef> calcMeasures) {
        this.name = name;
        this.description = description;
        this.facts = facts;
        this.calcMeasures = calcMeasures;
        this.id = java.util.UUID.randomUUID().toString();
    }
    
    @Override
    public void beforeMarshal(List<IOlapBuilderDimensionDef> dimensions) {
        for (IOlapBuilderBaseFactsDef fact : facts) {
            fact.beforeMarshal(dimensions);
        }
    }
    
    /**
     * Links are added to the facts object after the cube is built. A dimension that does not index
     * facts, or that shares no linked column with the fact, gets no link and raises no error.
     */
    public static OlapBuilderCube createCubeAndLinks(String name, String description, OlapBuilderFacts facts, IOlapBuilderDimensionDef... dimensions) {
        ArrayList<IOlapBuilderCalcMemberDef> calcMembers = new ArrayList<IOlapBuilderCalcMemberDef>();
        OlapBuilderCube cube = new OlapBuilderCube(name, description, OlapBuilderCube.asList(facts), calcMembers);
        OlapBuilderCube.buildLinks(facts, Arrays.asList(dimensions));
        return cube;
    }
    
    public static OlapBuilderCube createCubeAndLinks(String name, String description, List<IOlapBuilderBaseFactsDef> facts, IOlapBuilderDimensionDef... dimensions) {
        ArrayList<IOlapBuilderCalcMemberDef> calcMembers = new ArrayList<IOlapBuilderCalcMemberDef>();
        OlapBuilderCube cube = new OlapBuilderCube(name, description, facts, calcMembers);
        // Every entry is cast to OlapBuilderFacts, so this overload expects only that type in the
        // list. Each fact is linked separately against the same dimensions.
        for (IOlapBuilderBaseFactsDef fact : facts) {
            OlapBuilderCube.buildLinks((OlapBuilderFacts)fact, Arrays.asList(dimensions));
        }
        return cube;
    }
    
    /**
     * For each fact-indexing dimension, every selected dimension column is tested against every
     * selected fact column. A pair where the fact column isLinkedTo the dimension column adds a
     * symmetrical link built from that fact column. found is reset per dimension, so at most one
     * match per dimension is allowed: if fact columns cust_id and alt_cust_id both link to a
     * dimension's id column, the second match throws DUPLICATE_COLUMNS_IN_THE_DIMENSION_TABLE with
     * the dimension column's name.
     */
    protected static void buildLinks(OlapBuilderFacts singleFact, List<IOlapBuilderDimensionDef> cubeDimensions) {
        for (IOlapBuilderDimensionDef dimDef : cubeDimensions) {
        	if (dimDef.isFactIndexing()) {
	            List<IOlapBuilderDataColumnDef> factColumns = singleFact.getDataView().getSelectedColumns();
	            List<IOlapBuilderDataColumnDef> dimColumns = dimDef.getDataView().getSelectedColumns();
	            boolean found = false;
	            for (IOlapBuilderDataColumnDef dimColumn : dimColumns) {
	                for (IOlapBuilderDataColumnDef factColumn : factColumns) {
	                    if (factColumn.isLinkedTo(dimColumn)) {
	                        if (found) {
	                            throw new OlapBuilderErrorException(OlapBuilderErrorCode.DUPLICATE_COLUMNS_IN_THE_DIMENSION_TABLE, dimColumn.getName());
	                        }
	                        singleFact.addLink(dimDef, OlapBuilderDataViewLinks.createSymmetricalLink(factColumn));
	                        found = true;
	                    }
	                }
	            }
        	}
        }
    }
    
    /**
     * Copies the non-null entries into a new mutable list; a null array or null elements are
     * skipped, so a single null fact yields an empty list.
     */
    protected static List<IOlapBuilderBaseFactsDef> asList(IOlapBuilderBaseFactsDef... allFacts) {
        List<IOlapBuilderBaseFactsDef> asList = new ArrayList<IOlapBuilderBaseFactsDef>();
        if (allFacts != null) {
            for (IOlapBuilderBaseFactsDef facts : allFacts) {
                if (facts != null) {
                    asList.add(facts);
                }
            }
        }
        return asList;
    }
    
    @Override
    public String getUUID() {
        return id;
    }
    
    @Override
    public void beforeMarshal() {
    }
    
    /**
     * Keeps an id read from XML and generates a random one only when it is null, empty or
     * whitespace, so cubes stored without an id still get one.
     */
    @Override
    public void afterUnmarshal() {
        if (StringUtils.isBlank(id)) {
            id = java.util.UUID.randomUUID().toString();
        }
    }
    
    @Override
    public String getId() {
        return id;
    }  
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public List<IOlapBuilderBaseFactsDef> getFacts() {
        return facts;
    }
    
    @Override
    public List<IOlapBuilderCalcMemberDef> getCalcMeasures() {
        return calcMeasures;
    }
    
    @Override
    public void clearCalcMeasures() {
        calcMeasures.clear();
    }
    
    public void addCalcMeasure(String uniqueName, String formula, @Nullable String cellProperties) {
        // Wraps the values in a new OlapBuilderCalcMember appended after the existing measures.
        calcMeasures.add(new OlapBuilderCalcMember(uniqueName, formula, cellProperties));
    }
    
    @Override
    public OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderCubeDef> getValidator() {
        return new OlapBuilderCubeValidator();
    }
    
    @Override
    @Nullable
    public IOlapBuilderBaseFactsDef getFacts(String name) {
        // Linear search that returns the first fact whose measure group name equals name, or null
        // when none does; addFact relies on it to reject duplicates.
        for (IOlapBuilderBaseFactsDef fact : facts) {
            if (fact.getMeasureGroupName().equals(name)) {
                return fact;
            }
        }
        return null;
    }
    
    @Override
    public boolean hasFacts(IOlapBuilderBaseFactsDef factsDef) {
        // Compares by reference, not equals, so only the same instance counts as present.
        for (IOlapBuilderBaseFactsDef fact : facts) {
            if (fact == factsDef) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void addFact(OlapBuilderFacts fact) {
        // Rejects a second fact with an existing measure group name; addFacts below adds without
        // this check.
        if (getFacts(fact.getMeasureGroupName()) != null) {
            throw new CdRuntimeException("Duplicated fact name " + fact.getMeasureGroupName());
        }
        facts.add(fact);
    }
    
    public void addFacts(IOlapBuilderBaseFactsDef factsDef) {
        facts.add(factsDef);
    }
    
    public boolean removeFacts(IOlapBuilderBaseFactsDef factsDef) {
        // Removes the first element equal to factsDef, per List.remove, and reports whether one
        // was found.
        return facts.remove(factsDef);
    }
    
    @Override
    public String getContextVisualId() {
        return name;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
