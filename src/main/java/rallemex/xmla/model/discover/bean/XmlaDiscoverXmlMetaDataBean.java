/*
 * Builds the single "row" of an XML metadata discover. It is a fixed Server document that embeds
 * the server id, the version and a Databases list. Catalog names are first passed through a
 * character filter, and only names with none of the listed characters are written out.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverXmlMetaData;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@XmlRootElement(name = "row")
public class XmlaDiscoverXmlMetaDataBean implements IXmlaDiscoverXmlMetaData {
    public static final Logger XMLA_REQUEST = Logger.getLogger("icCube.xmla.request");

    @XmlElement(name = "METADATA")
    private String metaData;

    private XmlaDiscoverXmlMetaDataBean() {
    }

    public XmlaDiscoverXmlMetaDataBean(String serverId, String version, List<String> catalogs) {
        // Runs the filter first, so the names put into the XML below never contain angle brackets,
        // quotes or the other listed characters.
        List<String> catalogsF = filterForSpecialCharacter(catalogs);

        String databases = "";
        // Tests the unfiltered list, so when every name is dropped, an empty Databases element is
        // still written. When the input list is empty, no Databases element is written at all.
        if (!catalogs.isEmpty()) {
            databases += "        <Databases>";
            for (String catalog : catalogsF) {
                // The same name fills both Name and ID. For example, "Sales" gives
                // <Database><Name>Sales</Name><ID>Sales</ID></Database>.
                databases += "<Database><Name>" + catalog + "</Name><ID>" + catalog + "</ID></Database>";
            }
            databases += "</Databases>\n";
        }

        metaData = "<xars:METADATA xmlns=\"http://schemas.microsoft.com/analysisservices/2003/engine\"\n" +
                "               xmlns:xars=\"urn:schemas-microsoft-com:xml-analysis:rowset\">\n" +
                "    <Server>\n" +
                "        <Name>" + serverId + "</Name>\n" +
                "        <ID>" + serverId + "</ID>\n" +
                "        <Version>" + version + "</Version>\n" +
                "        <Edition>Developer64</Edition>\n" +
                databases +
                "    </Server>\n" +
                "</xars:METADATA>";
    }

    // Drops database names containing characters that are not allowed in the metadata output.
    private List<String> filterForSpecialCharacter(List<String> databases) {
        try {
            String regex = "[.,;'`:/\\\\*|?\"%$!+=()\\[\\]{}<>]";
            // Matches any single character from the bracketed set. For example, "sales.eu" is
            // rejected for its dot, while "Sales_EU" and "sales-eu" pass.
            final Pattern pattern = Pattern.compile("[.,;'`:/\\\\*|?\"%$!+=()\\[\\]{}<>]");

            List<String> databasesF = new ArrayList<>();
            for (String database : databases) {
                Matcher matcher = pattern.matcher(database);
                // find() looks anywhere in the name, so one listed character at any position drops
                // the name.
                if (!matcher.find()) {
                    databasesF.add(database);
                }
            }
            return databasesF;
        } catch (Exception ex) {
            XMLA_REQUEST.error("XMLA databases name error", ex);
            return Collections.emptyList();
        }
    }

    @Override
    public String getMetaData() {
        return metaData;
    }

}
