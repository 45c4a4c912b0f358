/*
 * Carries the mode and compression for serialized tidy results, bound from XML through direct
 * field access. Neither constructor checks its arguments; validate is the step that rejects a
 * missing value. It tests mode before compression, so an object missing both reports the mode.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceCompression;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "resultSerializationConfiguration")
public class OlapEngineResultSerializationConfiguration {

    @XmlElement(name = "mode", required = true)
    private OlapSerializedTidyResourceMode mode;

    @XmlElement(name = "compression", required = true)
    private OlapSerializedTidyResourceCompression compression;

    /**
     * Protected for JAXB; code outside this package and its subclasses goes through the
     * two-argument constructor.
     */
    protected OlapEngineResultSerializationConfiguration() {
        // JAXB
    }

    public OlapEngineResultSerializationConfiguration(OlapSerializedTidyResourceMode mode,
                                                      OlapSerializedTidyResourceCompression compression) {
        this.mode = mode;
        this.compression = compression;
    }

    public OlapSerializedTidyResourceMode getMode() {
        return mode;
    }

    public OlapSerializedTidyResourceCompression getCompression() {
        return compression;
    }

    /**
     * Both elements are marked required, but this check is what turns an absent element into a
     * COMPONENT_IS_MISSING error. An absent element leaves the field null after unmarshalling.
     */
    public void validate() throws OlapConfigurationException {

        if (mode == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "Result serialization mode");
        }

        if (compression == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "Result serialization compression");
        }
    }

}
