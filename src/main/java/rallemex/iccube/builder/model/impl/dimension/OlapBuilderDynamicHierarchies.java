/*
 * Builds extra hierarchy definitions for a dimension from the table's selected columns, driven by
 * pattern definitions that are matched against column names. Each definition becomes a Solver: a
 * leading backslash makes it a case-insensitive regular expression whose first group is extracted,
 * and otherwise it is a literal that matches every column and yields itself. addDynamicBuilders
 * picks the candidate columns, groups them by the extracted hierarchy name, and turns each group
 * into either a parent-child or a multi-level hierarchy before setting its caption, all member and
 * folder. A failure in one group is logged and only that group is dropped, while a failure of the
 * whole pass leaves just the default hierarchies.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.collection.CdCollections;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderCommonHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.iccube.enums.OlapFactHierarchyAggregationType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Allows us to create a set of hierarchies based on column naming pattern.
 */
public class OlapBuilderDynamicHierarchies {

  private final OlapDimension dimension;
  /**
   * When true, every selected column is a candidate; when false, columns already used as key or
   * name columns by the default hierarchies' levels are left out.
   */
  private final boolean includeUsedColumn;
  /**
   * Decides which columns take part at all; build only creates an instance when this definition is
   * non-blank, so this solver always has one.
   */
  private final Solver dynHierIsColumn;
  private final Solver dynHierIsAttribute;
  private final Solver dynHierIsProperty;
  private final Solver dynHierName;
  private final Solver dynHierCaption;
  private final Solver dynHierLevelName;
  /**
   * The only solver built with placeholders: in a literal definition, "$HierarchyName" and
   * "$HierarchyCaption" are replaced by the hierarchy name and its caption, or by the name when
   * there is no caption.
   */
  private final Solver dynAllMemberName;
  private final Solver dynIsKey;
  private final Solver dynIsOrderCol;
  private final Solver dynIsOrderByName;
  private final Solver dynIsOrderDESC;

  private final Solver dynMissingAttributeName;
  private final Solver dynFolder;

  /**
   * If any column of a group matches, the whole group becomes a parent-child hierarchy; a literal
   * definition matches every column and so makes every group parent-child.
   */
  private final Solver dynIsParentChildHierarchy;
  private final Solver dynAddAllMemberToParentChild;
  private final Solver dynIsParentChildKeyCol;
  private final Solver dynIsParentChildIdCol;
  private final Solver dynIsParentChildParentIdCol;

  /**
   * Compiles every definition into a Solver up front, so an invalid regular expression in any of
   * them raises OlapBuilderErrorException here, before any column is examined.
   */
  private OlapBuilderDynamicHierarchies(OlapDimension dimension, boolean includeUsedColumn,
                                        String dynHierIsColumn, String dynHierIsAttribute, String dynHierIsProperty,
                                        String dynHierName, String dynHierCaption, String dynHierLevelName, String dynHierIsKey,
                                        String dynHierIsOrderCol, String dynIsOrderByName, String dynIsOrderDESC, String dynIsAllMember,
                                        String dynFolder, String dynMissingAttributeName,
                                        String dynIsParentChildHierarchy, String dynIsParentChildKeyCol, String dynIsParentChildIdCol,
                                        String dynIsParentChildParentIdCol,
                                        String dynAddAllMemberToParentChild) {
    super();
    this.dimension = dimension;
    this.includeUsedColumn = includeUsedColumn;
    this.dynHierIsColumn = new Solver(dynHierIsColumn);
    this.dynHierIsAttribute = new Solver(dynHierIsAttribute);
    this.dynHierIsProperty = new Solver(dynHierIsProperty);
    this.dynHierName = new Solver(dynHierName);
    this.dynHierCaption = new Solver(dynHierCaption);
    this.dynHierLevelName = new Solver(dynHierLevelName);
    this.dynIsKey = new Solver(dynHierIsKey);
    this.dynIsOrderCol = new Solver(dynHierIsOrderCol);
    this.dynIsOrderByName = new Solver(dynIsOrderByName);
    this.dynIsOrderDESC = new Solver(dynIsOrderDESC);
    this.dynAllMemberName = new Solver(dynIsAllMember, "$HierarchyName", "$HierarchyCaption");
    this.dynFolder = new Solver(dynFolder);
    this.dynMissingAttributeName = new Solver(dynMissingAttributeName);

    this.dynIsParentChildHierarchy = new Solver(dynIsParentChildHierarchy);
    this.dynIsParentChildIdCol = new Solver(dynIsParentChildIdCol);
    this.dynIsParentChildKeyCol = new Solver(dynIsParentChildKeyCol);
    this.dynIsParentChildParentIdCol = new Solver(dynIsParentChildParentIdCol);
    this.dynAddAllMemberToParentChild = new Solver(dynAddAllMemberToParentChild);

  }

