/*
 * Names the report-dashboard themes application, bound to XML element reportDashboardThemes;
 * everything else is inherited from OlapRoleApplicationDefinitionV7, and the constructor is
 * protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardThemes")
public class OlapRoleReportDashboardThemesApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardThemesApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardThemes";
    }
}
