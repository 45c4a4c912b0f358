/*
 * Holds one named set row of a cube, with JAXB mapping its fields to elements through @XmlElement.
 * It stores the set's name, scope, expression, dimensions, caption, display folder and evaluation
 * context. Unlike the other row beans here, it has no @XmlRootElement and its no-argument
 * constructor is public. The caption falls back to the set name when blank, and the schema name
 * always reads as null.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaSet;
import rallemex.xmla.model.types.XmlaSetEvaluationContext;
import rallemex.xmla.model.types.XmlaSetScope;

import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

public class XmlaMDSchemaSetBean implements IXmlaMDSchemaSet {

    @XmlElement(name = "CATALOG_NAME")
    private String catalogName;

    @XmlElement(name = "CUBE_NAME")
    private String cubeName;

    @XmlElement(name = "SET_NAME")
    private String setName;

    @XmlElement(name = "SCOPE")
    private XmlaSetScope scope;

    @XmlElement(name = "DESCRIPTION")
    private String description;

    @XmlElement(name = "EXPRESSION")
    private String expression;

    /**
     * The dimensions are held as one string and passed through unchanged, and the class neither
     * splits nor checks it.
     */
    @XmlElement(name = "DIMENSIONS")
    private String dimensions;

    @XmlElement(name = "SET_CAPTION")
    private String setCaption;

    @XmlElement(name = "SET_DISPLAY_FOLDER")
    private String setDisplayFolder;

    @XmlElement(name = "SET_EVALUATION_CONTEXT")
    private XmlaSetEvaluationContext setEvaluationContext;

    /**
     * This constructor leaves every field null, and because the class has no setters, only JAXB
     * unmarshalling can fill such an instance.
     */
    public XmlaMDSchemaSetBean() {
    }

    public XmlaMDSchemaSetBean(String catalogName, String cubeName, String setName, XmlaSetScope scope, String description, String expression, String dimensions, @Nullable String setCaption, String setDisplayFolder, XmlaSetEvaluationContext setEvaluationContext) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.setName = setName;
        this.scope = scope;
        this.description = description;
        this.expression = expression;
        this.dimensions = dimensions;
        // A null or blank caption falls back to the set name. For example, a null caption with the
        // name "TopCities" yields the caption "TopCities".
        this.setCaption = CdStringUtils.isNullOrBlank(setCaption) ? setName : setCaption;
        this.setDisplayFolder = setDisplayFolder;
        this.setEvaluationContext = setEvaluationContext;
    }

    @Override
    public String getSetName() {
        return setName;
    }

    @Override
    public XmlaSetScope getScope() {
        return scope;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public String getDimensions() {
        return dimensions;
    }

    @Override
    public String getSetCaption() {
        return setCaption;
    }

    @Override
    public String getSetDisplayFolder() {
        return setDisplayFolder;
    }

    @Override
    public XmlaSetEvaluationContext getSetEvaluationContext() {
        return setEvaluationContext;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    /**
     * No schema name is stored, so a set is identified only by its catalog, cube and set name.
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
