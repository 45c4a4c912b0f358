/*
 * Base for drillthrough return processors that handle calculated members. It passes the name
 * context, directive flag and optional user-defined name to the parent class and answers true to
 * isForCalcMember, leaving the rest to subclasses.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.iccube.olap.component.naming.OlapNameContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapDrillthroughAbstractCalcMemberReturnProcessor extends OlapDrillthroughReturnProcessor {
    public OlapDrillthroughAbstractCalcMemberReturnProcessor(OlapNameContext nc, boolean directive, @Nullable String specifiedUserDefinedName) {
        super(nc, directive, specifiedUserDefinedName);
    }

    @Override
    public boolean isForCalcMember() {
        return true;
    }
}
