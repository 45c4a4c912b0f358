/*
 * Holds the MDX evaluation settings read from XML: a list of profiles, optional selectors that map
 * principals to profile names, and a global active request count. JAXB fills the fields, or
 * setupFromProperties builds a single default profile from properties. validate must run before
 * lookups. It checks each profile and selector, finds the one default profile, and sorts the
 * selectors into user, tenant and role lists. getProfile then tries the user selectors, then the
 * tenant ones, then the role ones, each list in declared order, and falls back to the default
 * profile.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.pub.principal.OlapPrincipal;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "mdxEvalConfiguration")
public class OlapEngineMdxEvalConfiguration {
    /**
     * Filled only by validate, which groups the selectors by kind; these lists are transient, so
     * they never appear in the XML. They stay empty until validate runs, so a lookup before that
     * can only reach the default profile.
     */
    @XmlTransient
    private final List<OlapEngineMdxEvalProfileSelector> userSelectors = new ArrayList<>();
    @XmlTransient
    private final List<OlapEngineMdxEvalProfileSelector> tenantSelectors = new ArrayList<>();
    @XmlTransient
    private final List<OlapEngineMdxEvalProfileSelector> roleSelectors = new ArrayList<>();

    /**
     * Optional attribute; getMonitoringMode reads a null value as NONE.
     */
    @XmlAttribute(name = "monitoringMode", required = false)
    private OlapEngineMdxEvalProfileMonitoringMode monitoringMode;

    @XmlElement(name = "activeMdxRequestCount", required = true)
    private int activeMdxRequestCount;

    @XmlElement(name = "profile", required = true)
    private List<OlapEngineMdxEvalProfile> profiles;
    @XmlElement(name = "selector", required = false)
    private List<OlapEngineMdxEvalProfileSelector> selectors;

    /**
     * Set by validate or setupFromProperties to the single profile flagged as default; getProfile
     * throws while this is still null.
     */
    @XmlTransient
    private OlapEngineMdxEvalProfile defaultProfile;

    public static OlapEngineMdxEvalConfiguration setupFromProperties(OlapProperties properties) {
        final OlapEngineMdxEvalConfiguration configuration = new OlapEngineMdxEvalConfiguration();

        configuration.activeMdxRequestCount = properties.getActiveMdxRequestCount();
        // The timeout of -1 and the SERVER fork mode are fixed here. The profile is flagged as
        // default and gets the same active request count as the configuration.
        configuration.defaultProfile = new OlapEngineMdxEvalProfile("migrated-from-properties", OlapEngineMdxEvalProfileForkMode.SERVER, true, properties.getActiveMdxRequestCount(),
                properties.getSelectCellMaxCount(), -1, properties.getSingleMdxEvalThreadCount(), properties.getSingleMdxEvalQueueSize(),
                properties.getSingleMdxExtraEvalThreadCount(), properties.getSingleMdxExtraEvalQueueSize());
        configuration.profiles = new ArrayList<>();
        configuration.profiles.add(configuration.defaultProfile);
        // With an empty selector list, getProfile skips selector matching and returns the default
        // profile.
        configuration.selectors = new ArrayList<>();

        return configuration;
    }

    public void validate() throws OlapConfigurationException {
        if (profiles == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile");
        }
        for (OlapEngineMdxEvalProfile profile : profiles) {
            profile.validate();
        }

        // Reset first so that a repeated call picks the default again from the current profiles.
        defaultProfile = null;
        for (OlapEngineMdxEvalProfile profile : profiles) {
            if (profile.isDefault()) {
                // Exactly one profile may carry the default flag: a second one fails here, and
                // having none fails just below.
                if (defaultProfile != null) {
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "mdxEvalConfiguration (icCube.xml) : duplicated default profile (" + defaultProfile.getName() + ") (" + profile.getName() + ").");
                }
                defaultProfile = profile;
            }
        }
        if (defaultProfile == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "mdxEvalConfiguration (icCube.xml) : no _ default _ profile has been defined.");
        }

        // The names collected here are used again below to check what the selectors refer to.
        Set<String> uniqueProfileNames = new HashSet<>();
        for (OlapEngineMdxEvalProfile profile : profiles) {
            if (uniqueProfileNames.contains(profile.getName())) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "mdxEvalConfiguration (icCube.xml) : duplicated profile names (" + profile.getName() + ")");
            }
            uniqueProfileNames.add(profile.getName());
        }

        if (selectors != null) {
            // validate all selectors
            for (OlapEngineMdxEvalProfileSelector selector : selectors) {
                selector.validate();
            }
            // check referenced profiles exist
            for (OlapEngineMdxEvalProfileSelector selector : selectors) {
                // A selector that names an unknown profile fails here at validation, instead of
                // throwing later inside getProfile(String).
                if (!uniqueProfileNames.contains(selector.getProfileName())) {
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "mdxEvalConfiguration (icCube.xml) : the profile (" + selector.getProfileName() + ") referenced by a selector does not exist.");
                }
            }

            // split selectors along their kind
            for (OlapEngineMdxEvalProfileSelector selector : selectors) {
                // selector.validate above set the kind from the expression prefix or threw, so one
                // of the three branches matches.
                if (selector.isForUsers()) {
                    userSelectors.add(selector);
                } else if (selector.isForTenants()) {
                    tenantSelectors.add(selector);
                } else if (selector.isForRoles()) {
                    roleSelectors.add(selector);
                } else {
                    throw new RuntimeException("internal error: unexpected MDX evaluation profile selector");
                }
            }
        }
    }

    public OlapEngineMdxEvalProfileMonitoringMode getMonitoringMode() {
        if (monitoringMode == null) {
            return OlapEngineMdxEvalProfileMonitoringMode.NONE;
        } else {
            return monitoringMode;
        }
    }

    public int getActiveMdxRequestCount() {
        return activeMdxRequestCount;
    }

    public List<OlapEngineMdxEvalProfile> getProfiles() {
        return profiles;
    }

    /**
     * Example: when a role selector and a user selector both match a principal, the user selector
     * wins because the user list is searched first. A null principal, or no selectors at all, goes
     * straight to the default profile.
     */
    public OlapEngineMdxEvalProfile getProfile(@Nullable OlapPrincipal principal) {
        if (principal != null && selectors != null && !selectors.isEmpty()) {
            OlapEngineMdxEvalProfile profile = getProfile(userSelectors, principal);
            if (profile != null) {
                return profile;
            }
            profile = getProfile(tenantSelectors, principal);
            if (profile != null) {
                return profile;
            }
            profile = getProfile(roleSelectors, principal);
            if (profile != null) {
                return profile;
            }
        }
        if (defaultProfile == null) {
            throw new RuntimeException("internal error: missing default MDX evaluation profile");
        }
        return defaultProfile;
    }

    @Nullable
    private OlapEngineMdxEvalProfile getProfile(List<OlapEngineMdxEvalProfileSelector> selectors, OlapPrincipal principal) {
        // The first accepting selector in declared order decides; later matches in the same list
        // are ignored.
        for (OlapEngineMdxEvalProfileSelector selector : selectors) {
            if (selector.isAccepting(principal)) {
                final String profileName = selector.getProfileName();
                return getProfile(profileName);
            }
        }
        return null;
    }

    /**
     * Linear search by exact name. validate has already checked that each selector's profile name
     * exists among the profiles.
     */
    private OlapEngineMdxEvalProfile getProfile(String profileName) {
        for (OlapEngineMdxEvalProfile profile : profiles) {
            if (profileName.equals(profile.getName())) {
                return profile;
            }
        }
        throw new RuntimeException("internal error: missing MDX profile (" + profileName + ")");
    }

    /**
     * Creates the list on first use. Nothing is checked here; the new profile gets its defaults,
     * and the default-flag and name checks, only when validate runs.
     */
    public OlapEngineMdxEvalProfile addProfile(OlapEngineMdxEvalProfile profile) {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        profiles.add(profile);
        return profile;
    }

    /**
     * An added selector is sorted into a kind list only by the next call to validate.
     */
    public OlapEngineMdxEvalProfileSelector addSelector(OlapEngineMdxEvalProfileSelector selector) {
        if (selectors == null) {
            selectors = new ArrayList<>();
        }
        selectors.add(selector);
        return selector;
    }

    public List<OlapEngineMdxEvalProfileSelector> getSelectors() {
        return selectors;
    }
}
