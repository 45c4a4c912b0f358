/*
 * Names the report-dashboard page-components application, bound to XML element
 * reportDashboardPageComponents; everything else is inherited from
 * OlapRoleApplicationDefinitionV7, and the constructor is protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardPageComponents")
public class OlapRoleReportDashboardPageComponentsApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardPageComponentsApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardPageComponents";
    }
}
