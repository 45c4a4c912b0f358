/*
 * Shared name context that keeps every base-class behaviour and reports no member renaming for any
 * level.
 */
package rallemex.iccube.olap.component.naming;

import rallemex.iccube.olap.entity.level.OlapLevel;

public final class OlapDefaultNamesContext extends OlapNameContext {

    public static OlapDefaultNamesContext SINGLETON = new OlapDefaultNamesContext();

    @Override
    public boolean isRenamingMember(OlapLevel level) {
        return false;
    }
}
