/*
 * Builds the single "row" answer for a CSDL metadata discover. It is a fixed metadata document in
 * which only the bi:Version attribute comes from the caller. The other interface getters return
 * constants, and only METADATA is written out.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverCsdlMetaData;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@XmlRootElement(name = "row")
public class XmlaDiscoverCsdlMetaDataBean implements IXmlaDiscoverCsdlMetaData {
    public static final Logger XMLA_REQUEST = Logger.getLogger("icCube.xmla.request");

    @XmlElement(name = "METADATA")
    private String metaData;

    /**
     * No-argument constructor required by JAXB.
     */
    private XmlaDiscoverCsdlMetaDataBean() {
    }

    /**
     * The version is inserted unescaped into an attribute value. The Schema element is always
     * empty, with the namespace fixed to Sandbox, whatever the catalog or perspective.
     */
    public XmlaDiscoverCsdlMetaDataBean(String version) {
        this.metaData = "<xars:METADATA xmlns=\"http://schemas.microsoft.com/analysisservices/2003/engine\"\n" +
                "               xmlns:xars=\"urn:schemas-microsoft-com:xml-analysis:rowset\">\n" +
                "    <Schema xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\"" +
                "            xmlns:edm_annotation=\"http://schemas.microsoft.com/ado/2009/02/edm/annotation\"" +
                "            xmlns:bi=\"http://schemas.microsoft.com/sqlbi/2010/10/edm/extensions\"" +
                "            bi:Version=\"" + version + "\"" +
                "            Namespace=\"Sandbox\">\n" +
                "    </Schema>\n" +
                "</xars:METADATA>";


    }

    @Override
    public String getMetaData() {
        return metaData;
    }

    /**
     * This and the next four getters return fixed values: null or false, whatever was built. They
     * are not JAXB-mapped, so they add nothing to the output.
     */
    @Override
    public String getCatalogName() {
        return null;
    }

    @Override
    public String getPerspectiveName() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public boolean getIgnoreTranslations() {
        return false;
    }

    @Override
    public boolean getPrintAllTranslations() {
        return false;
    }

}
