/*
 * Keeps, per schema, the category hierarchies created at run time and keeps their cached state in
 * step with schema changes. Public calls find or lazily create one SchemaInformation per schema
 * through the abstract factory, then delegate to it. Creating or finding an entry synchronizes on
 * the map, while every operation inside an entry synchronizes on its schema object, so entries for
 * the same schema share one monitor. Each entry holds its hierarchies twice, grouped by dimension
 * and as a flat list, and both are changed together under that monitor.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseCategoryMemberManager implements IOlapBaseCategoryMemberManager {

    /**
     * One entry per schema, keyed by the schema's equals; entries are added by
     * getOrCreateSchemaInfo and nothing in this class removes them.
     */
    protected final ConcurrentHashMap<OlapSchema, SchemaInformation> schemaInfos;

    public OlapBaseCategoryMemberManager() {
        this.schemaInfos = new ConcurrentHashMap<>();
    }

    /**
     * The schema is taken from the dimension, so the hierarchy always lands in the entry of the
     * dimension's own schema; a duplicate name makes the entry throw an OlapEvaluationException.
     */
    public OlapHierarchy createCategoryMemberHierarchy(IOlapEvaluationExceptionContext errorContext, OlapNameContext nameContext,
            OlapDimension schemaDimension, String hierarchyName, OlapCategoryHierarchyProperties properties) {
        OlapSchema schema = schemaDimension.getSchema();
        SchemaInformation info = getOrCreateSchemaInfo(schema);
        return info.createCategoryMemberHierarchy(errorContext, nameContext, schemaDimension, hierarchyName, properties);
    }

    /**
     * The entry is chosen by the schema of the hierarchy's own dimension; if the schema had no
     * entry yet, an empty one is created and the result is false.
     */
    public boolean dropCategoryMemberHierarchy(OlapNameContext nameContext, OlapHierarchy hierarchy) {
        OlapDimension dimension = hierarchy.getDimension();
        OlapSchema schema = dimension.getSchema();
        SchemaInformation info = getOrCreateSchemaInfo(schema);
        return info.dropCategoryMemberHierarchy(nameContext, hierarchy);
    }

    /**
     * Creates an empty entry first when needed, so an unknown schema yields an empty list rather
     * than null.
     */
    @Nullable
    public List<OlapHierarchy> getAllCategoryMemberHierarchies(OlapSchema schema) {
        SchemaInformation info = getOrCreateSchemaInfo(schema);
        return info.getAllCategoryMemberHierarchies();
    }

    /**
     * Creates an empty entry if the schema has none, which then answers false.
     */
    public boolean hasCategoryHierarchy(OlapSchema schema) {
        SchemaInformation info = getOrCreateSchemaInfo(schema);
        return info.hasCategoryHierarchy();
    }

    /**
     * Returns null when no entry exists, without creating one. The map finds entries by equals, so
     * the identity check throws a RuntimeException when the stored entry belongs to an equal but
     * different schema instance.
     */
    @Nullable
    protected SchemaInformation getSchemaInfo(OlapSchema schema) {
        SchemaInformation info = this.schemaInfos.get(schema);
        if (info != null && schema != info.schema) {
            throw new RuntimeException("internal error : inconsistent category hierarchy schema information (" + getScope() + ") : " +
                    schema.getName() + " / " + info.schema.getName());
        }
        return info;
    }

    /**
     * The check and the put run under the map's monitor, so two threads asking for the same new
     * schema cannot both create and register an entry. The monitor is released before the entry is
     * used, so it is never held together with a schema monitor here.
     */
    private SchemaInformation getOrCreateSchemaInfo(OlapSchema schema) {
        synchronized (schemaInfos) {
            SchemaInformation info = this.schemaInfos.get(schema);
            if (info == null) {
                info = createSchemaInformation(schema);
                this.schemaInfos.put(schema, info);
            }
            return info;
        }
    }

    /**
     * Creates the schema information on demand, specialized for session or schema.
     */
    protected abstract SchemaInformation createSchemaInformation(OlapSchema schema);

    /**
     * Internal class which manages the category hierarchies of a schema.
     * All usages in a synchronized block.
     */
    protected abstract class SchemaInformation {

        /**
         * Also the monitor that every method below locks; getSchemaInfo compares it by identity.
         */
        private final OlapSchema schema;
        /**
         * A dimension's list is created on first use and stays in the map, possibly empty, after
         * its hierarchies are dropped.
         */
        private final Map<OlapDimension, List<OlapHierarchy>> categoryMemberHierarchies;
        /**
         * The same hierarchies in creation order across all dimensions; the bulk resets and
         * hasCategoryHierarchy iterate this list.
         */
        private final List<OlapHierarchy> flatCategoryMemberHierarchies;
        /**
         * Starts at 0 and only grows: the first created hierarchy takes 0, the second 1, and the
         * offset of a dropped hierarchy is not handed out again.
         */
        private int nextHierarchyIndexOffset;

        SchemaInformation(OlapSchema schema) {
            this.schema = schema;
            this.categoryMemberHierarchies = new HashMap<>();
            this.flatCategoryMemberHierarchies = new ArrayList<>();
        }

        /**
         * Calls deleteAllCategoryMembers on each hierarchy but leaves all of them in both
         * collections, so they can still be found and dropped later.
         */
        void onSessionDestroyed() {
            synchronized (this.schema) {
                for (OlapHierarchy hierarchy : this.flatCategoryMemberHierarchies) {
                    hierarchy.deleteAllCategoryMembers();
                }
            }
        }

        /**
         * This and each load, error, incremental load, script and permission callback below end in
         * the same full reset; the information objects passed in are not read.
         */
        void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaPartitionsLoadError() {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaIncrLoaded(OlapSchemaIncrLoadInfo incrLoadInfo) {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaIncrLoadedOnError() {
            deleteCategoryHierarchyBitmaps();
        }

        void onScriptStatementApplied(OlapScriptInformation information) {
            deleteCategoryHierarchyBitmaps();
        }

        void onSecurityPermissionsRemoved() {
            deleteCategoryHierarchyBitmaps();
        }

        void onSecurityPermissionsSwitched(@Nullable IOlapSchemaPermission permissions) {
            deleteCategoryHierarchyBitmaps();
        }

        /**
         * For each hierarchy, first resets its category members and then has the schema delete the
         * bitmaps it keeps for that hierarchy, all under the schema monitor so no creation or drop
         * can interleave.
         */
        void deleteCategoryHierarchyBitmaps() {
            synchronized (this.schema) {
                for (OlapHierarchy hierarchy : this.flatCategoryMemberHierarchies) {
                    hierarchy.resetCategoryMembers();
                    this.schema.deleteCategoryHierarchyBitmaps(hierarchy);
                }
            }
        }

        /**
         * Returns true when the hierarchy was found and removed, false otherwise.
         */
        boolean dropCategoryMemberHierarchy(OlapNameContext nameContext, OlapHierarchy hierarchy) {
            // The hierarchy is looked up in the list of its own dimension and removed by equals.
            // The flat list is changed and members are deleted only when that removal succeeds, so
            // both collections stay the same.
            synchronized (this.schema) {
                OlapDimension schemaDimension = hierarchy.getDimension();
                List<OlapHierarchy> hierarchies = this.categoryMemberHierarchies.get(schemaDimension);
                if (hierarchies != null && hierarchies.remove(hierarchy)) {
                    this.flatCategoryMemberHierarchies.remove(hierarchy);
                    hierarchy.deleteAllCategoryMembers();
                    return true;
                }
                return false;
            }
        }

        OlapHierarchy createCategoryMemberHierarchy(IOlapEvaluationExceptionContext errorContext, OlapNameContext nameContext,
                OlapDimension schemaDimension, String hierarchyName, OlapCategoryHierarchyProperties properties) {
            // The duplicate check runs before an offset is taken, so a rejected name leaves the
            // counter unchanged. The hierarchy joins both collections only after creation and the
            // dimension check succeed, so a failure registers nothing.
            synchronized (this.schema) {
                List<OlapHierarchy> hierarchies = this.categoryMemberHierarchies.get(schemaDimension);
                if (hierarchies == null) {
                    hierarchies = new ArrayList<>();
                    this.categoryMemberHierarchies.put(schemaDimension, hierarchies);
                }
                OlapHierarchy hierarchy = lookupCategoryMemberHierarchy(nameContext, hierarchies, hierarchyName);
                if (hierarchy != null) {
                    throw new OlapEvaluationException(errorContext, OlapErrorCode.CAT_HIERARCHY_DUPLICATED, getScope(), hierarchyName);
                }
                // The counter is a plain int, so reading and advancing it relies on the schema
                // monitor held here.
                int hierarchyIndexOffset = getAndIncrementNextHierarchyIndexOffset();
                hierarchy = OlapCreateCategoryHierarchyHelper.createCategoryHierarchy(getScope(), hierarchyIndexOffset, schemaDimension, hierarchyName,
                        properties);
                if (getScope() != OlapHierarchyScope.SCHEMA) {
                    // outside of the schema scope, the dimension must not already hold a matching hierarchy
                    schemaDimension.assertMissingHierarchy(hierarchy);
                }
                hierarchies.add(hierarchy);
                this.flatCategoryMemberHierarchies.add(hierarchy);
                return hierarchy;
            }
        }

        int getNextHierarchyIndexOffset() {
            return this.nextHierarchyIndexOffset;
        }

        int getAndIncrementNextHierarchyIndexOffset() {
            return this.nextHierarchyIndexOffset++;
        }

        /**
         * Linear scan that compares each hierarchy's name, rendered for the given name context,
         * using OlapCaseInsensitiveName.equals, and returns the first match or null. Locking the
         * schema again is fine when called from createCategoryMemberHierarchy because Java
         * monitors are reentrant.
         */
        @Nullable
        OlapHierarchy lookupCategoryMemberHierarchy(OlapNameContext nameContext, List<OlapHierarchy> hierarchies, String name) {
            synchronized (this.schema) {
                for (int ii = 0, size = hierarchies.size(); ii < size; ii++) {
                    OlapHierarchy hierarchy = hierarchies.get(ii);
                    if (OlapCaseInsensitiveName.equals(hierarchy.getName(nameContext), name)) {
                        return hierarchy;
                    }
                }
                return null;
            }
        }

        /**
         * Returns true at the first hierarchy whose dimension belongs to a schema equal to this
         * entry's schema; an empty list, or one whose hierarchies all sit on other schemas'
         * dimensions, gives false.
         */
        boolean hasCategoryHierarchy() {
            synchronized (this.schema) {
                if (!this.flatCategoryMemberHierarchies.isEmpty()) {
                    for (OlapHierarchy hierarchy : this.flatCategoryMemberHierarchies) {
                        OlapDimension dimension = hierarchy.getDimension();
                        if (dimension.getSchema().equals(this.schema)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        /**
         * The result is a read-only view of the flat list, not a copy, so later creations and
         * drops show through it.
         */
        List<OlapHierarchy> getAllCategoryMemberHierarchies() {
            synchronized (this.schema) {
                return Collections.unmodifiableList(this.flatCategoryMemberHierarchies);
            }
        }
    }

}
