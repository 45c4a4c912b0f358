/*
 * Context info for a cell-properties completion position: it holds only the request context,
 * reports isCellProperties, and its notAuthorized copy is the same kind.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

public class OlapCodeCompletionCellPropertiesContextInfo extends OlapCodeCompletionContextInfo {

    public OlapCodeCompletionCellPropertiesContextInfo(OlapEngineRequestContext context) {
        super(context);
    }

    @Override
    public OlapCodeCompletionContextInfo notAuthorized() {
        return new OlapCodeCompletionCellPropertiesContextInfo(context);
    }

    @Override
    public boolean isCellProperties() {
        return true;
    }
}