  /**
   * Returns null, and so creates nothing, when the column-selection definition is null or blank.
   * Any other definition may be blank: a blank solver matches no column and always yields the
   * caller's default.
   */
  public static OlapBuilderDynamicHierarchies build(OlapDimension dimension, boolean includeUsedColumn,
                                                   String dynHierIsColumn, String dynHierIsAttribute, String dynHierIsProperty,
                                                   String dynHierName, String dynHierCaption, String dynHierLevelName, String dynHierIsKey,
                                                   String dynHierIsOrderCol, String dynIsOrderByName, String dynIsOrderDESC, String dynIsAllMember,
                                                   String dynFolder, String dynMissingAttributeName,
                                                   // parent child detection
                                                   String dynHierIsParentChildHierarchy, String dynIsParentChildKeyCol, String dynIsIdCol,
                                                   String dynIsParentIdCol, String dynAddAllMemberToParentChild) {
    if (CdStringUtils.isNullOrBlank(dynHierIsColumn)) {
      return null;
    }
    return new OlapBuilderDynamicHierarchies(dimension, includeUsedColumn, dynHierIsColumn, dynHierIsAttribute, dynHierIsProperty, dynHierName, dynHierCaption, dynHierLevelName, dynHierIsKey,
      dynHierIsOrderCol, dynIsOrderByName, dynIsOrderDESC, dynIsAllMember, dynFolder, dynMissingAttributeName, dynHierIsParentChildHierarchy, dynIsParentChildKeyCol,
      dynIsIdCol, dynIsParentIdCol, dynAddAllMemberToParentChild);
  }

  /**
   * Returns a new list holding the default hierarchies followed by the dynamic ones, sorted by
   * name. Any RuntimeException while building is logged and the defaults alone are returned, so a
   * broken definition never removes the regular hierarchies.
   */
  public List<? extends IOlapBuilderHierarchyDef> addDynamicBuilders(OlapBuilderContext context, List<? extends IOlapBuilderHierarchyDef> defaultHierarchies, IOlapBuilderTabularDataDef tabularData) {
    List<IOlapBuilderHierarchyDef> hs = new ArrayList<>(defaultHierarchies);
    try {
      List<? extends IOlapBuilderHierarchyDef> additionalHierarchyBuilders = createDynamicBuilders(context, defaultHierarchies, tabularData);
      hs.addAll(additionalHierarchyBuilders);
    } catch (RuntimeException ex) {
      OlapLoggers.BUILDER.error("[dynamic-hierarchies] could not create the dynamic hierarchies", ex);
    }
    return hs;
  }

