/*
 * Names the report-dashboard widget-templates application, bound to XML element
 * reportDashboardWidgetTemplates; everything else is inherited from
 * OlapRoleApplicationDefinitionV7, and the constructor is protected.
 */
package rallemex.iccube.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportDashboardWidgetTemplates")
public class OlapRoleReportDashboardWidgetTemplatesApplicationDefinition extends OlapRoleApplicationDefinitionV7 {
    protected OlapRoleReportDashboardWidgetTemplatesApplicationDefinition() {
    }

    @Override
    public String getName() {
        return "app.reportDashboardWidgetTemplates";
    }
}
