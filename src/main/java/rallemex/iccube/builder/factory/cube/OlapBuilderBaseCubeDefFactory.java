/*
 * Holds the name, description and fact-aggregation flag shared by cube definition factories, bound
 * to XML elements and an attribute, plus the file the definition was read from, which is kept out
 * of the XML. The cube name also serves as the generic name and as the visual id in contexts,
 * which falls back to the file name when no cube name is set.
 */
package rallemex.iccube.builder.factory.cube;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderBaseCubeDefFactory implements IOlapBuilderCubeDefFactory, IOlapBuilderNamedDef {
    /**
     * Property descriptors, one for each persisted value, naming the bound fields.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseCubeDefFactory.class, "cubeName");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseCubeDefFactory.class, "cubeDescription");
    public static final CdProperty AGGREGATE_DATA_SOURCE_FACTS = new CdReadWriteProperty(OlapBuilderBaseCubeDefFactory.class, "aggregateDataSourceFacts");

    @XmlElement(name = "cubeName", required = true)
    private String cubeName;
    @XmlElement(name = "cubeDescription", required = true)
    private String cubeDescription;
    @XmlAttribute(name = "aggregateDataSourceFacts", required = true)
    private boolean aggregateDataSourceFacts;

    /**
     * Not serialized; it is set from outside so that the context id can name the source file when
     * the cube name is absent.
     */
    @XmlTransient
    @Nullable
    protected File xmlFile;

    /**
     * Leaves the fields at their defaults: null name and description, and false for aggregation.
     */
    @SuppressWarnings("unused")
    protected OlapBuilderBaseCubeDefFactory() {
    }

    public OlapBuilderBaseCubeDefFactory(
            String cubeName,
            String cubeDescription,
            boolean aggregateDataSourceFacts
    ) {
        this.cubeName = cubeName;
        this.cubeDescription = cubeDescription;
        this.aggregateDataSourceFacts = aggregateDataSourceFacts;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public String getName() {
        return getCubeName();
    }

    @Override
    public String getCubeName() {
        return cubeName;
    }

    @Override
    public String getCubeDescription() {
        return cubeDescription;
    }

    public boolean isAggregateDataSourceFacts() {
        return aggregateDataSourceFacts;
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

    /**
     * With cubeName null and the file sales.xml, this gives "sales.xml". With both null it gives
     * the literal string "null", so the id is never null.
     */
    @Override
    public String getContextVisualId() {
        if (cubeName != null) {
            return cubeName;
        }
        return xmlFile == null ? "null" : xmlFile.getName();
    }
}
