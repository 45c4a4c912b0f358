/*
 * Cache key for a computed fact permission bitmap, made of a role name, a schema reference, a
 * permission definition and the fact bitmap container the definition is evaluated against.
 * Equality and hashing use all four fields, so a changed definition or a different container gives
 * a distinct key. The nested RoleSchema keeps only the role and the schema. asRoleSchema projects
 * a full key onto it so that cached entries can be matched against the current per-role
 * definition.
 */
package rallemex.iccube.cluster.node.perms;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;

public class N_SecurityPermissionsKey {
    private final String role;
    private final S_SchemaRef schemaRef;
    private final S_FactPermsDef permsDef;
    private final N_FactBitmapContainer measureGroup;

    public N_SecurityPermissionsKey(String role, S_SchemaRef schemaRef, S_FactPermsDef permsDef,
                                    N_FactBitmapContainer measureGroup) {
        this.role = role;
        this.schemaRef = schemaRef;
        this.permsDef = permsDef;

        this.measureGroup = measureGroup;
    }

    public String getRole() {
        return role;
    }

    public S_SchemaRef getSchemaRef() {
        return schemaRef;
    }

    public S_FactPermsDef getPermsDef() {
        return permsDef;
    }

    public N_FactBitmapContainer getMeasureGroup() {
        return measureGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final N_SecurityPermissionsKey that = (N_SecurityPermissionsKey) o;
        // Every field is dereferenced without a null check, so a key built with any null component
        // throws NullPointerException here or in hashCode.
        if (!this.role.equals(that.role)) return false;
        if (!this.schemaRef.equals(that.schemaRef)) return false;
        if (!this.permsDef.equals(that.permsDef)) return false;
        return this.measureGroup.equals(that.measureGroup);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual 31 multiplier, so keys that are
        // equal always hash alike.
        int result = this.role.hashCode();
        result = 31 * result + this.schemaRef.hashCode();
        result = 31 * result + this.permsDef.hashCode();
        result = 31 * result + this.measureGroup.hashCode();
        return result;
    }

    /**
     * Drops the definition and the container, so keys for the same role and schema compare equal
     * whichever definition or container built them.
     */
    public RoleSchema asRoleSchema() {
        return new RoleSchema(role, schemaRef);
    }

    /**
     * Key for the current permission definition of a role in a schema; equality and hashing cover
     * both fields and need both to be non-null.
     */
    public static class RoleSchema {
        private final String role;
        private final S_SchemaRef schemaRef;

        public RoleSchema(String role, S_SchemaRef schemaRef) {
            this.role = role;
            this.schemaRef = schemaRef;
        }

        public String getRole() {
            return role;
        }

        public S_SchemaRef getSchemaRef() {
            return schemaRef;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final RoleSchema that = (RoleSchema) o;
            if (!this.role.equals(that.role)) return false;
            return this.schemaRef.equals(that.schemaRef);
        }

        @Override
        public int hashCode() {
            int result = this.role.hashCode();
            result = 31 * result + this.schemaRef.hashCode();
            return result;
        }
    }
}
