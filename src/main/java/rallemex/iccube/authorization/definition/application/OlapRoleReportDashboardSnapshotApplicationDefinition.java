/*
 * Names the report-dashboard snapshot application, bound to XML element reportDashboardSnapshot;
 * everything else is inherited from OlapRoleApplicationDefinitionV7, and the constructor is
 * protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardSnapshot")
public class OlapRoleReportDashboardSnapshotApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardSnapshotApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardSnapshot";
    }
}
