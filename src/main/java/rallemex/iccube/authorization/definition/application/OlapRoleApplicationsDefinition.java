/*
 * Holds a role's per-application permission list, maps it to and from the XML "applications"
 * element, and repairs it so each known application is present. createAllApplications is the
 * single catalogue of application instances, and fromName, the all-enabled and all-disabled
 * builders and the edition repair all build on it. getPermissions, getValidatedPermissions, equals
 * and hashCode work on a copy sorted by name. getPermissionsForUX and the PERMISSIONS property
 * first rebuild the field itself from the catalogue. After unmarshalling, entries whose isV7 is
 * true are dropped and missing applications are appended, with the dashboard-derived ones built
 * from the stored dashboard entry.
 */
package rallemex.iccube.authorization.definition.application;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.application.OlapRoleApplicationsDefinitionValidator;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "applications")
public class OlapRoleApplicationsDefinition
        implements IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, OlapRoleApplicationsDefinition>,
                   IOlapRoleConstraintDefaultValueDefinition,
                   IOlapRoleNamedDefinition,
                   IOlapBuilderJaxbListener {
    /**
     * Property accessor whose getter repairs the list with fixPermissionsForEdition before
     * returning it, so readers through this property see the rebuilt field in catalogue order
     * rather than the sorted copy.
     */
    public static final CdProperty PERMISSIONS =
            new CdReadWriteProperty(OlapRoleApplicationsDefinition.class, "permissions") {
                @Override
                public Object get(Object bean) throws IllegalArgumentException {
                    OlapRoleApplicationsDefinition me = (OlapRoleApplicationsDefinition) bean;
                    me.fixPermissionsForEdition();
                    return me.permissions;
                }
            };

    /**
     * Each listed type maps one XML child element to its subclass; this set is wider than the
     * catalogue in createAllApplications, so unmarshalling accepts element types that edition
     * repair does not rebuild.
     */
    @XmlElementRefs({
            @XmlElementRef(type = OlapRoleMonitoringApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleAlertApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleBuilderApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleMdxIdeApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDocManagementApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardApplicationApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportGadgetApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardDataSourcesApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleXmlaApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleGviApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleUxApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardDiscussionApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardNoteApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardSnapshotApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardThemesApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardWidgetTemplatesApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardLocalizationsApplicationDefinition.class),

            @XmlElementRef(type = OlapRoleReportDashboardPageComponentsApplicationDefinition.class),
    })
    @Nullable
    private List<OlapRoleApplicationDefinition> permissions;

    public OlapRoleApplicationsDefinition() {
    }

    /**
     * Stores the given list itself, not a copy, so clearPermissions also empties the caller's
     * list.
     */
    public OlapRoleApplicationsDefinition(List<OlapRoleApplicationDefinition> permissions) {
        this.permissions = permissions;
    }

    /**
     * Finds the catalogue entry whose getName equals name and asks it for a new instance of its
     * own type holding features; for example "app.builder" yields an
     * OlapRoleBuilderApplicationDefinition. A name outside the twelve catalogue entries, null
     * included, throws RuntimeException.
     */
    public static OlapRoleApplicationDefinition fromName(String name, List<OlapRoleApplicationFeatureDefinition> features) {
        List<OlapRoleApplicationDefinition> apps = createAllApplications();

        for (OlapRoleApplicationDefinition app : apps) {
            if (app.getName().equals(name)) {
                return app.create(features);
            }
        }
        throw new RuntimeException("internal error: missing application for [" + name + "]");
    }

    /**
     * Builds fresh instances on every call, so callers may change the returned list and its
     * entries; this order is the order getPermissionsForUX returns after repair.
     */
    private static List<OlapRoleApplicationDefinition> createAllApplications() {
        List<OlapRoleApplicationDefinition> applications = new ArrayList<>();
        applications.add(new OlapRoleXmlaApplicationDefinition());
        applications.add(new OlapRoleGviApplicationDefinition());
        applications.add(new OlapRoleUxApplicationDefinition());

        applications.add(new OlapRoleMdxIdeApplicationDefinition());

        applications.add(new OlapRoleBuilderApplicationDefinition());

        applications.add(new OlapRoleReportDocManagementApplicationDefinition());

        applications.add(new OlapRoleMonitoringApplicationDefinition());
        applications.add(new OlapRoleAlertApplicationDefinition());

        applications.add(new OlapRoleReportDashboardApplicationDefinition());
        applications.add(new OlapRoleReportDashboardApplicationApplicationDefinition());
        applications.add(new OlapRoleReportGadgetApplicationDefinition());
        applications.add(new OlapRoleReportDashboardDataSourcesApplicationDefinition());

        return applications;
    }

    /**
     * One permission per catalogue entry via createAsDisabled, in catalogue order; edition repair
     * uses it when no permissions exist at all.
     */
    public static List<OlapRoleApplicationDefinition> createAllPermissionsAsDisabled() {
        List<OlapRoleApplicationDefinition> myPermissions = new ArrayList<>();

        List<OlapRoleApplicationDefinition> applications = createAllApplications();
        for (OlapRoleApplicationDefinition application : applications) {
            myPermissions.add(application.createAsDisabled());
        }

        return myPermissions;
    }

    /**
     * Same as the disabled variant but through createAsEnabled.
     */
    public static List<OlapRoleApplicationDefinition> createAllPermissionsAsEnabled() {
        List<OlapRoleApplicationDefinition> myPermissions = new ArrayList<>();

        List<OlapRoleApplicationDefinition> applications = createAllApplications();
        for (OlapRoleApplicationDefinition application : applications) {
            myPermissions.add(application.createAsEnabled());
        }

        return myPermissions;
    }

    @Override
    public void setupConstrainedDefaultValues(@Nullable Object owner) {
        if (owner instanceof OlapRoleDefinition) {
            OlapRoleDefinition role = (OlapRoleDefinition) owner;

            if (role.isFullControl()) {
                permissions = createAllPermissionsAsEnabled();
                return;
            }
        }

        permissions = createAllPermissionsAsEnabled();
    }

    @Override
    public String getName() {
        return "Applications";
    }

    @Nullable
    private List<OlapRoleApplicationDefinition> getSortedPermissions() {
        List<OlapRoleApplicationDefinition> localPermissions = permissions;

        if (localPermissions == null) {
            return localPermissions;
        }

        List<OlapRoleApplicationDefinition> sortedPermissions = new ArrayList<>();

        for (OlapRoleApplicationDefinition localPermission : localPermissions) {
            sortedPermissions.add(localPermission);
        }

        Collections.sort(sortedPermissions, new Comparator<OlapRoleApplicationDefinition>() {
            @Override
            public int compare(OlapRoleApplicationDefinition o1, OlapRoleApplicationDefinition o2) {
                String name1 = o1.getName();
                String name2 = o2.getName();
                return name1.compareTo(name2);
            }
        });
        return sortedPermissions;
    }

    /**
     * Empties the list in place; a null field stays null.
     */
    public void clearPermissions() {
        if (permissions != null) {
            permissions.clear();
        }
    }

    /**
     * Repairs the field first, so the result is never null and follows catalogue order, not name
     * order; the returned list is the field itself.
     */
    public List<OlapRoleApplicationDefinition> getPermissionsForUX() {
        fixPermissionsForEdition();
        return permissions;
    }

    @Nullable
    public List<OlapRoleApplicationDefinition> getPermissions() {
        return getSortedPermissions();
    }

    @Nullable
    public OlapRoleApplicationDefinition getPermissions(String appName) {
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();

        if (fixedPermissions != null) {
            for (OlapRoleApplicationDefinition permission : fixedPermissions) {
                if (appName.equals(permission.getName())) {
                    return permission;
                }
            }
        }
        return null;
    }

    /**
     * Like getPermissions, but a null field is a programming error; an empty list passes.
     */
    public List<OlapRoleApplicationDefinition> getValidatedPermissions() {
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();

        if (fixedPermissions == null) {
            throw new CdProgrammingException("internal error: missing applications permissions");
        }

        return fixedPermissions;
    }

    /**
     * A null or empty field becomes the all-disabled catalogue. Otherwise each fresh catalogue
     * instance is handed the current list through fixForEdition, and the field is replaced by
     * those instances, so it then holds exactly one entry per catalogue application, in catalogue
     * order, and stored entries of other types are no longer in it.
     */
    private void fixPermissionsForEdition() {
        if (permissions == null || permissions.isEmpty()) {
            permissions = createAllPermissionsAsDisabled();
        } else {
            List<OlapRoleApplicationDefinition> applications = createAllApplications();

            for (OlapRoleApplicationDefinition application : applications) {
                application.fixForEdition(permissions);
            }

            permissions = applications;
        }
    }

    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleApplicationsDefinition> getValidator() {
        return new OlapRoleApplicationsDefinitionValidator();
    }

    @Override
    public String getContextVisualId() {
        return String.valueOf(getName());
    }

    /**
     * Copies each entry through its own copy method; a null field gives a copy with an empty list,
     * which equals treats as different from its null source.
     */
    public OlapRoleApplicationsDefinition copy() {
        List<OlapRoleApplicationDefinition> clone = new ArrayList<>();

        if (permissions != null) {
            for (OlapRoleApplicationDefinition permission : permissions) {
                clone.add(permission.copy());
            }
        }
        return new OlapRoleApplicationsDefinition(clone);
    }

    @Override
    public void beforeMarshal() {
    }

    @Override
    public void afterUnmarshal() {
        if (permissions != null) {
            // kept mutable: the fixes below add missing applications
            permissions = new ArrayList<>(permissions.stream()
                    .filter(p -> !p.isV7())
                    .toList());
        }

        // fix missing UX
        fixMissingUx();

        // fix missing ALERT
        fixMissingAlert();

        // fix missing DASHBOARD
        fixMissingDashboard();
        // Runs after the dashboard repair, like the two below, so getPermissions sees the entry
        // that repair may have just added.
        fixMissingDashboardDataSources();

        // fix missing DASHBOARD APPLICATION
        fixMissingDashboardApplication();

        // fix missing DASHBOARD GADGETS
        fixMissingDashboardGadgets();
    }

    /**
     * A missing UX entry is added enabled, whereas the other repaired applications start disabled
     * or derive from the dashboard.
     */
    private void fixMissingUx() {
        if (getPermissions("app.ux") == null) {
            addToPermissions(new OlapRoleUxApplicationDefinition().createAsEnabled());
        }
    }

    private void fixMissingAlert() {
        if (getPermissions("app.alert") == null) {
            addToPermissions(new OlapRoleAlertApplicationDefinition().createAsDisabled());
        }
    }

    private void fixMissingDashboard() {
        if (getPermissions("app.reportDashboard") == null) {
            addToPermissions(new OlapRoleReportDashboardApplicationDefinition().createAsDisabled());
        }
    }

    /**
     * If the stored "app.reportDashboard" entry is not an
     * OlapRoleReportDashboardApplicationDefinition, the cast throws ClassCastException; that and
     * any other RuntimeException fall back to a disabled entry.
     */
    private void fixMissingDashboardApplication() {
        if (getPermissions(OlapRoleReportDashboardApplicationApplicationDefinition.APP_NAME) == null) {
            OlapRoleApplicationDefinition perms;

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = (OlapRoleReportDashboardApplicationDefinition) getPermissions("app.reportDashboard");

                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardApplicationApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardApplicationApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException ignored) {
                addToPermissions(new OlapRoleReportDashboardApplicationApplicationDefinition().createAsDisabled());
            }
        }
    }

    /**
     * Same pattern as fixMissingDashboardApplication, for the gadget application.
     */
    private void fixMissingDashboardGadgets() {
        if (getPermissions("app.reportGadget") == null) {
            OlapRoleApplicationDefinition perms;

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = (OlapRoleReportDashboardApplicationDefinition) getPermissions("app.reportDashboard");

                if (dashboard != null) {
                    perms = new OlapRoleReportGadgetApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportGadgetApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException ignored) {
                addToPermissions(new OlapRoleReportGadgetApplicationDefinition().createAsDisabled());
            }
        }
    }

    /**
     * Same pattern again, for the dashboard data sources application.
     */
    private void fixMissingDashboardDataSources() {
        if (getPermissions("app.reportDashboardDataSources") == null) {
            OlapRoleApplicationDefinition perms;

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = (OlapRoleReportDashboardApplicationDefinition) getPermissions("app.reportDashboard");

                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardDataSourcesApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardDataSourcesApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException ignored) {
                addToPermissions(new OlapRoleReportDashboardDataSourcesApplicationDefinition().createAsDisabled());
            }
        }
    }

    /**
     * With a null field the entry is silently dropped.
     */
    private void addToPermissions(OlapRoleApplicationDefinition perms) {
        if (permissions != null) {
            permissions.add(perms);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        OlapRoleApplicationsDefinition that = (OlapRoleApplicationsDefinition) o;
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();
        List<OlapRoleApplicationDefinition> thatFixedPermissions = that.getSortedPermissions();

        if (fixedPermissions != null ? !fixedPermissions.equals(thatFixedPermissions) : thatFixedPermissions != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();
        return fixedPermissions != null ? fixedPermissions.hashCode() : 0;
    }
}
