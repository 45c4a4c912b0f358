/*
 * Holds one row describing a property at cube, dimension, hierarchy or level scope, and JAXB
 * writes it as a "row" element. The short constructor accepts null scope names and derives the
 * description only when a level name exists. The long constructor also sets origin, attribute
 * hierarchy name, cardinality and visibility, and fixes the content type to regular. Both
 * constructors copy the property name into the caption, and many interface getters return null
 * because no field backs them.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.xmla.model.discover.IXmlaMDSchemaProperty;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyContentType;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "row")
public class XmlaMDSchemaPropertyBean implements IXmlaMDSchemaProperty {

    @XmlElement(name = "CATALOG_NAME")
    private String catalogName;

    @XmlElement(name = "CUBE_NAME")
    private String cubeName;

    @XmlElement(name = "DIMENSION_UNIQUE_NAME")
    private String dimensionUniqueName;

    @XmlElement(name = "HIERARCHY_UNIQUE_NAME")
    private String hierarchyUniqueName;

    @XmlElement(name = "LEVEL_UNIQUE_NAME")
    private String levelUniqueName;

    @XmlElement(name = "PROPERTY_TYPE")
    @XmlJavaTypeAdapter(XmlaPropertyType.Adapter.class)
    private XmlaPropertyType propertyType;

    @XmlElement(name = "PROPERTY_NAME")
    private String propertyName;

    @XmlElement(name = "PROPERTY_CAPTION")
    private String propertyCaption;

    @XmlElement(name = "DATA_TYPE")
    private CdXmlaSchemaType dataType;

    @XmlElement(name = "DESCRIPTION")
    private String description;

    @XmlElement(name = "PROPERTY_CONTENT_TYPE")
    private XmlaPropertyContentType propertyContentType;

    @XmlElement(name = "PROPERTY_ORIGIN")
    @XmlJavaTypeAdapter(XmlaPropertyOrigin.Adapter.class)
    private XmlaPropertyOrigin propertyOrigin;

    @XmlElement(name = "PROPERTY_ATTRIBUTE_HIERARCHY_NAME")
    private String propertyAttributeHierarchyName;

    @XmlElement(name = "PROPERTY_CARDINALITY")
    private XmlaPropertyCardinality propertyCardinality;

    /**
     * This is a Boolean wrapper, unlike the primitive flags in the other beans, so visibility can
     * be absent; the short constructor leaves it null.
     */
    @XmlElement(name = "PROPERTY_IS_VISIBLE")
    private Boolean propertyIsVisible;

    private XmlaMDSchemaPropertyBean() {
    }

    /**
     * This constructor does not set propertyContentType, propertyOrigin,
     * propertyAttributeHierarchyName, propertyCardinality or propertyIsVisible, so they stay null.
     */
    public XmlaMDSchemaPropertyBean(String catalogName, @Nullable String cubeName, @Nullable String dimensionUniqueName, @Nullable String hierarchyUniqueName, @Nullable String levelUniqueName, XmlaPropertyType propertyType, String propertyName, CdXmlaSchemaType dataType) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.levelUniqueName = levelUniqueName;
        this.propertyType = propertyType;
        this.propertyName = propertyName;
        this.propertyCaption = propertyName;
        // The description joins the level name and the bracketed property name. For example, level
        // "[Geo].[City]" with property "Population" gives "[Geo].[City].[Population]", and a null
        // level gives a null description.
        this.description = ((levelUniqueName == null) ? null : levelUniqueName + ".[" + propertyName + "]");
        this.dataType = dataType;
    }

    public XmlaMDSchemaPropertyBean(String catalogName, String cubeName, String dimensionUniqueName, String hierarchyUniqueName, String levelUniqueName, XmlaPropertyType propertyType, String propertyName, CdXmlaSchemaType dataType, XmlaPropertyOrigin propertyOrigin, String propertyAttributeHierarchyName, XmlaPropertyCardinality propertyCardinality, Boolean propertyIsVisible) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.levelUniqueName = levelUniqueName;
        this.propertyType = propertyType;
        this.propertyName = propertyName;
        this.propertyCaption = propertyName;
        // Unlike the short constructor, this one builds the description without a null check on
        // levelUniqueName, so callers are expected to pass a level name.
        this.description = levelUniqueName + ".[" + propertyName + "]";
        this.dataType = dataType;
        // Every row built by this constructor gets the regular content type, whatever its origin
        // or property type.
        this.propertyContentType = XmlaPropertyContentType.MD_PROPTYPE_REGULAR;
        this.propertyOrigin = propertyOrigin;
        this.propertyAttributeHierarchyName = propertyAttributeHierarchyName;
        this.propertyCardinality = propertyCardinality;
        this.propertyIsVisible = propertyIsVisible;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public String getSchemaName() {
        return null;
    }

    @Override
    public String getCubeName() {
        return cubeName;
    }

    @Override
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    @Override
    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    @Override
    public String getMemberUniqueName() {
        return null;
    }

    @Override
    public XmlaPropertyType getPropertyType() {
        return propertyType;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * This reads through getPropertyName rather than the propertyCaption field. The two agree for
     * both constructors, since each sets the caption from the name.
     */
    @Override
    public String getPropertyCaption() {
        return getPropertyName();
    }

    @Override
    public CdXmlaSchemaType getDataType() {
        return dataType;
    }

    /**
     * The four character-length, precision and scale getters have no backing fields, so they
     * return null for every property row.
     */
    @Override
    public Integer getCharacterMaximumLength() {
        return null;
    }

    @Override
    public Integer getCharacterOctetLength() {
        return null;
    }

    @Override
    public Integer getNumericPrecision() {
        return null;
    }

    @Override
    public Short getNumericScale() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public XmlaPropertyContentType getPropertyContentType() {
        return propertyContentType;
    }

    /**
     * The SQL column name, language and MIME type are likewise not stored, so each row reports
     * null for them.
     */
    @Override
    public String getSqlColumnName() {
        return null;
    }

    @Override
    public CdLanguageIdentifier getLanguage() {
        return null;
    }

    @Override
    public XmlaPropertyOrigin getPropertyOrigin() {
        return propertyOrigin;
    }

    @Override
    public String getPropertyAttributeHierarchyName() {
        return propertyAttributeHierarchyName;
    }

    @Override
    public XmlaPropertyCardinality getPropertyCardinality() {
        return propertyCardinality;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public Boolean getPropertyIsVisible() {
        return propertyIsVisible;
    }

    /**
     * Visibility as an enum and cube source are never stored, so visibility is carried only by
     * getPropertyIsVisible.
     */
    @Override
    public XmlaPropertyVisibility getPropertyVisibility() {
        return null;
    }

    @Override
    public XmlaCubeSource getCubeSource() {
        return null;
    }

}
