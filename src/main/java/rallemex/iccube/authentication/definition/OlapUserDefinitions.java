/*
 * Holds the users file as a JAXB-bound root element "users", with a required revision number, an
 * optional version and an optional list of user definitions. The source file is kept beside the
 * data only to label it in validation messages. Callers read the users through getDefinitions or
 * isEmpty, which treat a null list as empty, and they edit it through add and delete. getValidator
 * hooks the object into the shared validation framework, where OlapUserDefinitionsValidator checks
 * the whole set.
 */
package rallemex.iccube.authentication.definition;

import rallemex.common.repository.CdXmlBean;
import rallemex.iccube.authentication.validation.common.IOlapUserDefinitionValidationEnabled;
import rallemex.iccube.authentication.validation.common.OlapUserDefinitionValidationContext;
import rallemex.iccube.authentication.validation.user.OlapUserDefinitionsValidator;
import rallemex.iccube.pub.authentication.IOlapUserDefinitions;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "users")
public class OlapUserDefinitions implements IOlapUserDefinitions, IOlapUserDefinitionValidationEnabled<IOlapUserDefinitionValidationEnabled, OlapUserDefinitions>, CdXmlBean {

    public static final String FILE_ENCODING = "UTF-8";
    public static final String FILE_EXTENSION = "icc-users";
    /**
     * With the extension above this gives ".icc-users", so FULL_FILE_NAME below becomes
     * "icCubeUsers.icc-users".
     */
    public static final String FILE_EXTENSION_X = "."+FILE_EXTENSION; // NON-NLS
    public static final String FILE_NAME = "icCubeUsers"; // NON-NLS
    public static final String FULL_FILE_NAME = FILE_NAME + FILE_EXTENSION_X;

    /**
     * XmlTransient keeps the file out of the XML, so after unmarshalling it stays null until
     * setXmlFile is called.
     */
    @XmlTransient
    @Nullable
    protected File xmlFile;

    @XmlAttribute(name = "revisionNumber", required = true)
    private int revisionNumber;

    @XmlAttribute(name = "version", required = false)
    @Nullable
    private Integer version;

    /**
     * This list can be null, for example when it was never set or added to, so code that must not
     * handle null should go through getDefinitions or isEmpty.
     */
    @XmlElement(name = "user", required = false)
    @Nullable
    private List<OlapUserDefinition> userDefinitions;

    @Nullable
    public File getXmlFile() {
        return xmlFile;
    }

    @XmlTransient
    public void setXmlFile(File xmlFile) {
        this.xmlFile = xmlFile;
    }

    public String getName() {
        return FILE_NAME;
    }

    @Nullable
    public Integer getVersion() {
        return version;
    }

    public void setVersion(@Nullable Integer version) {
        this.version = version;
    }

    @Override
    public Iterable<OlapUserDefinition> getDefinitions() {
        // When the list is null this returns an immutable empty list, so callers can iterate it
        // but must not add to the result.
        return userDefinitions == null ? Collections.emptyList() : userDefinitions;
    }

    public boolean isEmpty() {
        return userDefinitions == null || userDefinitions.isEmpty();
    }

    /**
     * Unlike getDefinitions, this returns the raw list, which may be null, and changes made
     * through it change this object.
     */
    @Nullable
    public List<OlapUserDefinition> getUserDefinitions() {
        return userDefinitions;
    }

    /**
     * The list is created on first add, so a users element with no user entries keeps a null list
     * until something is added.
     */
    public void addUserDefinition(OlapUserDefinition userDefinition) {
        if (userDefinitions == null) {
            userDefinitions = new ArrayList<>();
        }
        userDefinitions.add(userDefinition);
    }

    /**
     * Removal uses the definition's equals and drops only the first match, and it returns false
     * when the list was never created.
     */
    public boolean deleteUserDefinition(OlapUserDefinition userDefinition) {
        if (userDefinitions == null) {
            return false;
        }
        return userDefinitions.remove(userDefinition);
    }

    @Override
    public OlapValidator<OlapUserDefinitionValidationContext, IOlapUserDefinitionValidationEnabled, OlapUserDefinitions> getValidator() {
        // A new validator is created on each call, so validators hold no state between runs.
        return new OlapUserDefinitionsValidator();
    }

    @Override
    public String getContextVisualId() {
        // The literal "null" is used when no file is set, so messages always have a label to show.
        return xmlFile == null ? "null" : xmlFile.getName(); // NON-NLS
    }

}
