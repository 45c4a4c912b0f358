/*
 * Maps principals to a profile by name. The "for" expression starts with a user:, tenant: or role:
 * prefix, followed by a regular expression. validate checks both attributes, sets the kind from
 * the prefix and compiles the rest into a pattern, and isAccepting needs that to have run. A match
 * requires the pattern to cover the whole user name, tenant name or role name taken from the
 * principal.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "selector")
public class OlapEngineMdxEvalProfileSelector {
    @XmlAttribute(name = "profile", required = true)
    private String profileName;
    @XmlAttribute(name = "for", required = true)
    private String expression;

    /**
     * Both derived by validate from expression; they stay null until then.
     */
    @XmlTransient
    private Kind exprKind;
    @XmlTransient
    private Pattern exprPattern;

    public OlapEngineMdxEvalProfileSelector() {
    }

    public OlapEngineMdxEvalProfileSelector(String profileName, String expression) {
        this.profileName = profileName;
        this.expression = expression;
    }

    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isNullOrBlank(profileName)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.selector.profile");
        }
        if (CdStringUtils.isNullOrBlank(expression)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.selector.for");
        }
        // The prefixes are case-sensitive and checked in this order; any other start fails
        // validation.
        if (expression.startsWith("user:")) {
            exprKind = Kind.USER;
        } else if (expression.startsWith("tenant:")) {
            exprKind = Kind.TENANT;
        } else if (expression.startsWith("role:")) {
            exprKind = Kind.ROLE;
        } else {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "mdxEvalConfiguration (icCube.xml) : unexpected selector expression (" + expression + ")");
        }
        try {
            // indexOf finds the colon of the prefix, so any later colons stay in the pattern.
            // Example: role:admin.* compiles admin.*.
            final int pos = expression.indexOf(":");
            final String expr = expression.substring(pos + 1);

            exprPattern = Pattern.compile(expr);
        } catch (RuntimeException ex) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "mdxEvalConfiguration (icCube.xml) : unexpected selector expression (" + expression + ")", ex);
        }
    }

    public String getProfileName() {
        return profileName;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isForUsers() {
        return exprKind == Kind.USER;
    }

    public boolean isForTenants() {
        return exprKind == Kind.TENANT;
    }

    public boolean isForRoles() {
        return exprKind == Kind.ROLE;
    }

    public boolean isAccepting(OlapPrincipal principal) {
        // Catches use before validate, which is what compiles the pattern.
        if (exprPattern == null) {
            throw new RuntimeException("internal error: missing MDX evaluation profile selector regular expression");
        }
        switch (exprKind) {
            case USER -> {
                return isAccepting(principal.getName());
            }
            case TENANT -> {
                final OlapTenant tenant = principal.getTenant();
                // A principal without a tenant never matches a tenant selector.
                return tenant != null && isAccepting(tenant.getName());
            }
            case ROLE -> {
                return isAccepting(principal.getRoleNameForMdxExecutionProfile());
            }
            default -> throw new RuntimeException("internal error: unexpected MDX evaluation profile selector kind");
        }
    }

    private boolean isAccepting(String input) {
        final Matcher matcher = exprPattern.matcher(input);
        // matches() requires the whole input to match, so user:bob accepts bob but not bobby.
        final boolean accepting = matcher.matches();

        return accepting;
    }

    enum Kind {
        USER, TENANT, ROLE
    }
}
