/*
 * Keeps named-set declarations in a case-insensitive map, with every method synchronizing on the
 * map itself so concurrent lookups, listings, adds and removals see a consistent state. Adds and
 * removals first reject read-only schema permissions, and adds refuse duplicate names. Every
 * declaration stored here is created with the select flag false, so it reports session or schema
 * scope. Listing returns fresh copies filtered by set authorization.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapSetDeclarationManager {
    /**
     * Keys ignore case, so Top and TOP name the same set; the map is also the lock object.
     */
    private final Map<String, OlapSetDeclaration> setDeclarations = new CdCaseInsensitiveHashMap<>();

    /**
     * Returns null when no set has that name.
     */
    public OlapSetDeclaration get(String name) {
        synchronized (setDeclarations) {
            return setDeclarations.get(name);
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock.
     */
    public List<String> getNames() {
        synchronized (setDeclarations) {
            return new ArrayList<>(setDeclarations.keySet());
        }
    }

    /**
     * Builds a new declaration for each stored one whose set name the permissions authorize; a
     * null permission object lets every declaration through. The copies refer to the same formula
     * instance.
     */
    public List<OlapSetDeclaration> getDeclarations(@Nullable IOlapSchemaPermission perms) {
        synchronized (setDeclarations) {
            var declarations = new ArrayList<OlapSetDeclaration>();
            for (var declaration : setDeclarations.values()) {
                if (perms == null || perms.isSetAuthorized(declaration.getSetName())) {
                    declarations.add(new OlapSetDeclaration(declaration.isForSelect(),
                            declaration.getCubeName(),
                            declaration.getSetName(),
                            declaration.isSessionScoped(),
                            declaration.isDynamicEvaluation(),
                            declaration.getMdx(), declaration.getFormula(),
                            declaration.getDisplayFolder(),
                            declaration.getDescription()));
                }
            }
            return declarations;
        }
    }

    public boolean contains(String name) {
        synchronized (setDeclarations) {
            return setDeclarations.containsKey(name);
        }
    }

    public void addIfNotContained(OlapInstrLocationRange definitionRange, IOlapSchemaPermission schemaPermissions, @Nullable String cube, String name, boolean sessionScoped, boolean dynamicEvaluation, String mdx, OlapInstr formula, @Nullable String displayFolder, @Nullable String description) {
        if (schemaPermissions.isReadOnly()) {
            var schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(definitionRange, OlapErrorCode.SCHEMA_READ_ONLY, schema);
        }
        synchronized (setDeclarations) {
            // contains re-enters the monitor already held, which Java allows, so the duplicate
            // check and the put are atomic with respect to other callers.
            if (contains(name)) {
                throw new OlapEvaluationException(definitionRange, OlapErrorCode.DUPLICATED_NAMED_SET, name);
            }
            setDeclarations.put(name, new OlapSetDeclaration(false, cube, name, sessionScoped, dynamicEvaluation, mdx, formula, displayFolder, description));
        }
    }

    /**
     * Returns the removed declaration, or null when the name was absent; an unknown name raises no
     * error.
     */
    public OlapSetDeclaration remove(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions, String name) {
        if (schemaPermissions.isReadOnly()) {
            var schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
        }
        synchronized (setDeclarations) {
            return setDeclarations.remove(name);
        }
    }
}
