/*
 * Models the XML tenants document as a revision number attribute plus a list of tenant entries,
 * and offers lookups and edits over that list. The list field can be null, so every method treats
 * null as an empty list and the edit methods create the list on first use. Read methods return new
 * lists, so callers can reorder or edit the result without touching the stored list, but the
 * entries in it are shared.
 */
package rallemex.iccube.tenants;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "tenants")
public class OlapTenantDefinitions
{
    public static final String FILE_ENCODING = "UTF-8";
    public static final String FILE_EXTENSION = "icc-tenants";
    public static final String FILE_EXTENSION_X = "." + FILE_EXTENSION;

    public static final String FILE_NAME = "icCubeTenants";

    /**
     * Evaluates to "icCubeTenants.icc-tenants", the file name the manager reads from the tenants
     * directory.
     */
    public static final String FULL_FILE_NAME = FILE_NAME + FILE_EXTENSION_X;

    @XmlAttribute(name = "revisionNumber", required = true)
    private int revisionNumber;

    @XmlElement(name = "tenant", required = false)
    @Nullable
    private List<OlapTenantDefinition> tenantDefinitions;

    /**
     * Copies the list in stored order; when nothing is stored the result is an empty list, not
     * null.
     */
    public List<OlapTenantDefinition> getTenantDefinitions() {
        List<OlapTenantDefinition> sorted = new ArrayList<>();
        if (tenantDefinitions != null) {
            sorted.addAll(tenantDefinitions);
        }
        return sorted;
    }

    public List<String> getTenantNamesForUX() {
        List<String> names = new ArrayList<>();
        if (tenantDefinitions != null) {
            for (OlapTenantDefinition tenantDefinition : tenantDefinitions) {
                names.add(tenantDefinition.getName());
            }
        }
        return names;
    }

    public List<OlapTenantDefinition> getSortedTenantDefinitionsForUX() {
        List<OlapTenantDefinition> sorted = new ArrayList<>();
        if (tenantDefinitions != null) {
            sorted.addAll(tenantDefinitions);
        }
        // Sorts the copy by name without regard to case, so "beta", "Alpha" come out as "Alpha",
        // "beta"; the stored order is unchanged.
        sorted.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return sorted;
    }

    /**
     * Linear scan that returns the first entry with an equal UUID, or null. The argument must be
     * non-null because equals is called on it.
     */
    @Nullable
    public OlapTenantDefinition getTenantDefinitionByUUID(String uuid) {
        if (tenantDefinitions != null) {
            for (OlapTenantDefinition tenant : tenantDefinitions) {
                if (uuid.equals(tenant.getUUID())) {
                    return tenant;
                }
            }
        }
        return null;
    }

    /**
     * Same scan by exact, case-sensitive name; when names are duplicated, the earliest entry wins.
     */
    @Nullable
    public OlapTenantDefinition getTenantDefinitionByName(String name) {
        if (tenantDefinitions != null) {
            for (OlapTenantDefinition tenant : tenantDefinitions) {
                if (name.equals(tenant.getName())) {
                    return tenant;
                }
            }
        }
        return null;
    }

    /**
     * Appends without checking for an existing UUID or name, so later lookups return whichever
     * duplicate comes first.
     */
    public void addTenantDefinition(OlapTenantDefinition definition) {
        if (tenantDefinitions == null) {
            tenantDefinitions = new ArrayList<>();
        }
        tenantDefinitions.add(definition);
    }

    /**
     * Upserts by UUID. The first entry with the same UUID is replaced at its current position; if
     * none matches, the tenant is appended.
     */
    public void replaceTenantDefinition(OlapTenantDefinition tenant) {
        if (tenantDefinitions == null) {
            tenantDefinitions = new ArrayList<>();
            tenantDefinitions.add(tenant);
            return;
        }
        int pos = -1;
        for (int ii = 0; ii < tenantDefinitions.size(); ii++) {
            OlapTenantDefinition roleDefinition = tenantDefinitions.get(ii);
            String uuid = roleDefinition.getUUID();
            if (uuid != null && uuid.equals(tenant.getUUID())) {
                pos = ii;
                break;
            }
        }
        if (pos == -1) {
            tenantDefinitions.add(tenant);
        }
        else {
            tenantDefinitions.set(pos, tenant);
        }
    }

    @Nullable
    public OlapTenantDefinition deleteTenantByUUID(String uuid) {
        if (tenantDefinitions == null) {
            return null;
        }
        OlapTenantDefinition tenant = getTenantDefinitionByUUID(uuid);
        // OlapTenantDefinition does not override equals, so List.remove deletes the very entry the
        // lookup returned.
        if (tenant != null && tenantDefinitions.remove(tenant)) {
            return tenant;
        }
        return null;
    }
}
