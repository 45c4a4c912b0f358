/*
 * Carries a list of dimension link definitions as one value, for reading and writing a facts
 * object's links.
 */
package rallemex.iccube.builder.datasource.facts;

import java.util.List;

public class OlapBuilderFactsMappings {

    public final List<OlapBuilderLinkXmlDefinition> links;

    public OlapBuilderFactsMappings(List<OlapBuilderLinkXmlDefinition> links) {
        this.links = links;
    }
}
