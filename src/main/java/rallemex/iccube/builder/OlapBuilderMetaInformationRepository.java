/*
 * Keeps a registry of builder model classes (schema and cube factories, data sources, tables,
 * views, facts, dimensions, hierarchies and UX models), sorted into groups that are each keyed by
 * a framework base class. registerBuiltins declares the groups in order and then registers the
 * shipped classes. register puts a class into the first group whose base class it extends,
 * checking its XML root name and field annotations the first time it is seen. Every accepted class
 * except UX models joins the persistent class list that feeds the JAXB marshaller and unmarshaller
 * setup. onAllPluginsLoaded should come after plugin registration, so that UX metadata and JAXB
 * see the final sets.
 */
package rallemex.iccube.builder;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdClassUtils;
import rallemex.common.xml.CdXmlFieldNavigator;
import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.builder.datasource.csv.OlapBuilderCSVDataSource;
import rallemex.iccube.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.iccube.builder.datasource.csv.OlapBuilderHttpCSVDataTable;
import rallemex.iccube.builder.datasource.csv.OlapBuilderMultiFilesCSVDataTable;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyDataSource;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyDataTable;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.datasource.file.OlapBuilderFileDataSource;
import rallemex.iccube.builder.datasource.file.OlapBuilderFileLineDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderHttpFileLineDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderMultiFileLineDataTable;
import rallemex.iccube.builder.datasource.file.json.OlapBuilderFileJsonDataTable;
import rallemex.iccube.builder.datasource.file.json.OlapBuilderHttpJsonDataTable;
import rallemex.iccube.builder.datasource.file.json.OlapBuilderJsonDataSource;
import rallemex.iccube.builder.datasource.file.json.OlapBuilderMultiFileJsonDataTable;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcDataTable;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcStatementDataTable;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderJdbcUnionDataTable;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderSnowflakeJdbcDataSource;
import rallemex.iccube.builder.datasource.jdbc.ux.UxBuilderSqlAnywhereJdbcDataSource;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryBufferDataTable;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryDirectBufferDataTable;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.iccube.builder.datasource.spss.OlapBuilderSpssDataSource;
import rallemex.iccube.builder.datasource.spss.OlapBuilderSpssTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.cube.IOlapBuilderCubeDefFactory;
import rallemex.iccube.builder.factory.cube.OlapBuilderBaseCubeDefFactory;
import rallemex.iccube.builder.factory.cube.OlapBuilderClassCubeDefFactory;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.factory.schema.OlapBuilderCubeBasedSchemaDefFactory;
import rallemex.iccube.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.goodies.headerdef.factory.OlapBuilderSingleFileHeaderCubeDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderAdvancedDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderParentChildDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderPathDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderPathHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.impl.view.colsrows.OlapBuilderColsRowsDataView;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.model.impl.view.dump.OlapBuilderDumpDataView;
import rallemex.iccube.builder.model.impl.view.groupby.OlapBuilderGroupByDataView;
import rallemex.iccube.builder.model.impl.view.java.OlapBuilderJavaDataView;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderSimpleJavaDataView;
import rallemex.iccube.builder.model.impl.view.join.OlapBuilderJoinDataView;
import rallemex.iccube.builder.model.impl.view.parentchildsort.sort.OlapBuilderParentChildSortDataView;
import rallemex.iccube.builder.model.impl.view.rename.OlapBuilderRenameDataView;
import rallemex.iccube.builder.model.impl.view.rowscols.OlapBuilderRowToColsDataView;
import rallemex.iccube.builder.model.impl.view.sort.OlapBuilderSortDataView;
import rallemex.iccube.builder.model.impl.view.union.OlapBuilderUnionDataView;
import rallemex.iccube.builder.ux.meta.UxBuilderMetaInfo;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderMetaInformationRepository {
  /**
   * Public mutable switch: when true, a NoClassDefFoundError raised while building an instance for
   * the field check is swallowed instead of rethrown.
   */
  public static boolean TEST_IGNORE_FIELD_ANNOTATION = false;

  /**
   * Static, so every repository instance shares it. A class that was accepted once, either after
   * passing its checks or as a UX model, is not validated again, even after reset() or in a new
   * repository.
   */
  private static final Set<Class> checked = new HashSet<Class>();

  private final boolean withJavaViews;
  /**
   * Ordered (base class, target set) pairs. register walks them in this order, so a class that
   * extends two base classes lands only in the earlier group.
   */
  private final List<CdPair<Class, Set<Class>>> listOfSets = new ArrayList<CdPair<Class, Set<Class>>>();
  /**
   * Pairs of (base class, interface), used only to explain a failed registration of a class that
   * implements a framework interface without extending the matching base class.
   */
  private final List<CdPair<Class, Class>> listOfInterfacesInstances = new ArrayList<CdPair<Class, Class>>();
  /**
   * Holds every class accepted by a non-UX group; getPersistentClasses hands this set to JAXB.
   */
  private final Set<Class> persistentClasses = new HashSet<Class>();
  private final Set<Class<IOlapBuilderSchemaDefFactory>> schemaFacts = new HashSet<Class<IOlapBuilderSchemaDefFactory>>();
  private final Set<Class<OlapBuilderBaseCubeDefFactory>> cubeFacts = new HashSet<Class<OlapBuilderBaseCubeDefFactory>>();
  private final Set<Class<OlapBuilderBaseDataSource>> dataSources = new HashSet<Class<OlapBuilderBaseDataSource>>();
  private final Set<Class<OlapBuilderBaseDataView>> dataViews = new HashSet<Class<OlapBuilderBaseDataView>>();
  private final Set<Class<OlapBuilderBaseDataTable>> dataTable = new HashSet<Class<OlapBuilderBaseDataTable>>();
  private final Set<Class<OlapBuilderFacts>> facts = new HashSet<Class<OlapBuilderFacts>>();
  private final Set<Class<OlapBuilderBaseHierarchy>> hierarchies = new HashSet<Class<OlapBuilderBaseHierarchy>>();
  private final Set<Class<OlapBuilderBaseDimension>> dimensions = new HashSet<Class<OlapBuilderBaseDimension>>();
  private final Set<Class<OlapBuilderUxModel>> uxModels = new HashSet<Class<OlapBuilderUxModel>>();

  /**
   * Built with this repository, and given the data source and data view sets in
   * onAllPluginsLoaded.
   */
  private final UxBuilderMetaInfo uxMetaInfo;


  public OlapBuilderMetaInformationRepository(boolean withJavaViews) {
    this.withJavaViews = withJavaViews;

    // UxBuilderMetaInfo receives the repository before reset() has filled any group.
    uxMetaInfo = new UxBuilderMetaInfo(this);
    reset();
  }

  public OlapBuilderMetaInformationRepository() {
    this(false);
  }


  /**
   * Returns the live set rather than a copy, so later registrations show up in it and any change a
   * caller makes alters the registry.
   */
  public Set<Class<OlapBuilderBaseDataSource>> getAvailableDataSources() {
    return dataSources;
  }

  /**
   * Linear scan comparing the fully qualified Class.getName(), such as
   * "rallemex.iccube.builder.datasource.csv.OlapBuilderCSVDataSource". A simple name or an
   * unregistered class yields null.
   */
  @Nullable
  public Class<?> getDataSourceClass(String className) {
    for (Class<OlapBuilderBaseDataSource> dataSource : dataSources) {
      if (dataSource.getName().equals(className)) {
        return dataSource;
      }
    }
    return null;
  }

  public Set<Class<OlapBuilderBaseDataView>> getAvailableDataViews() {
    return dataViews;
  }

  public Set<Class<OlapBuilderBaseDimension>> getAvailableDimensions() {
    return dimensions;
  }

  public Set<Class<OlapBuilderBaseCubeDefFactory>> getAvailableCubeDefFactories() {
    return cubeFacts;
  }

  /**
   * Copies into a fresh array in HashSet order, so callers, the JAXB setup thread among them, get
   * a snapshot that later registrations leave unchanged.
   */
  public Class[] getPersistentClasses() {
    return persistentClasses.toArray(new Class[persistentClasses.size()]);
  }

  /**
   * Empties the group lists and class sets, then registers the built-ins again. Classes registered
   * as plugins drop out until they are registered anew, and because the static checked set is
   * kept, re-added classes skip validation.
   */
  public void reset() {
    // registerBuiltins appends pairs, so without this clear the list would hold each group twice.
    listOfSets.clear();
    listOfInterfacesInstances.clear();

    persistentClasses.clear();
    schemaFacts.clear();
    cubeFacts.clear();
    dataSources.clear();
    dataViews.clear();
    facts.clear();
    dataTable.clear();
    hierarchies.clear();
    dimensions.clear();

    registerBuiltins();
  }

  /**
   * Each register(set, base, interface) call declares a group before its classes are added. A
   * built-in registered before its group exists would fail with
   * UNKNOWN_CLASS_TO_BUILDER_FRAMEWORK, and groups are matched in the order declared here.
   */
  private void registerBuiltins() {
    // The schema factory group is keyed by the interface itself and adds no interface pair for the
    // error check.
    register(schemaFacts, IOlapBuilderSchemaDefFactory.class);
    registerBuiltinClass(OlapBuilderCubeBasedSchemaDefFactory.class);
    registerBuiltinClass(OlapBuilderSchemaDefFactory.class);

    register(cubeFacts, OlapBuilderBaseCubeDefFactory.class, IOlapBuilderCubeDefFactory.class);
    registerBuiltinClass(OlapBuilderSingleFileHeaderCubeDefFactory.class);
    registerBuiltinClass(OlapBuilderClassCubeDefFactory.class);

    register(dataSources, OlapBuilderBaseDataSource.class, IOlapBuilderDataSource.class);
    registerBuiltinClass(OlapBuilderEmptyDataSource.class);
    registerBuiltinClass(OlapBuilderInMemoryDataSource.class);
    registerBuiltinClass(OlapBuilderFileDataSource.class);
    registerBuiltinClass(OlapBuilderJdbcDataSource.class);
    registerBuiltinClass(UxBuilderSnowflakeJdbcDataSource.class);
    registerBuiltinClass(UxBuilderSqlAnywhereJdbcDataSource.class);
    registerBuiltinClass(OlapBuilderCSVDataSource.class);
    registerBuiltinClass(OlapBuilderJsonDataSource.class);
    registerBuiltinClass(OlapBuilderSpssDataSource.class);

    register(dataTable, OlapBuilderBaseDataTable.class, IOlapBuilderDataTableDef.class);
    registerBuiltinClass(OlapBuilderEmptyDataTable.class);
    registerBuiltinClass(OlapBuilderInMemoryLineDataTable.class);
    registerBuiltinClass(OlapBuilderFileLineDataTable.class);
    registerBuiltinClass(OlapBuilderMultiFileLineDataTable.class);
    registerBuiltinClass(OlapBuilderJdbcDataTable.class);
    registerBuiltinClass(OlapBuilderJdbcUnionDataTable.class);
    registerBuiltinClass(OlapBuilderJdbcStatementDataTable.class);
    registerBuiltinClass(OlapBuilderCSVDataTable.class);
    registerBuiltinClass(OlapBuilderHttpCSVDataTable.class);
    registerBuiltinClass(OlapBuilderHttpFileLineDataTable.class);
    registerBuiltinClass(OlapBuilderFileJsonDataTable.class);
    registerBuiltinClass(OlapBuilderMultiFileJsonDataTable.class);
    registerBuiltinClass(OlapBuilderHttpJsonDataTable.class);
    registerBuiltinClass(OlapBuilderMultiFilesCSVDataTable.class);
    registerBuiltinClass(OlapBuilderInMemoryDirectBufferDataTable.class);
    registerBuiltinClass(OlapBuilderInMemoryBufferDataTable.class);
    registerBuiltinClass(OlapBuilderSpssTable.class);

    register(dataViews, OlapBuilderBaseDataView.class, IOlapBuilderDataViewDef.class);
    registerBuiltinClass(OlapBuilderColsRowsDataView.class);
    registerBuiltinClass(OlapBuilderGroupByDataView.class);
    registerBuiltinClass(OlapBuilderUnionDataView.class);
    registerBuiltinClass(OlapBuilderJoinDataView.class);
    registerBuiltinClass(OlapBuilderSortDataView.class);
    registerBuiltinClass(OlapBuilderParentChildSortDataView.class);
    registerBuiltinClass(OlapBuilderDumpDataView.class);
    registerBuiltinClass(OlapBuilderRowToColsDataView.class);
    registerBuiltinClass(OlapBuilderRenameDataView.class);

    // Java data views are opt-in through the constructor flag; without it they stay out of
    // dataViews and the persistent class list unless registered later.
    if ( withJavaViews ) {
      registerBuiltinClass(OlapBuilderSimpleJavaDataView.class);
      registerBuiltinClass(OlapBuilderJavaDataView.class);
    }

    register(facts, OlapBuilderFacts.class, IOlapBuilderFactsDef.class);
    // OlapBuilderFacts is both the group key and the group's only built-in member.
    registerBuiltinClass(OlapBuilderFacts.class);

    register(dimensions, OlapBuilderBaseDimension.class, IOlapBuilderDimensionDef.class);
    registerBuiltinClass(OlapBuilderAdvancedDimension.class);
    registerBuiltinClass(OlapBuilderMultiLevelDimension.class);
    registerBuiltinClass(OlapBuilderParentChildDimension.class);
    registerBuiltinClass(OlapBuilderPathDimension.class);
    registerBuiltinClass(OlapBuilderTimeWizardDimension.class);
    registerBuiltinClass(OlapBuilderStatisticalDimension.class);

    register(hierarchies, OlapBuilderBaseHierarchy.class, IOlapBuilderHierarchyDef.class);
    registerBuiltinClass(OlapBuilderParentChildHierarchy.class);
    registerBuiltinClass(OlapBuilderPathHierarchy.class);
    registerBuiltinClass(OlapBuilderStatsHierarchy.class);
    registerBuiltinClass(OlapBuilderMultiLevelHierarchy.class);
    registerBuiltinClass(OlapBuilderTimeWizardHierarchy.class);

    // UX models are declared last and without an interface; addClass handles this group on its own
    // path.
    register(uxModels, OlapBuilderUxModel.class);
  }

  /**
   * Built-ins go through the same checks as plugins, with isPlugin set to false.
   */
  private void registerBuiltinClass(Class builderClass) throws OlapBuilderErrorException {
    register(false, builderClass);
  }


  /**
   * Tries each group in declaration order and stops at the first that accepts the class. If none
   * does, the interface pairs give a more precise error. For example, a class that implements
   * IOlapBuilderDataSource without extending OlapBuilderBaseDataSource fails with
   * CLASS_SHOULD_EXTEND_FRAMEWORK_CLASS and the base class as argument; any other class fails with
   * UNKNOWN_CLASS_TO_BUILDER_FRAMEWORK. Validation errors from addClass propagate and leave the
   * class unregistered.
   */
  public void register(boolean isPlugin, Class builderClass) throws OlapBuilderErrorException {
    for (CdPair<Class, Set<Class>> pair : listOfSets) {
      if ( addClass(isPlugin, pair.snd, pair.fst, builderClass) ) {
        // builder class added to persists
        return;
      }
    }

    for (CdPair<Class, Class> pair : listOfInterfacesInstances) {
      if ( pair.snd.isAssignableFrom(builderClass) ) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.CLASS_SHOULD_EXTEND_FRAMEWORK_CLASS, builderClass.getName(), (Serializable) pair.fst);
      }
    }

    throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNKNOWN_CLASS_TO_BUILDER_FRAMEWORK, builderClass.getName());
  }


  private <T> void register(Set<Class<T>> set, Class<T> neededClass) {
    register(set, neededClass, null);
  }

  private <T> void register(Set<Class<T>> set, Class<T> neededClass, Class interfaceType) {
    _register(set, neededClass, interfaceType);
  }

  private void _register(Set set, Class neededClass, @Nullable Class interfaceType) {
    // Only records the group here; addClass fills the set later.
    listOfSets.add(new CdPair<Class, Set<Class>>(neededClass, set));

    if ( interfaceType != null ) {
      listOfInterfacesInstances.add(new CdPair<Class, Class>(neededClass, interfaceType));
    }
  }

  /**
   * Searches only persistentClasses by fully qualified name, so UX model classes, which never
   * enter that set, return null.
   */
  @Nullable
  public Class lookupClass(String className) {
    for (Class persistentClass : persistentClasses) {
      if ( persistentClass.getName().equals(className) ) {
        return persistentClass;
      }
    }

    return null;
  }

  /**
   * Returns true once the class is assignable to targetClazz and has been added, while false lets
   * register try the next group. Validation failures throw rather than return false, so a failing
   * class never falls through to a later group.
   */
  @SuppressWarnings("unchecked")
  private boolean addClass(boolean isPlugin, Set<Class> set, Class targetClazz, Class builderClass) {
    // UX models skip the XML root name and field checks and are not added to persistentClasses, so
    // JAXB never sees them. Only classes assignable to OlapBuilderUxModel are accepted in this
    // group.
    if ( targetClazz == OlapBuilderUxModel.class && targetClazz.isAssignableFrom(builderClass) ) {
      checked.add(builderClass);

      set.add(builderClass);
      return true;
    }

    if ( targetClazz.isAssignableFrom(builderClass) ) {
      if ( !checked.contains(builderClass) ) {
        // make a business tests
        checkXmlRootName(set, builderClass);
        checkFieldAnnotation(builderClass);
      }

      // Marked only after both checks pass; if one throws, the class stays unchecked and a later
      // attempt validates it again.
      checked.add(builderClass);

      set.add(builderClass);
      persistentClasses.add(builderClass);
      return true;
    }

    return false;
  }

  private void checkXmlRootName(Set<Class> set, Class builderClass) {
    String rootName = getXmlRootName(builderClass);

    for (Class aClass : set) {
      String itemRootName = getXmlRootName(aClass);
      if ( itemRootName.equals(rootName) ) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.CLASS_WITH_DUPLICATED_ROOT_NAME, builderClass, rootName, aClass.getName());
      }
    }
  }

  private String getXmlRootName(Class builderClass) {
    XmlRootElement rootElement = (XmlRootElement) builderClass.getAnnotation(XmlRootElement.class);
    if ( rootElement == null ) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.ROOT_ANNOTATION_MISSED, builderClass);
    }
    return rootElement.name();
  }

  /**
   * Builds a real instance and walks its XML fields with a default Navigator. Any exception from
   * either call propagates; only NoClassDefFoundError can be suppressed, through
   * TEST_IGNORE_FIELD_ANNOTATION.
   */
  private void checkFieldAnnotation(Class builderClass) {
    try {
      // Tries to create an instance and navigate its XML fields.
      Object item = CdClassUtils.instantiateClass(builderClass);
      CdXmlFieldNavigator.navigate(item, new CdXmlFieldNavigator.Navigator());
    } catch (NoClassDefFoundError ex) {
      if ( TEST_IGNORE_FIELD_ANNOTATION ) {
        // Just ignore it
      } else {
        throw ex;
      }
    }
  }


  /**
   * Synchronous counterpart of the setup in onAllPluginsLoaded, resetting the JAXB marshaller and
   * unmarshaller with the current persistent classes. Any Exception is logged and swallowed, so
   * callers get no signal of failure, while Errors still propagate.
   */
  public void refreshMetaInformation() {
    try {
      OlapLoggers.BUILDER.info("[builder] JAXB reset started");

      Class[] persistentClasses = getPersistentClasses();

      CdXmlUtils.resetJAXBMarshaller(persistentClasses);
      CdXmlUtils.resetJAXBUnmarshaller(persistentClasses);
      OlapLoggers.BUILDER.info("[builder] JAXB reset completed");
    } catch (Exception ex) {
      OlapLoggers.BUILDER.error("JAXB reset error", ex);
    }
  }

  /**
   * The UX info reads the data source and data view sets at call time, whereas JAXB is set up from
   * the persistent classes read when the new thread runs. The method returns before that setup
   * finishes, and failures are only logged.
   */
  public void onAllPluginsLoaded() {
    uxMetaInfo.setupDataSourceTypes(dataSources);
    uxMetaInfo.setupDataViewTypes(dataViews);

    // isolate JAXB setup in its own thread
    new Thread(
        () -> {
          try {
            OlapLoggers.BUILDER.info("[builder] JAXB setup started");

            Class[] persistentClasses = getPersistentClasses();

            // Marshaller first, then unmarshaller; an exception in the first skips the second.
            CdXmlUtils.setupJAXBMarshaller(persistentClasses);
            CdXmlUtils.setupJAXBUnmarshaller(persistentClasses);
            OlapLoggers.BUILDER.info("[builder] JAXB setup completed");
          } catch (Exception ex) {
            OlapLoggers.BUILDER.error("JAXB setup error", ex);
          }
        },
        "JAXB setup (builder)")
        .start();
  }

  public UxBuilderMetaInfo getUxMetaInfo() {
    return uxMetaInfo;
  }

}
