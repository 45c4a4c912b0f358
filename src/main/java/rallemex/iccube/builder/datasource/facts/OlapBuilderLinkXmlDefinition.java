/*
 * Binds one dimension, by its id, to the data-view links that join facts to it, as a JAXB "link"
 * element. The static sort reorders a list of these to follow a given dimension order.
 */
package rallemex.iccube.builder.datasource.facts;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataViewLinks;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XmlRootElement(name = "link")
public final class OlapBuilderLinkXmlDefinition {

    @XmlAttribute(required = true)
    private final String dimensionId;
    @XmlElement(name = "viewLinks", required = true, type = OlapBuilderDataViewLinks.class)
    private final IOlapBuilderDataViewLinksDef link;

    /**
     * JAXB needs a no-arg constructor; the id and the link stay null until they are unmarshalled.
     */
    private OlapBuilderLinkXmlDefinition() {
        this(null, "?", null);
    }

    public OlapBuilderLinkXmlDefinition(String dimensionId, String dimensionName, IOlapBuilderDataViewLinksDef link) {
        this.dimensionId = dimensionId;
        this.link = link;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public IOlapBuilderDataViewLinksDef getLink() {
        return link;
    }

    /**
     * True when there is no link object or the link itself reports empty.
     */
    public boolean isEmpty() {
        return this.link == null || this.link.isEmpty();
    }

    /**
     * Sorts in place by each link's dimension position. For example, dimensions [A, B, C] and
     * links [C, A] give [A, C]. If two dimensions share an id, the later position is used, and
     * links on the same dimension keep their relative order because List.sort is stable.
     */
    public static void sort(List<OlapBuilderLinkXmlDefinition> links, List<IOlapBuilderDimensionDef> dimensions) {
        Map<String, Integer> dimensionPositions = new HashMap<>();
        for (int ii = 0; ii < dimensions.size(); ii++) {
            IOlapBuilderDimensionDef dim = dimensions.get(ii);
            dimensionPositions.put(dim.getId(), ii);
        }

        // All or nothing: if any link has a null id, or an id not found among the dimensions, the
        // list is left exactly as given.
        boolean ok = true;
        for (OlapBuilderLinkXmlDefinition link : links) {
            if (link.dimensionId == null || !dimensionPositions.containsKey(link.dimensionId)) {
                ok = false;
                break;
            }
        }

        if (!ok) {
            return;
        }

        links.sort((l1, l2) -> {
            Integer p1 = l1.dimensionId != null ? dimensionPositions.get(l1.dimensionId) : null;
            Integer p2 = l2.dimensionId != null ? dimensionPositions.get(l2.dimensionId) : null;

            if (p1 != null && p2 != null) {
                return Integer.compare(p1, p2);
            } else {
                return 0;
            }
        });
    }

    @Override
    public String toString() {
        return link.getType().name() + " : " + dimensionId;
    }
}
