/*
 * Models a calculated member with its unique name, formula and optional cell properties, bound to
 * a calculatedMember XML element, and renders it as a CREATE CALCULATED MEMBER statement. Formula
 * and cell properties may be read either as attributes or as child elements. The listener hooks
 * merge the two forms into the element fields after reading and keep only the element form for
 * writing.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.validation.OlapBuilderCalcMemberValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "calculatedMember")
public class OlapBuilderCalcMember implements IOlapBuilderCalcMemberDef, IOlapBuilderJaxbListener {
    public final static CdProperty NAME            = new CdReadWriteProperty(OlapBuilderCalcMember.class, "name");
    public final static CdProperty FORMULA         = new CdReadWriteProperty(OlapBuilderCalcMember.class, "formula");
    public final static CdProperty CELL_PROPERTIES = new CdReadWriteProperty(OlapBuilderCalcMember.class, "cellProperties");
    
    @XmlAttribute(required = true, name = "uniqueName")
    private String name;
    /**
     * Attribute form of the formula, used only as a fallback in afterUnmarshal; _cellProperties
     * plays the same role for cellProperties.
     */
    @XmlAttribute(required = true, name = "formula")
    private String _formula;
    @XmlElement(required = true, name = "formula")
    private String formula;
    
    @XmlAttribute(required = false, name = "cellProperties")
    @Nullable
    private String _cellProperties;
    @XmlElement(required = false, name = "cellProperties")
    @Nullable
    private String cellProperties;
    
    public OlapBuilderCalcMember() {
    }
    
    public OlapBuilderCalcMember(String uniqueName, String formula) {
        this(uniqueName, formula, null);
    }
    
    public OlapBuilderCalcMember(String uniqueName, String formula, @Nullable String cellProperties) {
        this.name = uniqueName;
        this.formula = formula;
        this.cellProperties = cellProperties;
    }
    
    @Override
    public void beforeMarshal() {
        // Clearing the attribute copies means a marshalled calculatedMember carries formula and
        // cellProperties only as child elements.
        _formula = null;
        _cellProperties = null;
    }
    
    @Override
    public void afterUnmarshal() {
        // Element content wins when both forms are present; the attribute value is used only when
        // no element value was read.
        if (formula == null) {
            formula = _formula;
        }
        if (cellProperties == null) {
            cellProperties = _cellProperties;
        }
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getFormula() {
        return formula;
    }
    
    public void setFormula(String formula) {
        this.formula = formula;
    }
    
    @Override
    @Nullable
    public String getCellProperties() {
        return cellProperties;
    }
    
    public void setCellProperties(@Nullable String cellProperties) {
        this.cellProperties = cellProperties;
    }
    
    @Override
    public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderCalcMemberDef> getValidator() {
        return new OlapBuilderCalcMemberValidator();
    }
    
    @Override
    public String getContextVisualId() {
        return name;
    }
    
    @Override
    public void asCreateStatement(StringBuilder sb, @Nullable String cube) {
        // The name is appended unchanged, so any brackets must already be part of it. For example,
        // cube Sales, name [Measures].[Margin], formula [a]-[b] and blank cell properties give
        // CREATE CALCULATED MEMBER [Sales].[Measures].[Margin] AS [a]-[b] followed by a newline;
        // cell properties FORMAT_STRING='0.0' would add , FORMAT_STRING='0.0' before the newline.
        sb
                .append("CREATE CALCULATED MEMBER ").append(cube == null ? "" : "[" + cube + "].").append(name)
                .append(" AS ").append(formula)
                .append(CdStringUtils.isNullOrBlank(cellProperties) ? "" : ", " + cellProperties)
                .append("\n");
    }
}
