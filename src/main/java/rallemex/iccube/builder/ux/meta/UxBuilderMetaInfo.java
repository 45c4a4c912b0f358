/*
 * Builds the catalogue of data source and data view types offered in the builder UI. The
 * constructor creates a fixed set of empty groups. setupDataSourceTypes and setupDataViewTypes
 * must then be called: they instantiate each given class reflectively and let the instance attach
 * itself to the group it names. The getters expose those groups and search them for a type by id
 * or by class name, so they find types only after setup has run.
 */
package rallemex.iccube.builder.ux.meta;

import rallemex.iccube.builder.OlapBuilderMetaInformationRepository;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroup;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewType;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroup;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * UxBuilderMetaInfo groups the data source and data view types shown in the builder UX.
 */
public class UxBuilderMetaInfo {

    /**
     * When set, data source classes failing with a NoClassDefFoundError during setup are skipped
     * instead of rethrowing the error.
     */
    public static boolean TEST_IGNORE_SET_DATASOURCE = false;

    private final OlapBuilderMetaInformationRepository underlying;
    /**
     * The group order set in the constructor is the order lookups search and the order the getters
     * return.
     */
    private final List<UxBuilderDataSourceTypeGroup> dataSourceTypeGroups = new ArrayList<>();
    private final List<UxBuilderDataViewTypeGroup> dataViewTypeGroups = new ArrayList<>();

    public UxBuilderMetaInfo(final OlapBuilderMetaInformationRepository underlying) {
        this.underlying = underlying;
        // Every group id a data source can report must be created here, or getDataSourceTypeGroup
        // throws during setup.
        dataSourceTypeGroups.add(new UxBuilderDataSourceTypeGroup(UxBuilderDataSourceTypeGroupId.dsTypeGroupFiles));
        dataSourceTypeGroups.add(new UxBuilderDataSourceTypeGroup(UxBuilderDataSourceTypeGroupId.dsTypeGroupSql));
        dataSourceTypeGroups.add(new UxBuilderDataSourceTypeGroup(UxBuilderDataSourceTypeGroupId.dsTypeGroupNoSql));
        dataSourceTypeGroups.add(new UxBuilderDataSourceTypeGroup(UxBuilderDataSourceTypeGroupId.dsTypeGroupGoogle));
        dataSourceTypeGroups.add(new UxBuilderDataSourceTypeGroup(UxBuilderDataSourceTypeGroupId.dsTypeGroupOthers));

        dataViewTypeGroups.add(new UxBuilderDataViewTypeGroup(UxBuilderDataViewTypeGroupId.dvTypeGroupClassic));
        dataViewTypeGroups.add(new UxBuilderDataViewTypeGroup(UxBuilderDataViewTypeGroupId.dvTypeGroupSourceCode));
        dataViewTypeGroups.add(new UxBuilderDataViewTypeGroup(UxBuilderDataViewTypeGroupId.dvTypeGroupOthers));
    }

    /**
     * Instantiates each class through its no-arg constructor, skips instances flagged
     * isExcludedFromUI, and passes the rest their group through setupUxType; types reach a group
     * in the set's iteration order.
     */
    public void setupDataSourceTypes(final Set<Class<OlapBuilderBaseDataSource>> dataSources) {
        for (final Class<OlapBuilderBaseDataSource> dataSource : dataSources) {
            try {
                final OlapBuilderBaseDataSource ds;

                try {
                    final Constructor<OlapBuilderBaseDataSource> ctor = dataSource.getDeclaredConstructor();
                    // setAccessible lets private or package-private no-arg constructors be used; a
                    // class with no such constructor fails with a RuntimeException naming the
                    // class.
                    ctor.setAccessible(true);
                    ds = ctor.newInstance();
                } catch (NoSuchMethodException | InstantiationException |
                        IllegalAccessException | InvocationTargetException ex) {
                    OlapLoggers.BUILDER.error("[meta] datasource setup error", ex);
                    throw new RuntimeException("internal error: could not create datasource [" + dataSource.getSimpleName() + "]", ex);
                }

                // Excluded sources are still instantiated, because exclusion is only known from
                // the instance.
                if (ds.isExcludedFromUI())
                    continue;

                final UxBuilderDataSourceTypeGroupId groupId = ds.getUxGroupId();
                final UxBuilderDataSourceTypeGroup group = getDataSourceTypeGroup(groupId);
                ds.setupUxType(group);
            } catch (final NoClassDefFoundError ex) {
                if (TEST_IGNORE_SET_DATASOURCE)
                    continue;

                throw ex;
            }
        }
    }

