/*
 * Describes the schema lock a task asks for: either one named schema or every schema, held in
 * READ, WRITE or NONE mode. The factory methods return null when neither all schemas nor a name is
 * given, so "no lock" is a missing object rather than an instance. The private constructor rejects
 * the two contradictory combinations. getLockInfo renders the lock as text such as "WRITE:*" or
 * "READ:sales".
 */
package rallemex.iccube.request.task;

import org.jetbrains.annotations.Nullable;

public class IcCubeSchemaAccessLock {

    private final boolean allSchema;
    private final @Nullable String schema;
    private final IcCubeSchemaAccessLockMode mode;

    /**
     * Throws when allSchema comes with a name, or when there is neither a flag nor a name; the
     * single-schema create path never reaches either case.
     */
    private IcCubeSchemaAccessLock(boolean allSchema, String schema, IcCubeSchemaAccessLockMode mode) {
        this.allSchema = allSchema;
        this.schema = schema;
        this.mode = mode;
        if (allSchema) {
            if (schema != null)
                throw new RuntimeException("internal error: inconsistent schema read/write lock (1)");
        } else {
            if (schema == null)
                throw new RuntimeException("internal error: inconsistent schema read/write lock (2)");
        }
    }

    public static @Nullable IcCubeSchemaAccessLock create(@Nullable String schema, IcCubeSchemaAccessLockMode mode) {
        return create(false, schema, mode);
    }

    /**
     * With allSchema true the given schema is passed on unchanged, so a non-null name together
     * with allSchema makes the constructor throw.
     */
    public static @Nullable IcCubeSchemaAccessLock create(boolean allSchema, @Nullable String schema,
            IcCubeSchemaAccessLockMode mode) {
        if (allSchema) {
            return new IcCubeSchemaAccessLock(allSchema, schema, mode);
        }
        if (schema != null) {
            return new IcCubeSchemaAccessLock(false, schema, mode);
        }
        return null;
    }

    public boolean isAllSchema() {
        return allSchema;
    }

    public @Nullable String getSchema() {
        return schema;
    }

    public boolean isWrite() {
        return mode == IcCubeSchemaAccessLockMode.WRITE;
    }

    public boolean isRead() {
        return mode == IcCubeSchemaAccessLockMode.READ;
    }

    public boolean isNone() {
        return mode == IcCubeSchemaAccessLockMode.NONE;
    }

    public String mode() {
        return mode.name();
    }

    /**
     * The text is the mode name, then ":*" for all schemas or ":" plus the schema name, for
     * example READ with "sales" gives "READ:sales".
     */
    public String getLockInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(mode);
        if (allSchema) {
            sb.append(":*");
        } else if (schema != null) {
            sb.append(":").append(schema);
        }
        return sb.toString();
    }

}
