/*
 * Defines one measure group of a cube. It holds a data view of type T, its measures, its dimension
 * links and its partitioning settings as JAXB-bound fields. These are exposed through the
 * IOlapBuilderFactsDef getters and through named CdProperty descriptors. Each constructor gives
 * the instance a random UUID. At build time, createFactBuilder binds this definition to a context
 * and a cube, and getValidator supplies the checks. Links are edited through getUxMappings and
 * setUxMappings, which wrap and unwrap the base class's link list.
 */
package rallemex.iccube.builder.datasource.facts;

import rallemex.common.bean.IEmptyable;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderFactValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.level.OlapLevel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "defaultFacts")
public class OlapBuilderFacts<T extends IOlapBuilderTabularDataDef> extends OlapBuilderBaseFacts<T, IOlapBuilderCubeDef, IOlapBuilderFactsDef> implements IEmptyable<OlapBuilderFacts>, IOlapBuilderFactsDef {

    /**
     * Each descriptor names a property by string, for example "uxMappings" for getUxMappings and
     * setUxMappings below, so keep the strings and the accessor names in step.
     */
    public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderFacts.class, "uuid");
    /**
     * Overrides the reported type so the "dataTableId" property is typed as
     * OlapBuilderTabularDataXmlIdentifier.
     */
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderFacts.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };
    public static final CdProperty ROW_FACT_AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderFacts.class, "rowFactAggregationType");
    public static final CdProperty UNRESOLVED_ROWS_BEHAVIOR = new CdReadWriteProperty(OlapBuilderFacts.class, "unresolvedRowsBehavior");
    public static final CdProperty CUBE_NAME = new CdReadWriteProperty(OlapBuilderFacts.class, "cubeName");
    public static final CdProperty MEASURE_GROUP_NAME = new CdReadWriteProperty(OlapBuilderFacts.class, "measureGroupName");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderFacts.class, "description");
    public static final CdProperty PARTITIONING_TYPE = new CdReadWriteProperty(OlapBuilderFacts.class, "partitioningType");
    public static final CdProperty PARTITIONING_LEVEL = new CdReadWriteProperty(OlapBuilderFacts.class, "partitioningLevelName");
    public static final CdProperty MEASURES = new CdReadWriteProperty(OlapBuilderFacts.class, "measures");
    public static final CdProperty MAPPINGS = new CdReadWriteProperty(OlapBuilderFacts.class, "uxMappings");

    /**
     * Required in XML, and also generated by every constructor, since all of them chain to the
     * four-argument one.
     */
    @XmlAttribute(name = "uuid", required = true)
    private String uuid;
    /**
     * Not written to XML, and only setCubeName fills it, so it is null after unmarshalling until a
     * caller sets it.
     */
    @XmlTransient
    @Nullable
    private String cubeName;
    @XmlAttribute(name = "measureGroupName")
    private String measureGroupName;
    @XmlAttribute(name = "description", required = false)
    @Nullable
    private String description;
    @XmlAttribute(name = "partitioningLevelName")
    private String partitioningLevelName;
    /**
     * Keeps NONE when the XML has no partitioningType attribute.
     */
    @XmlAttribute(name = "partitioningType")
    private OlapPartitioningType partitioningType = OlapPartitioningType.NONE;
    /**
     * Holds the resolved level object and is not written to XML, which keeps only
     * partitioningLevelName; it stays null until setPartitioningLevel is called.
     */
    @XmlTransient
    @Nullable
    private OlapLevel partitioningLevel;

    /**
     * No-arg constructor for JAXB. It starts with a null data view, an empty measure list, the
     * group name "default", no source-fact aggregation and a fresh UUID; attributes present in the
     * XML then replace these values.
     */
    public OlapBuilderFacts() {
        this(null, new ArrayList<>());
    }

    /**
     * Every other constructor ends here, and the data view is set through setDataView rather than
     * by writing a field directly.
     */
    public OlapBuilderFacts(String measureGroupName, T dataView, List<IOlapBuilderMeasureDef> measures, boolean aggregateDataSourceFacts) {
        super(aggregateDataSourceFacts, measures);
        this.uuid = java.util.UUID.randomUUID().toString();
        this.measureGroupName = measureGroupName;
        setDataView(dataView);
    }

    public OlapBuilderFacts(T dataView, List<IOlapBuilderMeasureDef> measures) {
        // Defaults the measure group name to "default" and turns off aggregation of data-source
        // facts.
        this("default", dataView, measures, false);
    }

    public OlapBuilderFacts(T facts, IOlapBuilderMeasureDef... measures) {
        this(facts, Arrays.asList(measures));
    }

    public OlapBuilderFacts(String measureGroupName, T facts, IOlapBuilderMeasureDef... measures) {
        this(measureGroupName, facts, Arrays.asList(measures), false);
    }

    public OlapBuilderFacts(String measureGroupName, T facts, List<IOlapBuilderMeasureDef> measures) {
        this(measureGroupName, facts, measures, false);
    }

    @Override
    public void afterUnmarshal() {
        // Runs before super.afterUnmarshal, so the id is already set when the base class step
        // runs.
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
        }
        super.afterUnmarshal();
    }

    @Override
    public OlapBuilderFacts setupForEmptyModel() {
        // Clearing the name makes getContextVisualId fall back to the data table name, and makes
        // getName and toString return null.
        measureGroupName = null;
        return this;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return getMeasureGroupName();
    }

    @Override
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    public void setMeasureGroupName(String measureGroupName) {
        this.measureGroupName = measureGroupName;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    @Override
    @Nullable
    public OlapLevel getPartitioningLevel() {
        return partitioningLevel;
    }

    public void setPartitioningLevel(OlapLevel partitionLevel) {
        this.partitioningLevel = partitionLevel;
    }

    @Override
    @Nullable
    public String getPartitioningLevelName() {
        return partitioningLevelName;
    }

    @Override
    public OlapPartitioningType getPartitioningType() {
        return partitioningType;
    }

    @Override
    public List<IOlapBuilderMeasureDef> getMeasures() {
        return getDefinedMeasures();
    }

    @Override
    public IOlapBuilderTableListener createFactBuilder(OlapBuilderContext context, OlapRegularCube cube) {
        return new OlapBuilderFactBuilder(context, cube, this);
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderFactsDef> getValidator() {
        return new OlapBuilderFactValidator();
    }

    @Override
    public String getContextVisualId() {
        // Example: a group named "Sales" yields "Sales"; once setupForEmptyModel has cleared the
        // name, the data table's name is used instead.
        return measureGroupName != null ? measureGroupName : getDataTableName();
    }

    @Override
    public String toString() {
        return this.measureGroupName;
    }

    /**
     * Wraps the current link list in a new holder on each call; setUxMappings reads the holder's
     * list back, so the mappings passed to it must not be null.
     */
    public OlapBuilderFactsMappings getUxMappings() {
        return new OlapBuilderFactsMappings(getLinks());
    }

    public void setUxMappings(OlapBuilderFactsMappings mappings) {
        setLinks(mappings.links);
    }
}