    private UxBuilderDataSourceTypeGroup getDataSourceTypeGroup(final UxBuilderDataSourceTypeGroupId groupId) {
        for (final UxBuilderDataSourceTypeGroup group : dataSourceTypeGroups) {
            if (group.getId().equals(groupId))
                return group;
        }
        // Reached when a data source reports an id that is not among the five groups created in
        // the constructor; this aborts the whole setup loop.
        throw new RuntimeException("internal error: missing datasource group [" + groupId + "]");
    }

    /**
     * Uses the same reflective creation as for data sources, but with no exclusion check and no
     * NoClassDefFoundError handling, so every view class is placed in a group and any such error
     * propagates.
     */
    public void setupDataViewTypes(final Set<Class<OlapBuilderBaseDataView>> dataViews) {
        for (final Class<OlapBuilderBaseDataView> dataView : dataViews) {
            final OlapBuilderBaseDataView ds;
            try {
                final Constructor<OlapBuilderBaseDataView> ctor = dataView.getDeclaredConstructor();
                ctor.setAccessible(true);
                ds = ctor.newInstance();
            } catch (NoSuchMethodException | InstantiationException |
                    IllegalAccessException | InvocationTargetException ex) {
                OlapLoggers.BUILDER.error("[meta] dataview setup error", ex);
                throw new RuntimeException("internal error: could not create dataview [" + dataView.getSimpleName() + "]", ex);
            }

            final UxBuilderDataViewTypeGroupId groupId = ds.getUxGroupId();
            final UxBuilderDataViewTypeGroup group = getDataViewTypeGroup(groupId);
            ds.setupUxType(group);
        }
    }

    private UxBuilderDataViewTypeGroup getDataViewTypeGroup(final UxBuilderDataViewTypeGroupId groupId) {
        for (final UxBuilderDataViewTypeGroup group : dataViewTypeGroups) {
            if (group.getId().equals(groupId))
                return group;
        }
        throw new RuntimeException("internal error: missing dataview group [" + groupId + "]");
    }

    public List<UxBuilderDataSourceTypeGroup> getDataSourceTypeGroups() {
        // Returns the internal list itself, so callers see types added by later setup calls.
        return dataSourceTypeGroups;
    }

    public @Nullable
    UxBuilderDataSourceType getDataSourceType(final String typeId) {
        // Searches groups in constructor order and returns the first type whose id equals typeId;
        // returns null when none match or setup has not run.
        for (final UxBuilderDataSourceTypeGroup group : dataSourceTypeGroups) {
            for (final UxBuilderDataSourceType type : group.getTypes()) {
                if (type.getId().equals(typeId))
                    return type;
            }
        }
        return null;
    }

    public List<UxBuilderDataViewTypeGroup> getDataViewTypeGroups() {
        return dataViewTypeGroups;
    }

    public @Nullable
    UxBuilderDataViewType getDataViewType(final String classNameOrSimpleClassName) {
        for (final UxBuilderDataViewTypeGroup group : dataViewTypeGroups) {
            for (final UxBuilderDataViewType type : group.getTypes()) {
                // Matching is delegated to isOf; the first type that accepts the string wins, and
                // null comes back if none does.
                if (type.isOf(classNameOrSimpleClassName))
                    return type;
            }
        }
        return null;
    }
}
