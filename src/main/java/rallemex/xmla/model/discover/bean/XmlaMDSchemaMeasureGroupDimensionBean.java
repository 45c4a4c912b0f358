/*
 * Holds one row describing how a dimension relates to a measure group in a cube, and JAXB writes
 * it as a "row" element whose children take the names given by @XmlElement. All stored values are
 * set once by the public constructor and are then only read through the interface getters, because
 * the class has no setters. Schema name and dimension visibility have no backing field, so their
 * getters always return null.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroupDimension;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The root element is named "row", as in the member and property beans here, so the element name
 * alone does not show which rowset a row belongs to.
 */
@XmlRootElement(name = "row")
public class XmlaMDSchemaMeasureGroupDimensionBean implements IXmlaMDSchemaMeasureGroupDimension {

    @XmlElement(name = "CATALOG_NAME")
    private String catalogName;

    @XmlElement(name = "CUBE_NAME")
    private String cubeName;

    @XmlElement(name = "MEASUREGROUP_NAME")
    private String measureGroupName;

    /**
     * Both cardinality fields are copied from the constructor as given; nothing here checks them
     * against each other or against the measure group.
     */
    @XmlElement(name = "MEASUREGROUP_CARDINALITY")
    private XmlaPropertyCardinality measureGroupCardinality;

    @XmlElement(name = "DIMENSION_UNIQUE_NAME")
    private String dimensionUniqueName;

    @XmlElement(name = "DIMENSION_CARDINALITY")
    private XmlaPropertyCardinality dimensionCardinality;

    /**
     * These two flags are primitive booleans, so a row created through the JAXB constructor
     * without these elements reads as false rather than absent.
     */
    @XmlElement(name = "DIMENSION_IS_VISIBLE")
    private boolean dimensionIsVisible;

    @XmlElement(name = "DIMENSION_IS_FACT_DIMENSION")
    private boolean dimensionIsFactDimension;

    /**
     * Path and granularity are plain strings passed through unchanged; the class does not parse or
     * check their format.
     */
    @XmlElement(name = "DIMENSION_PATH")
    private String dimensionPath;

    @XmlElement(name = "DIMENSION_GRANULARITY")
    private String dimensionGranularity;

    /**
     * No-argument constructor required by JAXB.
     */
    private XmlaMDSchemaMeasureGroupDimensionBean() {
    }

    /**
     * Apart from the JAXB constructor above, this class is built only through this constructor.
     */
    public XmlaMDSchemaMeasureGroupDimensionBean(String catalogName, String cubeName, String measureGroupName, XmlaPropertyCardinality measureGroupCardinality, String dimensionUniqueName, XmlaPropertyCardinality dimensionCardinality, boolean dimensionIsVisible, boolean dimensionIsFactDimension, String dimensionPath, String dimensionGranularity) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
        this.measureGroupCardinality = measureGroupCardinality;
        this.dimensionUniqueName = dimensionUniqueName;
        this.dimensionCardinality = dimensionCardinality;
        this.dimensionIsVisible = dimensionIsVisible;
        this.dimensionIsFactDimension = dimensionIsFactDimension;
        this.dimensionPath = dimensionPath;
        this.dimensionGranularity = dimensionGranularity;
    }

    @Override
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    public XmlaPropertyCardinality getMeasureGroupCardinality() {
        return measureGroupCardinality;
    }

    @Override
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    public XmlaPropertyCardinality getDimensionCardinality() {
        return dimensionCardinality;
    }

    @Override
    public boolean getDimensionIsVisible() {
        return dimensionIsVisible;
    }

    @Override
    public boolean getDimensionIsFactDimension() {
        return dimensionIsFactDimension;
    }

    @Override
    public String getDimensionPath() {
        return dimensionPath;
    }

    @Override
    public String getDimensionGranularity() {
        return dimensionGranularity;
    }

    /**
     * No field backs this getter, so every row reports a null visibility value; the visible flag
     * comes only from getDimensionIsVisible.
     */
    @Override
    public XmlaPropertyVisibility getDimensionVisibility() {
        return null;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    /**
     * No schema name is stored, so each row is identified only by its catalog and cube names.
     */
    @Override
    public String getSchemaName() {
        return null;
    }

    @Override
    public String getCubeName() {
        return cubeName;
    }
}
