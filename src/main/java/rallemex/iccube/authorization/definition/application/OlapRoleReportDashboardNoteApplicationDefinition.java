/*
 * Names the report-dashboard note application, bound to XML element reportDashboardNote;
 * everything else is inherited from OlapRoleApplicationDefinitionV7, and the constructor is
 * protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardNote")
public class OlapRoleReportDashboardNoteApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardNoteApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardNote";
    }
}
