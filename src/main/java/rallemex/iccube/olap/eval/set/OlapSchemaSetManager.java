/*
 * Manages set declarations at schema level on top of OlapSetManager, reporting its kind as
 * "schema". Removing a declaration first checks the caller's schema permissions. It throws
 * SCHEMA_READ_ONLY, naming the schema, when they are read-only, and otherwise delegates to the
 * inherited deleteSetDeclaration.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaSetManager extends OlapSetManager
{
    public OlapSchemaSetManager(OlapSchema schema)
    {
        super(schema);
    }

    @Override
    protected String kind()
    {
        return "schema";
    }

    public void removeSetDeclaration(@Nullable OlapErrorLocation errorLocation,
                                     IOlapSchemaPermission schemaPermissions,
                                     OlapSetDeclaration setDeclaration)
    {
        // The check runs before deletion, so a read-only caller leaves the declaration in place;
        // errorLocation may be null.
        if(schemaPermissions.isReadOnly())
        {
            String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(errorLocation,
                    OlapErrorCode.SCHEMA_READ_ONLY,
                    schema);
        }
        deleteSetDeclaration(setDeclaration);
    }
}
