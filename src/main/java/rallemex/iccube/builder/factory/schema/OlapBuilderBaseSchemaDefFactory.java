/*
 * Base for schema definition factories. The revision number is an optional XML attribute, while
 * the source file and the raw XML text are transient and set from outside after loading. The
 * schema name serves both as the generic name and as toString. The context id uses only the file
 * name, or the string "null" when no file is set.
 */
package rallemex.iccube.builder.factory.schema;

import rallemex.common.repository.CdXmlBean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseSchemaDefFactory implements CdXmlBean, IOlapBuilderSchemaDefFactory {
    @XmlTransient
    @Nullable
    protected File xmlFile;
    @XmlTransient
    @Nullable
    protected String xmlDefinition;
    /**
     * Stays 0 when the attribute is absent from the XML.
     */
    @XmlAttribute(name = "revisionNumber", required = false)
    private int revisionNumber;

    protected OlapBuilderBaseSchemaDefFactory() {
    }

    @Override
    @XmlTransient
    public void setXmlFile(File xmlFile) {
        this.xmlFile = xmlFile;
    }

    @Override
    @Nullable
    public File getXmlFile() {
        return xmlFile;
    }

    @Override
    public void setXmlDefinition(String definition) {
        xmlDefinition = definition;
    }

    @Override
    public String getContextVisualId() {
        return xmlFile == null ? "null" : xmlFile.getName();
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public String getName() {
        return getSchemaName();
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    @Override
    public String toString() {
        return getSchemaName();
    }
}
