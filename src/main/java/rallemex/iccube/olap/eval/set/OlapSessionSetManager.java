/*
 * Session-level counterpart of the schema set manager, reporting kind "session".
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.olap.schema.OlapSchema;

public class OlapSessionSetManager extends OlapSetManager
{
    public OlapSessionSetManager(OlapSchema schema)
    {
        super(schema);
    }

    @Override
    protected String kind()
    {
        return "session";
    }

    public void removeSetDeclaration(OlapSetDeclaration setDeclaration)
    {
        // No permission check is made here; removal goes straight to the inherited deletion.
        deleteSetDeclaration(setDeclaration);
    }
}