  private List<? extends IOlapBuilderHierarchyDef> createDynamicBuilders(OlapBuilderContext context, List<? extends IOlapBuilderHierarchyDef> defaultHierarchies, IOlapBuilderTabularDataDef tabularData) {
    List<IOlapBuilderDataColumnDef> tableCols;
    if (includeUsedColumn) {
      tableCols = tabularData.getSelectedColumns();
    } else {
      // we exclude columns specified as key or name columns from the default hierarchy
      Set<IOlapBuilderDataColumnDef> usedColumns = defaultHierarchies.stream()
        .flatMap(builder -> builder.getLevels().stream())
        .flatMap(levelDef -> CdCollections.join(levelDef.getKeyColumns(), levelDef.getNameColumn()).stream())
        .collect(Collectors.toSet());
      tableCols = tabularData.getSelectedColumns().stream()
        .filter(c -> !usedColumns.contains(c))
        .collect(Collectors.toList());
    }
    // Groups matching columns by the hierarchy name the name solver extracts, defaulting to the
    // column's own name. For example, with the definition \([^_]+)_.* the columns Geo_Country and
    // Geo_City both land in group Geo, while a column that does not match forms its own group. A
    // null group becomes "" and is dropped below.
    Map<String, List<IOlapBuilderDataColumnDef>> newHierarchies = tableCols.stream()
      .filter(dynHierIsColumn::matches)
      .collect(Collectors.groupingBy(c -> Objects.toString(dynHierName.group(c, c.getName()), "")));
    // groupingBy gives no defined order, so the result is sorted case-insensitively by hierarchy
    // name to keep it stable; groups that yield no hierarchy (null) are skipped.
    return newHierarchies.entrySet().stream()
      .filter(entry -> CdStringUtils.isNotNullAndNotBlank(entry.getKey()))
      .map(this::createDynamicBuilder)
      .filter(Objects::nonNull)
      .sorted((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()))
      .collect(Collectors.toList());
  }

