/*
 * Holds one tenant entry that JAXB binds from XML attributes: a UUID, a name and an optional
 * directory. The uuid field starts as a random UUID, and JAXB overwrites it with the uuid
 * attribute when reading XML, so only entries built in code keep the fresh value.
 */
package rallemex.iccube.tenants;

import rallemex.common.bean.IEmptyable;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "user")
public class OlapTenantDefinition implements IEmptyable<OlapTenantDefinition>
{
    public static final CdProperty UUID = new CdReadWriteProperty(OlapTenantDefinition.class, "uuid");

    public static final CdProperty NAME = new CdReadWriteProperty(OlapTenantDefinition.class, "name");
    public static final CdProperty DIRECTORY = new CdReadWriteProperty(OlapTenantDefinition.class, "directory");

    // the UUID property constant shadows java.util.UUID, hence the qualified name
    @XmlAttribute(name = "uuid", required = true)
    private String uuid = java.util.UUID.randomUUID().toString();

    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * Optional; when it is absent or blank, OlapTenantUtils.getDirectory uses the name instead.
     */
    @XmlAttribute(name = "directory", required = false)
    @Nullable
    private String directory;

    public OlapTenantDefinition() {
    }

    public OlapTenantDefinition(String name) {
        this.name = name;
    }

    /**
     * Returns the same instance unchanged; no field is reset.
     */
    @Override
    public OlapTenantDefinition setupForEmptyModel() {
        return this;
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        // String.valueOf yields "null" rather than throwing when no name is set.
        return String.valueOf(name);
    }
}
