/*
 * Context info for a position with nothing to complete against: it holds only the request context,
 * reports isEmpty, and its notAuthorized copy is again empty.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

public class OlapCodeCompletionEmptyContextInfo extends OlapCodeCompletionContextInfo {

    public OlapCodeCompletionEmptyContextInfo(OlapEngineRequestContext context) {
        super(context);
    }

    @Override
    public OlapCodeCompletionContextInfo notAuthorized() {
        return new OlapCodeCompletionEmptyContextInfo(context);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
