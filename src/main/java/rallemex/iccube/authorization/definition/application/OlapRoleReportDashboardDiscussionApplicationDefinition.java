/*
 * Names the report-dashboard discussion application, bound to XML element
 * reportDashboardDiscussion; everything else is inherited from OlapRoleApplicationDefinitionV7,
 * and the constructor is protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardDiscussion")
public class OlapRoleReportDashboardDiscussionApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardDiscussionApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardDiscussion";
    }
}
