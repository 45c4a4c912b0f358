/*
 * Produces log text for named OLAP objects by resolving names through a fixed context that reports
 * no member renaming. The other hooks keep their base behaviour, so names pass through unchanged
 * and captions use the JVM default locale. The list form joins the names with ", ".
 */
package rallemex.iccube.olap.component.naming;

import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.List;

public final class ONames {

    private static final OlapNameContext DEFAULT = new OlapNameContext() {
        @Override
        public boolean isRenamingMember(OlapLevel level) {
            return false;
        }
    };

    public static String name4Log(OlapNameIdentifiable identifier) {
        return identifier.getName(DEFAULT);
    }

    public static String uname4Log(OlapNameIdentifiable identifier) {
        return identifier.getUniqueName(DEFAULT);
    }

    /**
     * A null list yields "" and a one-element list returns that name without a builder. An empty
     * list also yields "" because the loop never runs. For [A, B, C] the output is "A, B, C": only
     * index 0 gets no separator.
     */
    public static String name4Log(List<? extends OlapNameIdentifiable> identifiers) {
        if (identifiers == null) {
            return "";
        } else if (identifiers.size() == 1) {
            return name4Log(identifiers.get(0));
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < identifiers.size(); i++) {
            builder.append(i == 0 ? "" : ", ").append(name4Log(identifiers.get(i)));
        }
        return builder.toString();
    }
}
