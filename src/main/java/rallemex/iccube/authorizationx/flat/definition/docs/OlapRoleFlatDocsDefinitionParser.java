/*
 * Turns a role's docs definition text into an OlapRoleFlatDocsProfile. parse splits the text into
 * lines, skips comments and blanks, and matches each line against one pattern, collecting
 * path-to-right entries; fixPath places dashboard, application, gadget and query names under their
 * roots. The first invalid line or +useDocs stops the scan, yielding an error profile or a useDocs
 * profile with no paths, and any runtime failure also gives an error profile.
 */
package rallemex.iccube.authorizationx.flat.definition.docs;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.definition.docs.IOlapRoleDocsDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class OlapRoleFlatDocsDefinitionParser {

  public static final String APPLICATIONS_ROOT = "/ic3-reporting/data/gizmos/applications";
  public static final String DASHBOARDS_ROOT = "/ic3-reporting/data/gizmos/dashboards";
  public static final String GADGETS_ROOT = "/ic3-reporting/data/gizmos/gadgets";
  public static final String QUERIES_ROOT = "/ic3-reporting/data/gizmos/queries";

  /**
   * Groups are 1 the whole path rule, 2 the type, 3 the name (greedy, so it may hold spaces), 4
   * the right, 5 the useDocs keyword; "+dashboard Sales Q1 READ" gives dashboard, "Sales Q1",
   * READ. Case is ignored.
   */
  private static final Pattern RE = Pattern.compile("^\\+\\s*(?:((dashboard|application|gadget|query|path)\\s+(.*)\\s+(READ|WRITE))|(useDocs))\\s*$", Pattern.CASE_INSENSITIVE);

  public static OlapRoleFlatDocsProfile parse(String role, IOlapRoleDocsDefinition definition) {
    try {
      var onError = new MutableBoolean(false);
      var useDocs = new MutableBoolean(false);
      var accessRights = new HashMap<String, OlapRoleFlatDocsAccessRights>();
      // A single comma separates rules like a line break and a doubled comma is a literal comma:
      // "+path /a,,b READ,+useDocs" becomes "+path /a,b READ" and "+useDocs". A null text throws
      // here and ends in the outer catch.
      var raw = definition.getDefinition().replace(",,", "$comma$").replace(",", "\n");

      new BufferedReader(new StringReader(raw)).lines().forEach((line) -> {
        // MutableBoolean is used because the lambda cannot assign locals; once either flag is set
        // the remaining lines are ignored.
        if( onError.booleanValue() || useDocs.booleanValue() ) {
          return;
        }

        line = line.trim().replace("$comma$", ",");

        if( line.startsWith("--") ) {
          return;
        }

        if( CdStringUtils.isNullOrBlank(line) ) {
          return;
        }

        try {
          // -- --------------------------------------------------------------------------------------------- --
          // -- supported rules --
          // -- --------------------------------------------------------------------------------------------- --
          // -- +dashboard [NAME] [permissions]      -> dashboards root
          // -- +application [NAME] [permissions]    -> applications root
          // -- +gadget [NAME] [permissions]         -> gadgets root
          // -- +query [NAME] [permissions]          -> queries root
          // -- +path [NAME] [permissions]           -> path
          // -- +useDocs
          // -- --------------------------------------------------------------------------------------------- --
          Matcher matcher = RE.matcher(line);
          boolean found = matcher.find();

          if( found ) {
            matcher.groupCount();
            String match = matcher.group(0);
            String fullRule = matcher.group(1);
            String typeGroup = matcher.group(2);
            String pathGroup = matcher.group(3);
            String docsGroup = matcher.group(4);

            // A +useDocs line leaves groups 1 to 4 null, while any path rule fills groups 2 to 4.
            if( match != null && fullRule == null && typeGroup == null && pathGroup == null && docsGroup == null ) {
              useDocs.setValue(true);
            }
            else {
              String type = matcher.group(2).trim();
              String path = matcher.group(3).trim();
              String access = matcher.group(4).trim();
              String dashboardPath = fixPath(type, path);
              // valueOf is case-sensitive, so a lowercase right such as read passes the pattern
              // but throws IllegalArgumentException, which the catch below treats as an invalid
              // line.
              OlapRoleFlatDocsAccessRights mode = OlapRoleFlatDocsAccessRights.valueOf(access);

              // A repeated path keeps the right from its last rule.
              accessRights.put(dashboardPath, mode);
            }
          }
          else {
            OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition [" + line + "] in role [" + role + "]");
            onError.setValue(true);
          }
        }
        catch( IllegalArgumentException e ) {
          OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition [" + line + "] in role [" + role + "]", e);
          onError.setValue(true);
        }
      });

      if( onError.isTrue() ) {
        return new OlapRoleFlatDocsProfile(role, definition, true);
      }

      // Path rules collected before +useDocs are dropped from this profile.
      if( useDocs.isTrue() ) {
        return new OlapRoleFlatDocsProfile(role, definition, true, Collections.emptyMap());
      }

      return new OlapRoleFlatDocsProfile(role, definition, accessRights);
    }
    catch( RuntimeException ex ) {
      OlapLoggers.AUTHORIZATION.error("[auth] invalid docs authorization definition in role [" + role + "]", ex);
      return new OlapRoleFlatDocsProfile(role, definition, true);
    }
  }

  /**
   * Adds a missing leading slash and drops one trailing slash before prefixing the root: dashboard
   * "sales/" gives DASHBOARDS_ROOT + "/sales", while the path type returns the normalized path
   * unprefixed.
   */
  private static String fixPath(String type, String path) {
    if( !path.startsWith("/") ) {
      path = '/' + path;
    }

    if( path.endsWith("/") ) {
      path = path.substring(0, path.length() - 1);
    }

    if( type.equalsIgnoreCase("application") ) {
      return APPLICATIONS_ROOT + path;
    }

    if( type.equalsIgnoreCase("dashboard") ) {
      return DASHBOARDS_ROOT + path;
    }

    if( type.equalsIgnoreCase("gadget") ) {
      return GADGETS_ROOT + path;
    }

    if( type.equalsIgnoreCase("query") ) {
      return QUERIES_ROOT + path;
    }

    if( type.equalsIgnoreCase("path") ) {
      return path;
    }

    throw new IllegalArgumentException("unknown type [" + type + "]");
  }
}