  /**
   * Builds one hierarchy from one group of columns. Returns null when no hierarchy can be formed,
   * or when any step throws, so one bad group does not stop the others.
   */
  private OlapBuilderCommonHierarchy createDynamicBuilder(Map.Entry<String, List<IOlapBuilderDataColumnDef>> entry) {
    String hierName = entry.getKey();
    List<IOlapBuilderDataColumnDef> hierColumns = entry.getValue();
    try {
      boolean isParentChildHierarchy = hierColumns.stream()
        .anyMatch(dynIsParentChildHierarchy::matches);
      // Key, order, id and parent-id columns only support other columns; the remaining columns
      // carry names, levels, the all member and the folder.
      Predicate<IOlapBuilderDataColumnDef> isNotSpecialColumn = c -> !dynIsKey.matches(c) &&
        !dynIsOrderCol.matches(c) &&
        !dynIsParentChildParentIdCol.matches(c) &&
        !dynIsParentChildIdCol.matches(c);
      OlapBuilderCommonHierarchy hier;
      if (!isParentChildHierarchy) {
        hier = createMultiLevelHierarchy(hierColumns, hierName, isNotSpecialColumn);
      } else {
        hier = createParentChildHierarchy(hierColumns, isNotSpecialColumn, hierName);
      }
      if (hier == null) {
        return null;
      }
      // get caption
      hierColumns.stream()
        .map(c -> dynHierCaption.group(c, null))
        .filter(CdStringUtils::isNotNullAndNotBlank)
        .findFirst()
        .ifPresent(hier::setCaption);
      // The caption comes from the first column, special ones included, whose caption group is
      // non-blank; the all-member placeholders then fall back to the hierarchy name when no
      // caption was found.
      String captionForAllMember = CdStringUtils.isNullOrBlank(hier.getCaption()) ? hierName : hier.getCaption();
      // get the all member
      Optional<String> allMember = hierColumns.stream()
        .filter(isNotSpecialColumn)
        .map(c -> dynAllMemberName.group(c, null, hierName, captionForAllMember))
        .findFirst();
      // Only a non-blank name turns on the all level, taken from the first non-special column; for
      // example, a literal "All $HierarchyCaption" with caption Products gives "All Products".
      if (allMember.isPresent()) {
        String n = allMember.get();
        if (CdStringUtils.isNotNullAndNotBlank(n)) {
          hier.setHasAllLevel(true);
          hier.setAllMemberNameForDynHier(n);
        }
      }
      // get the folder name
      hierColumns.stream()
        .filter(isNotSpecialColumn)
        .findFirst()
        .ifPresent(c -> {
          // The folder is read from the first non-special column only; later columns are not
          // consulted.
          String folder = dynFolder.group(c, null);
          if (CdStringUtils.isNotNullAndNotBlank(folder)) {
            hier.setFolderName(folder);
          }
        });
      OlapHierarchy hierarchy = dimension.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, hier.getName());
      // Hierarchies the dimension does not hold yet are marked by setting the tuple dimensionality
      // index to -2.
      if (hierarchy == null) {
        // hierarchy not yet in the dimension
        hier.setTupleDimensionalityIndex(-2);
      }
      return hier;
    } catch (RuntimeException ex) {
      // The exception is logged with the hierarchy name and swallowed; returning null drops just
      // this group.
      OlapLoggers.BUILDER.error("[dynamic-hierarchies] could not create the dynamic hierarchy [" + hierName + "]", ex);
      return null;
    }
  }

  /**
   * Uses the first non-special column as the member-name column; findFirst on the lazy stream
   * means the mapping runs for that column only. Returns null when every column is special.
   */
  @Nullable
  private OlapBuilderParentChildHierarchy createParentChildHierarchy(List<IOlapBuilderDataColumnDef> hierColumns, Predicate<IOlapBuilderDataColumnDef> isNotSpecialColumn, String hierName) {
    // build the parent child hierarchy from the first non special column
    OlapBuilderParentChildHierarchy hier = hierColumns.stream()
      .filter(isNotSpecialColumn::test)
      .map(c -> {
        // The key column is optional, but the id and parent-id columns are required: get() throws
        // NoSuchElementException when either is missing, which createDynamicBuilder catches and
        // turns into a skipped group.
        Optional<IOlapBuilderDataColumnDef> keyColumns = hierColumns.stream()
          .filter(dynIsParentChildKeyCol::matches)
          .findAny();
        Optional<IOlapBuilderDataColumnDef> id = hierColumns.stream()
          .filter(dynIsParentChildIdCol::matches)
          .findAny();
        Optional<IOlapBuilderDataColumnDef> parentIdCol = hierColumns.stream()
          .filter(dynIsParentChildParentIdCol::matches)
          .findAny();
        IOlapBuilderDataColumnDef cmemberName = c;
        IOlapBuilderDataColumnDef cId = id.get();
        // Without a dedicated key column, the id column also serves as the member key.
        IOlapBuilderDataColumnDef cmemberKey = keyColumns.orElse(cId);
        IOlapBuilderDataColumnDef cParentId = parentIdCol.get();
        OlapBuilderParentChildHierarchy parentChildHier = new OlapBuilderParentChildHierarchy(hierName, false,
          cId, cParentId, cmemberKey, cmemberName);
        // parent child -> detect if we should add the all level or not
        boolean addAllMember = dynAddAllMemberToParentChild.matches(c);
        // setFirstLevelIsAll is called only when the name column does not match the add-all-member
        // solver.
        if (!addAllMember) {
          parentChildHier.setFirstLevelIsAll();
        }
        parentChildHier.setFactAggregationType(OlapFactHierarchyAggregationType.MEMBER_ONLY);
        // The level name group defaults to the hierarchy name, so a level-name pattern is always
        // set unless that name is blank.
        String levelName = dynHierLevelName.group(c, hierName);
        if (CdStringUtils.isNotNullAndNotBlank(levelName)) {
          parentChildHier.setLevelNamePattern(levelName);
        }
        Optional<IOlapBuilderDataColumnDef> orderColumn = hierColumns.stream()
          .filter(dynIsOrderCol::matches)
          .findAny();
        boolean isOrderByName = dynIsOrderByName.matches(c);
        boolean isOrderDESC = dynIsOrderDESC.matches(c);
        // Defaults come from the name-order and descending solvers, but a ":" suffix naming an
        // enum constant in the column name takes precedence; for example, Region:DESC gives DESC
        // even when the descending solver does not match.
        parentChildHier.setOrderMembersByType(getEnumFromCol(c, OlapMemberOrderByType.values(), isOrderByName ? OlapMemberOrderByType.BY_NAME : OlapMemberOrderByType.BY_KEY));
        parentChildHier.setOrderKind(getEnumFromCol(c, OlapMemberOrderKind.values(), isOrderDESC ? OlapMemberOrderKind.DESC : OlapMemberOrderKind.ASC));
        // A matching order column overrides both settings with column ordering; if several match,
        // any one of them may be used.
        if (orderColumn.isPresent()) {
          parentChildHier.setOrderMembersByType(OlapMemberOrderByType.BY_COLUMN);
          parentChildHier.setOrderMembersColumn(orderColumn.get());
        }
        return parentChildHier;
      })
      .findFirst()
      .orElse(null);
    return hier;
  }

  @Nullable
  private OlapBuilderCommonHierarchy createMultiLevelHierarchy(List<IOlapBuilderDataColumnDef> hierColumns, String hierName, Predicate<IOlapBuilderDataColumnDef> isNotSpecialColumn) {
    // Key and order columns are tied to levels by their extracted level name. Collectors.toMap
    // throws IllegalStateException when two key (or two order) columns give the same level name,
    // which drops the whole hierarchy.
    Map<String, IOlapBuilderDataColumnDef> keyColumns = hierColumns.stream()
      .filter(dynIsKey::matches)
      .collect(Collectors.toMap(c -> dynHierLevelName.group(c, hierName), Function.identity()));
    Map<String, IOlapBuilderDataColumnDef> orderColumns = hierColumns.stream()
      .filter(dynIsOrderCol::matches)
      .collect(Collectors.toMap(c -> dynHierLevelName.group(c, hierName), Function.identity()));
    // One level per non-special column, in the group's column order, which follows the table's
    // selected-column order.
    List<IOlapBuilderHierarchyLevelDef> levels = hierColumns.stream()
      .filter(isNotSpecialColumn::test)
      .map(c -> {
        // A column that does not match the level-name regex gets the hierarchy name; a blank
        // result skips the column rather than creating an unnamed level.
        String levelName = dynHierLevelName.group(c, hierName);
        if (CdStringUtils.isNullOrBlank(levelName)) {
          return null;
        }
        IOlapBuilderDataColumnDef keyColumn = keyColumns.get(levelName);
        IOlapBuilderDataColumnDef orderColumn = orderColumns.get(levelName);
        // The column itself is passed together with the key column found under the same level
        // name, or null when there is none.
        OlapBuilderHierarchyLevel builder = new OlapBuilderHierarchyLevel(levelName, null, c, keyColumn);
        boolean isOrderByName = dynIsOrderByName.matches(c);
        boolean isOrderDESC = dynIsOrderDESC.matches(c);
        builder.setOrderMembersByType(getEnumFromCol(c, OlapMemberOrderByType.values(), isOrderByName ? OlapMemberOrderByType.BY_NAME : OlapMemberOrderByType.BY_KEY));
        builder.setOrderKind(getEnumFromCol(c, OlapMemberOrderKind.values(), isOrderDESC ? OlapMemberOrderKind.DESC : OlapMemberOrderKind.ASC));
        // As for parent-child hierarchies, an order column found under the same level name
        // replaces the name or key ordering.
        if (orderColumn != null) {
          builder.setOrderMembersByType(OlapMemberOrderByType.BY_COLUMN);
          builder.setOrderMembersColumn(orderColumn);
        }
        // The missing-attribute name is only applied when its group is non-blank.
        String missingAttributeName = dynMissingAttributeName.group(c, null);
        if (CdStringUtils.isNotNullAndNotBlank(missingAttributeName)) {
          builder.setAttributeNameIfNull(missingAttributeName);
        }
        return builder;
      })
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
    // With no usable level there is no hierarchy; the caller then returns null for this group.
    if (levels.isEmpty()) {
      return null;
    }
    // standard hierarchy
    OlapBuilderCommonHierarchy hier = new OlapBuilderMultiLevelHierarchy(hierName, false, levels);
    return hier;
  }

  /**
   * Scans the constants in declaration order and returns the first one for which ":" followed by
   * its exact, case-sensitive name appears anywhere in the column name, or else defaultValue.
   */
  private static <T extends Enum<T>> T getEnumFromCol(IOlapBuilderDataColumnDef c, T[] values, T defaultValue) {
    String definition = c.getName();
    for (T value : values) {
      String enumName = value.name();
      if (definition.contains(":" + enumName)) {
        return value;
      }
    }
    return defaultValue;
  }

  /**
   * Turns one definition string into a column test (matches) and a value extractor (group). A
   * regex definition tests whole column names; a literal one matches every column; a blank one
   * matches none.
   */
  public static class Solver {

    @Nullable private final Pattern pattern;
    private final String stringPattern;
    private final String[] stringPatterParameter;

    /**
     * The optional parameters are placeholder tokens that a literal definition may contain; group
     * later replaces them with values given by position.
     */
    public Solver(String definition, String... stringPatterParameter) {
      this.stringPatterParameter = stringPatterParameter == null ? new String[0] : stringPatterParameter;
      if (CdStringUtils.isNotNullAndNotBlank(definition)) {
        // check if it is a regexp or exp
        if (definition.startsWith("\\")) {
          try {
            // The leading backslash only marks the definition as a regex and is removed before
            // compiling; a syntax error becomes INVALID_JAVA_REGEXP carrying the definition and
            // the parser message.
            pattern = Pattern.compile(definition.substring(1), Pattern.CASE_INSENSITIVE);
          } catch (RuntimeException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.INVALID_JAVA_REGEXP, definition, ex.getMessage());
          }
          stringPattern = null;
        } else {
          pattern = null;
          stringPattern = CdStringUtils.isNotNullAndNotBlank(definition) ? definition : null;
        }
      } else {
        pattern = null;
        stringPattern = null;
      }
    }
    
    /**
     * A regex must match the entire column name, not just part of it.
     */
    public boolean matches(IOlapBuilderDataColumnDef column) {
      if (pattern != null) {
        return pattern.matcher(column.getName()).matches();
      }
      return stringPattern != null;
    }
    
    /**
     * For a regex, returns group 1 of a full-name match, and defaultValue when there is no match
     * or no such group; for a literal, returns the literal with placeholders replaced; for a blank
     * definition, returns defaultValue.
     */
    public String group(IOlapBuilderDataColumnDef column, String defaultValue, String... extraParameter) {
      if (pattern == null) {
        return evaluateStringPattern(defaultValue, extraParameter);
      }
      Matcher matcher = pattern.matcher(column.getName());
      try {
        // group(1) may still return null when that group did not take part in the match, so
        // callers check the result for null or blank.
        return matcher.matches() ? matcher.group(1) : defaultValue;
      } catch (RuntimeException ex) {
        return defaultValue;
      }
    }

    private String evaluateStringPattern(String defaultValue, String... extraParameters) {
      if (stringPattern == null) {
        return defaultValue;
      }
      if (stringPatterParameter == null) {
        return stringPattern;
      }
      // Only as many placeholders are replaced as both arrays provide, pairing them by index; with
      // no extra parameters the literal is returned unchanged, which is how plain literal names
      // are produced.
      int end = Math.min(stringPatterParameter.length, (extraParameters != null ? extraParameters.length : 0));
      String ret = stringPattern;
      for (int i = 0; i < end; i++) {
        String pattern = stringPatterParameter[i];
        String parameter = extraParameters[i];
        ret = ret.replace(pattern, parameter);
      }
      return ret;
    }
  }

}
