/*
 * Names the report-dashboard localizations application, bound to XML element
 * reportDashboardLocalizations; everything else is inherited from OlapRoleApplicationDefinitionV7,
 * and the constructor is protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardLocalizations")
public class OlapRoleReportDashboardLocalizationsApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardLocalizationsApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardLocalizations";
    }
}
