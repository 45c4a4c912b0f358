/*
 * Combines a shared function repository with a per-schema map of declared functions. Lookups
 * consult the underlying repository first and fall back to declared functions, so a declared
 * function can never shadow an existing one of the same name. Adding and removing declared
 * functions require writable schema permissions and throw a read-only error otherwise. Every
 * access to the declared map synchronizes on the map itself. Snapshots hold a reference to this
 * repository rather than a copy.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.collection.CdMultiIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaFunctionRepository {

    private final OlapFunctionRepository functionRepository;
    /**
     * Guarded by synchronizing on this map object; every read and write below takes that lock.
     */
    private final Map<String, OlapDeclaredFunction> declaredFunctions = new CdCaseInsensitiveHashMap<>();

    public OlapSchemaFunctionRepository( OlapFunctionRepository functionRepository ) {
        this.functionRepository = functionRepository;
    }

    /**
     * Clears both the underlying repository and the declared functions; the underlying reset runs
     * outside the lock.
     */
    public void __reset() {
        this.functionRepository.reset();
        synchronized ( this.declaredFunctions ) {
            this.declaredFunctions.clear();
        }
    }

    public OlapFunctionRepository __getFunctionRepository() {
        return this.functionRepository;
    }

    public void addDeclaredFunctionIfNotContained(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions,
            OlapDeclaredFunction function
    ) {
        // The permission check runs before locking, so a read-only schema fails with
        // SCHEMA_READ_ONLY even when the name is already taken.
        if ( schemaPermissions.isReadOnly() ) {
            String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException( errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema );
        }

        synchronized ( this.declaredFunctions ) {
            // containsFunction checks both sources while this lock is held, so two concurrent adds
            // of one name cannot both succeed; a name known to the underlying repository is also
            // rejected as duplicated.
            if ( this.containsFunction( function.getName() ) ) {
                throw new OlapEvaluationException( errorLocation, OlapErrorCode.DUPLICATED_FUNCTION, function.getName() );
            }
            this.declaredFunctions.put( function.getName(), function );
        }
    }

    public void removeDeclaredFunction(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions,
            String name
    ) {
        if ( schemaPermissions.isReadOnly() ) {
            String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException( errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema );
        }

        synchronized ( this.declaredFunctions ) {
            // Removing an unknown name does nothing; names in the underlying repository are never
            // removed here.
            this.declaredFunctions.remove( name );
        }
    }

    public void removeAllDeclaredFunctions(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions
    ) {
        if ( schemaPermissions.isReadOnly() ) {
            String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException( errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema );
        }

        synchronized ( this.declaredFunctions ) {
            // Clears only declared functions, leaving the underlying repository intact, unlike
            // __reset.
            this.declaredFunctions.clear();
        }
    }

    public boolean containsPostFixedFunction( String name ) {
        // Only the underlying repository is consulted; declared functions are never reported as
        // post-fixed.
        boolean contains = this.functionRepository.containsPostFixedFunction( name );
        return contains;
    }

    public boolean containsFunction( String name ) {
        boolean contains = this.functionRepository.containsFunction( name );
        // Returns without taking the lock when the underlying repository already knows the name.
        if ( contains ) {
            return true;
        }

        synchronized ( this.declaredFunctions ) {
            contains = this.declaredFunctions.containsKey( name );
        }
        return contains;
    }

    @Nullable
    public OlapFunction lookupFunction( String name ) {
        OlapFunction function = this.functionRepository.lookupFunction( name );
        // Example: if both sources hold the name, the underlying function is returned and the
        // declared one is not reached.
        if ( function == null ) {
            synchronized ( declaredFunctions ) {
                function = this.declaredFunctions.get( name );
            }
        }
        return function;
    }

    @Nullable
    public OlapDeclaredFunction lookupDeclaredFunction( String name ) {
        // Ignores the underlying repository, unlike lookupFunction.
        synchronized ( this.declaredFunctions ) {
            return this.declaredFunctions.get( name );
        }
    }

    public Iterable<String> getAllFunctionNames() {
        final Iterator<String> first = this.functionRepository.getAllFunctionNames().iterator();
        // Declared names are copied under the lock, so later adds or removes do not affect the
        // returned names.
        final List<String> cloneDeclaredFunctions = new ArrayList<>();
        synchronized ( this.declaredFunctions ) {
            cloneDeclaredFunctions.addAll( this.declaredFunctions.keySet() );
        }
        return new CdMultiIterator( first, cloneDeclaredFunctions.iterator() );
    }

    /**
     * The snapshot keeps this instance, so it sees later changes made through this repository.
     */
    public OlapSchemaFunctionRepositorySnapshot createSnapshot() {
        return new OlapSchemaFunctionRepositorySnapshot( this );
    }
}
