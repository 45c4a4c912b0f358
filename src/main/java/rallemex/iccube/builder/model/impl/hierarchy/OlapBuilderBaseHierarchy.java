/*
 * Abstract, JAXB-bound base for hierarchy definitions; fields are bound directly, without getters
 * or setters. It holds the persisted identity and labels: name, folder, description, caption,
 * default flag, UUID and default member name. Level-related and feature queries return neutral
 * answers (null, false or no-op) that level-holding subclasses override. getPropertiesForBuilder
 * looks up a level by name and appends an optional ranking property supplied by the
 * getOrderMemberProperty hook. The transient tuple index must be set before it is read, and
 * solveReference walks the levels against a data view.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.builder.model.validation.OlapBuilderHierarchyValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(value = XmlAccessType.FIELD)
public abstract class OlapBuilderBaseHierarchy implements IOlapBuilderHierarchyDef, IOlapBuilderJaxbListener {

  public static String VERY_DEFAULT_LEVEL_PATTERN_NAME = "Level$";
  /**
   * Fallback names that OlapBuilderBaseWithAllHierarchy returns when its own All level or All
   * member name is null or empty.
   */
  public static String DEFAULT_ALL_LEVEL_NAME = "__All-Level";
  public static String DEFAULT_ALL_MEMBER_NAME = "__All";

  /**
   * Property descriptors, each pairing this class with one of the field names declared below.
   */
  public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "uuid");
  public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "name");
  public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "description");
  public static final CdProperty FOLDER_NAME =
      new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "folderName");
  public static final CdProperty IS_DEFAULT =
      new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "isDefault");
  public static final CdProperty DEFAULT_MEMBER_NAME =
      new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "defaultMemberName");

  @XmlAttribute(required = false)
  @Nullable
  protected String folderName;

  @XmlAttribute(required = true)
  protected String name;

  @XmlAttribute(required = false)
  protected String description;

  /**
   * Starts as true for unmarshalled instances; both public constructors overwrite it with their
   * argument.
   */
  @XmlAttribute(required = true)
  protected boolean isDefault = true;

  /**
   * A random UUID is assigned at construction, and unmarshalling replaces it with the stored
   * attribute when one is present.
   */
  @XmlAttribute(name = "uuid", required = true)
  private String uuid = java.util.UUID.randomUUID().toString();

  @XmlAttribute
  @Nullable
  private String defaultMemberName;
  /**
   * -1 means the index has not been set. The field is never persisted, so it must be set through
   * setTupleDimensionalityIndex after each load, before the getter is called.
   */
  @XmlTransient
  private int tupleDimensionalityIndex = -1;

  @XmlAttribute(required = false)
  private String caption;

  /**
   * Used by JAXB; all fields keep their initializer values until unmarshalling fills them.
   */
  protected OlapBuilderBaseHierarchy() {
  }

  public OlapBuilderBaseHierarchy(String folderName, String name, boolean isDefault, String defaultMemberName) {
    this.folderName = folderName;
    this.name = name;
    this.isDefault = isDefault;
    this.defaultMemberName = defaultMemberName;
  }

  /**
   * folderName and defaultMemberName stay null with this constructor.
   */
  public OlapBuilderBaseHierarchy(String name, boolean isDefault) {
    this.name = name;
    this.isDefault = isDefault;
  }

  @Override
  public void beforeMarshal() {
  }

  /**
   * Ensures a UUID exists after loading even if the stored value left the field null.
   */
  @Override
  public void afterUnmarshal() {
    if (uuid == null) {
      this.uuid = java.util.UUID.randomUUID().toString();
    }
  }

  /**
   * Regenerates this hierarchy's UUID first, then calls the hook so that subclasses can regenerate
   * their levels' UUIDs; the base hook does nothing.
   */
  @Override
  public void resetUUID() {
    uuid = java.util.UUID.randomUUID().toString();
    resetLevelUUIDs();
  }

  protected void resetLevelUUIDs() {
  }

  @Override
  public String getUUID() {
    return uuid;
  }

  @Override
  public int getTupleDimensionalityIndex() {
    // Throws with the hierarchy name if the index was never assigned, rather than returning the -1
    // sentinel.
    if (tupleDimensionalityIndex == -1) {
      throw new RuntimeException("internal error: missing hierarchy index [" + name + "]");
    }

    return tupleDimensionalityIndex;
  }

  @Override
  public void setTupleDimensionalityIndex(int tupleDimensionalityIndex) {
    this.tupleDimensionalityIndex = tupleDimensionalityIndex;
  }

  /**
   * This and the feature queries below answer false or null here; subclasses that support a
   * feature override the matching method.
   */
  @Override
  public boolean isParentChild() {
    return false;
  }

  @Override
  public boolean isTimeWizard() {
    return false;
  }

  @Override
  @Nullable
  public OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport() {
    return null;
  }

  @Override
  public boolean hasAll() {
    return false;
  }

  @Override
  @Nullable
  public String getAllLevelName() {
    return null;
  }

  @Override
  @Nullable
  public String getAllMemberName() {
    return null;
  }

  @Override
  @Nullable
  public String getDescription() {
    return description;
  }

  public boolean removeLevel(IOlapBuilderHierarchyLevelDef level) {
    // Level removal is only supported by subclasses that hold levels, such as
    // OlapBuilderCommonHierarchy; here it always throws.
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public List<IOlapBuilderHierarchyLevelDef> getLevels() {
    // Null, not an empty list, in the base class; solveReference checks for it.
    return null;
  }

  @Override
  public List<? extends IOlapBuilderBaseHierarchyLevelDef> getLevelsForUX() {
    return null;
  }

  @Override
  @Nullable
  public IOlapBuilderBaseHierarchyLevelDef getLevelByUUIDForUX(String uuid) {
    return null;
  }

  @Override
  @Nullable
  public IOlapBuilderBaseHierarchyLevelDef getLevelForUX(String name) {
    return null;
  }

  @Override
  public void addLevelForUX(IOlapBuilderBaseHierarchyLevelDef level) {
  }

  @Override
  public void removeLevelForUX(IOlapBuilderBaseHierarchyLevelDef level) {
  }

  @Override
  public boolean orderLevels(List<String> orderedNames) {
    return false;
  }

  @Override
  public IOlapBuilderDimensionListener createBuilder(OlapBuilderContext context, OlapDimension dimension) {
    return null;
  }

  @Override
  public boolean mightBeIndexingByOneLevel() {
    return false;
  }

  @Override
  public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
    return null;
  }

  @Override
  public boolean aggrFactOnAncestor() {
    return false;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Can only turn the flag on; use setDefault(false) to clear it.
   */
  @Override
  public void setAsDefault() {
    isDefault = true;
  }

  @Override
  public boolean isDefault() {
    return this.isDefault;
  }

  public void setDefault(boolean value) {
    this.isDefault = value;
  }

  @Override
  public OlapBuilderHierarchyValidator getValidator() {
    // A new validator instance is built on every call.
    return new OlapBuilderHierarchyValidator();
  }

  @Override
  public List<IOlapBuilderPropertyDef> getPropertiesForBuilder(String levelName) {
    // Takes the first level whose name matches levelName ignoring case, so "year" finds a level
    // named "Year". When nothing matches, level is null, and getPropertiesForLevel then returns an
    // empty list, plus the ranking property if there is one.
    final IOlapBuilderHierarchyLevelDef level = CdCollections.<IOlapBuilderHierarchyLevelDef>findFirst(getLevels(),
        new CdFilter<IOlapBuilderHierarchyLevelDef>() {

          @Override
          public boolean accept(IOlapBuilderHierarchyLevelDef levelDef) {
            return OlapCaseInsensitiveName.equals(levelName, levelDef.getName());
          }

        });

    return getPropertiesForLevel(level);
  }

  @Override
  @Nullable
  public String getDefaultMemberName() {
    return defaultMemberName;
  }

  public void setDefaultMemberName(@Nullable String defaultMemberName) {
    this.defaultMemberName = defaultMemberName;
  }

  private List<IOlapBuilderPropertyDef> getPropertiesForLevel(IOlapBuilderHierarchyLevelDef level) {
    // The level's own list is wrapped read-only. When a ranking property must be added, the code
    // copies it into a new ArrayList, so the level's list is never changed. For example, 3 level
    // properties plus a ranking property give a new 4-element list.
    List<IOlapBuilderPropertyDef> propertyDefList = level != null ?
        Collections.unmodifiableList(level.getPropertiesAndAttributes()) : Collections.<IOlapBuilderPropertyDef>emptyList();
    OlapBuilderProperty property = getOrderMemberProperty(level);
    if (property == null) {
      return propertyDefList;
    } else {
      List<IOlapBuilderPropertyDef> nlist = new ArrayList<IOlapBuilderPropertyDef>(propertyDefList);
      nlist.add(property);
      return nlist;
    }
  }

  /**
   * @return is a RANKING Property
   */
  @Nullable
  protected OlapBuilderProperty getOrderMemberProperty(IOlapBuilderHierarchyLevelDef level) {
    // No ranking property by default; OlapBuilderCommonExHierarchy returns one when members are
    // ordered by a resolved column.
    return null;
  }

  @Override
  public String getContextVisualId() {
    // The hierarchy name serves as its visual identifier, and toString returns it as well.
    return name;
  }

  @Override
  public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
    // Each level is passed to the solver with the same data view, in list order. When getLevels
    // returns null, as in the base class, nothing is resolved.
    List<IOlapBuilderHierarchyLevelDef> levels = getLevels();
    if (levels != null) {
      int size = levels.size();
      for (int ii = 0; ii < size; ii++) {
        IOlapBuilderHierarchyLevelDef level = levels.get(ii);
        referenceSolver.solveReference(level, dataView);
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }

  public void setFolderName(@Nullable String folderName) {
    this.folderName = folderName;
  }

  @Override
  @Nullable
  public String getFolderName() {
    return folderName;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  @Override
  public String getCaption() {
    return caption;
  }

  /**
   * Returns false, which tells callers not to use createEmptyLevel; in this class that method
   * throws.
   */
  @Override
  public boolean withCreateLevel() {
    return false;
  }

  @Override
  public IOlapBuilderBaseHierarchyLevelDef createEmptyLevel() {
    throw new RuntimeException("internal error: inconsistent usage of createEmptyLevel()");
  }
}
