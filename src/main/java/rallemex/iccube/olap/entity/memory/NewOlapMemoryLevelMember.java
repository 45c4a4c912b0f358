/*
 * Indexes the members of one level by name, ignoring case, and by key, so that members can be
 * looked up. While members are added, each name goes into an upper-cased hash map and each value
 * key into a key map. The first duplicate drops that map and replaces it with a list of row
 * positions sorted by name or by key, and later additions keep the list sorted by binary-search
 * insertion. onProcessingDataCompleted drops the name map, and the key map while keys are still
 * indexed, so lookups then binary-search the sorted lists and walk neighbouring equal entries.
 * Every lookup checks the maps before the sorted lists.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdHolder;
import rallemex.common.collection.CdObject2IntHollowMap;
import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.collection.CdVisitor;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.facts.column.columns.OlapFactMemberNameColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.stats.OlapLevelStats;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.Arrays;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

class NewOlapMemoryLevelMember extends OlapBaseMemoryLevelMember {
  /**
   * Returned by addIndex for a member with no name, key or properties; addIndex also treats a map
   * put or get that returns it as finding no existing entry.
   */
  private static final int DEFAULT_MISSING_VALUE = -1;
  /**
   * A constant false, so the verification passes in the unmount methods are skipped.
   */
  private static final boolean CHECK = false;

  /**
   * Read in lookupMemberByKey4Check: when set, a miss on the hint name in the name map ends the
   * search with null.
   */
  private final boolean nameUpperCaseUnique;
  protected IOlapStringColumnForLevel<String> nameColumn;
  protected OlapMemoryKeyColumn keyColumn;

  // should never be disposed but transformed only
  private CdPaginatedIntList nameSorted;
  /**
   * Row positions ordered by key; used for lookups once keyMap is gone.
   */
  private CdPaginatedIntList keySorted;
  // can be disposed
  private MapForUpperCaseString nameMap;
  /**
   * Exists only until the first key collision or the end of loading; lookups consult it before
   * keySorted.
   */
  private MapForKey keyMap;
  /**
   * Duplicate counts; when a map is in use, a nonzero count makes addIndex drop that map at once.
   */
  private int numberOfCollidingUpperCaseNames;
  private int numberOfCollidingKeys;
  /**
   * Becomes true the first time a member is added without a key, and stays true; after that, keys
   * are neither appended to keyColumn nor indexed.
   */
  private boolean sameKeyAndStringColumn;
  /**
   * Largest number of equal entries seen by a level-wide search in the check lookups; raises the
   * child count needed to pick that search again.
   */
  private int lookupKeyCost;
  private int lookupNameCost;

  protected NewOlapMemoryLevelMember(OlapLevel level) {
    super(level);
    nameUpperCaseUnique = level.isNamesUniqueFlag();
  }

  @Override
  protected void doInit() {
    // Creates fresh, empty columns, sorted lists and maps, so every lookup starts in map mode.
    IOlapFactListFactory listFactory = dimension.getListFactory();
    nameColumn = new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory, new OlapFactMemberNameColumnId(level), OlapBuilderInputType.STRING);
    nameSorted = new CdPaginatedIntList();
    keyColumn = new OlapMemoryKeyColumn(listFactory, level);
    keySorted = new CdPaginatedIntList();
    // Key types are fixed up front only when the level defines them.
    if (!level.getDefinedKeyTypes().isEmpty()) {
      keyColumn.init(level.getDefinedKeyTypes().toArray(new OlapBuilderInputType[0]));
    }
    nameMap = new MapForUpperCaseString();
    keyMap = new MapForKey();
  }

  @Override
  public void onProcessingDataCompleted(OlapBuilderContext context) {
    // Ends map mode so that later lookups use the sorted lists.
    super.onProcessingDataCompleted(context);
    unmountKeymap();
    unmountNameMap();
  }

  @Override
  public int addIndex(OlapMember member, String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues memberProperties, int uniqueHierarchyMemberIndex, @Nullable OlapMember parent) {
    // A member with nothing to index is not stored, and no index is assigned to it.
    if (name == null && key == null && memberProperties == null) {
      return DEFAULT_MISSING_VALUE;
    }
    int index = super.addIndex(member, name, key, memberProperties, uniqueHierarchyMemberIndex, parent);

    // name and key
    nameColumn.addNewValue(key, name);
    if (!sameKeyAndStringColumn && key != null) {
      keyColumn.addValue(key);
    } else {
      sameKeyAndStringColumn = true;
    }

    // map or array
    if (nameMap != null) {
      // For example, when "Paris" is already mapped, putting "PARIS" finds the same upper-cased
      // entry, the count becomes 1, and the map is replaced by the sorted list.
      numberOfCollidingUpperCaseNames += nameMap.put(name, index) == DEFAULT_MISSING_VALUE ? 0 : 1;
      if (numberOfCollidingUpperCaseNames > 0) {
        unmountNameMap();
      }
    } else {
      // The binary search returns -(insertion point)-1 on a miss, so -3 means insert at 2; a hit
      // inserts beside the equal name, which keeps duplicates adjacent.
      int idx = nameColumn.binarySearchIgnoreCase(nameSorted, name);
      if (idx < 0) {
        nameSorted.insert(-idx - 1, index);
      } else {
        nameSorted.insert(idx, index);
        numberOfCollidingUpperCaseNames++;
      }
    }
    // Only value keys are indexed, and only while keys are still being stored.
    if (!sameKeyAndStringColumn && key != null && key.isValueKey()) {
      if (keyMap != null) {
        numberOfCollidingKeys += keyMap.put(key.getValue(), index) == DEFAULT_MISSING_VALUE ? 0 : 1;
        if (numberOfCollidingKeys > 0) {
          unmountKeymap();
        }
      } else {
        int idx = keyColumn.binarySearchByKeyValues(null, keySorted, key.asJavaNativeValue());
        if (idx < 0) {
          keySorted.insert(-idx - 1, index);
        } else {
          keySorted.insert(idx, index);
          numberOfCollidingKeys++;
        }
      }
    }
    return index;
  }

  private void unmountNameMap() {
    if (nameColumn != null && nameMap != null) {
      // Sorts boxed row numbers 0..size-1 by case-insensitive name to build the whole sorted list
      // in one pass.
      Integer[] positions = new Integer[nameColumn.size()];
      for (int i = 0; i < positions.length; i++) {
        positions[i] = i;
      }
      Arrays.parallelSort(positions, (row1, row2) -> {
        String row1String = nameColumn.getValueAsObject(row1);
        String row2String = nameColumn.getValueAsObject(row2);
        return row1String.compareToIgnoreCase(row2String);
      });
      nameSorted = new CdPaginatedIntList(positions);
      if (CHECK) {
        checkStrings(positions);
      }
    }
    nameMap = null;
  }

  private void unmountKeymap() {
    // With keys no longer stored, the key index is left as it is.
    if (sameKeyAndStringColumn) {
      return;
    }
    if (keyColumn != null && keyMap != null) {
      // The key column supplies the row positions in key order.
      Integer[] positions = keyColumn.sort(true);
      keySorted = new CdPaginatedIntList(positions);
      if (CHECK) {
        checkKeyMap(positions);
      }
    }
    keyMap = null;
  }

  /**
   * Verification pass: it rebuilds the key order by inserting rows one by one, then requires each
   * position to match the bulk-sorted one, or to hold an equal key, compared by content for
   * arrays. Any other difference throws.
   */
  private void checkKeyMap(Integer[] positions) {
    CdPaginatedIntList keySorted = new CdPaginatedIntList();
    IOlapFactListFactory listFactory = dimension.getListFactory();
    OlapMemoryKeyColumn newKeyColumn = new OlapMemoryKeyColumn(listFactory, level);
    for (int i = 0; i < keyColumn.size(); i++) {
      OlapMemberKey key = keyColumn.getValue(i);
      newKeyColumn.addValue(key);
      int idx = newKeyColumn.binarySearchByKeyValues(null, keySorted, key.asJavaNativeValue());
      if (idx < 0) {
        keySorted.insert(-idx - 1, i);
      } else {
        keySorted.insert(idx, i);
      }
    }
    for (int i = 0; i < keyColumn.size(); i++) {
      int colPos = keySorted.getInt(i);
      Integer pos = positions[i];
      if (colPos != pos) {
        Object keyValue1 = keyColumn.getKeyValue(colPos);
        Object keyValue2 = keyColumn.getKeyValue(pos);
        if (keyValue1 instanceof Comparable[]) {
          if (!Arrays.equals((Comparable[]) keyValue1, (Comparable[]) keyValue2)) {
            throw new CdShouldNotBeHereProgrammingException();
          }
        } else {
          if (!keyValue1.equals(keyValue2)) {
            throw new CdShouldNotBeHereProgrammingException();
          }
        }
      }
    }
  }

  /**
   * Verification pass for names: it rebuilds the order by inserting rows one by one and accepts a
   * differing position only when the names are equal ignoring case. Any other difference throws.
   */
  private void checkStrings(Integer[] positions) {
    CdPaginatedIntList nameSorted = new CdPaginatedIntList();
    IOlapFactListFactory listFactory = dimension.getListFactory();
    OlapModifiedUtf8StringScalarEntityFactColumn newNameColumn = new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory, new OlapFactMemberNameColumnId(level), OlapBuilderInputType.STRING);
    for (int i = 0; i < nameColumn.size(); i++) {
      String name = nameColumn.getValueAsObject(i);
      newNameColumn.addNewValue(name);
      int idx = newNameColumn.binarySearchIgnoreCase(nameSorted, name);
      if (idx < 0) {
        nameSorted.insert(-idx - 1, i);
      } else {
        nameSorted.insert(idx, i);
      }
    }

    // test
    for (int i = 0; i < keyColumn.size(); i++) {
      int colPos = nameSorted.getInt(i);
      Integer pos = positions[i];
      if (colPos != pos) {
        if (!nameColumn.getValueAsObject(colPos).equalsIgnoreCase(nameColumn.getValueAsObject(pos))) {
          throw new CdShouldNotBeHereProgrammingException();
        }
      }
    }
  }

  @Override
  public String getName(int dataHandlerIdx) {
    return nameColumn.getValueAsObject(dataHandlerIdx);
  }

  @Override
  public OlapMemberKey getKey(int dataHandlerIdx) {
    return keyColumn.getValue(dataHandlerIdx);
  }

  @Override
  public int naturalCompareWithKeyForCompare(int dataHandlerIdx, Object keyForCompare) {
    return keyColumn.naturalCompareWithKeyForCompare(dataHandlerIdx, keyForCompare);
  }

  @Override
  public boolean nameEqualsIgnoreCase(int dataHandlerIdx, String name) {
    return nameColumn.equalsIgnoreCase(dataHandlerIdx, name);
  }

  @Override
  @Nullable
  public Object getKeyValueForCompare(Object keyValue) {
    // Null before doInit has created the key column.
    return keyColumn == null ? null : keyColumn.transformKeyValueForCompare(keyValue);
  }

  public OlapBuilderInputType getKeyType(int dataHandlerIdx) {
    return keyColumn.getKeyType(dataHandlerIdx);
  }

  @Override
  public Comparable getSingleKeyValue(int dataHandlerIdx) {
    return keyColumn.getKeySingleValue(dataHandlerIdx);
  }

  @Override
  @Nullable
  public OlapBuilderInputType[] getKeyType() {
    return keyColumn == null ? null : keyColumn.getTypes();
  }

  @Override
  @Nullable
  public OlapMember lookupMemberByNameIgnoreCase(String name) {
    // In map mode a name maps to a single row, because the map is dropped on the first duplicate.
    if (nameMap != null) {
      return nameMap.getMember(name);
    }
    // Before doInit, -1 makes the result null; with duplicates present, whichever equal entry the
    // search hits is returned.
    int pos = nameColumn == null ? DEFAULT_MISSING_VALUE : nameColumn.binarySearchIgnoreCase(nameSorted, name);
    return pos < 0 ? null : getMember(nameSorted.getInt(pos));
  }

  @Override
  public void forEachMatchingNameIgnoreCase(String name, CdVisitor<OlapMember> visitor) {
    if (nameMap != null) {
      int idx = nameMap.get(name);
      if (idx == DEFAULT_MISSING_VALUE) {
        return;
      }
      visitor.visit(getMember(idx));
      return;
    }

    if (nameColumn == null || nameColumn.size() == 0) {
      // e.g. level is not defined yet by data
      return;
    }

    int pos = nameColumn.binarySearchIgnoreCase(nameSorted, name);
    if (pos >= 0 && visitor.visit(getMember(nameSorted.getInt(pos)))) {
      {
        OlapMember olapMember;
        int up, down = pos, keyIdx;
        // Scans downward until the first name that differs, since equal names sit next to each
        // other in nameSorted.
        while (--down >= 0) {
          keyIdx = nameSorted.getInt(down);
          if (!OlapCaseInsensitiveName.equals(name, nameColumn.getValueAsObject(keyIdx))) {
            break;
          }
          olapMember = getMember(keyIdx);
          if (!visitor.visit(olapMember)) {
            return;
          }
        }
        up = pos;
        // The upward walk stops at the end of the list, at the first different name, or when the
        // visitor returns false.
        do {
          if (++up > nameSorted.size() - 1) {
            return;
          }
          keyIdx = nameSorted.getInt(up);
          if (!OlapCaseInsensitiveName.equals(name, nameColumn.getValueAsObject(keyIdx))) {
            return;
          }
          olapMember = getMember(keyIdx);
        } while (visitor.visit(olapMember));
      }
    }
  }

  @Override
  @Nullable
  public OlapMember lookupMemberByKeyValue(Object memberKeyArray) {
    if (keyMap != null) {
      // Array keys are wrapped so that the map compares them by content.
      return keyMap.getMember(toComparableKey(memberKeyArray));
    }
    if (keyColumn == null || keyColumn.size() == 0) {
      // e.g. level is not defined yet by data
      return null;
    }
    int pos = keyColumn.binarySearchByKeyValues(null, keySorted, memberKeyArray);
    if (pos < 0) {
      return null;
    }
    int keySortedIndex = keySorted.getInt(pos);
    return getMember(keySortedIndex);
  }

  @Override
  @Nullable
  public OlapMember lookupMemberByKeyValue(Comparable memberKeyCdArray) {
    if (keyMap != null) {
      return keyMap.getMember(memberKeyCdArray);
    }
    if (keyColumn == null || keyColumn.size() == 0) {
      // e.g. level is not defined yet by data
      return null;
    }

    // The binary search takes the plain key form, so the Comparable is converted back first.
    Object memberOldKey = toObjectKey(memberKeyCdArray);
    int pos = keyColumn.binarySearchByKeyValues(null, keySorted, memberOldKey);
    if (pos < 0) {
      return null;
    }
    int keySortedIndex = keySorted.getInt(pos);
    return getMember(keySortedIndex);
  }

  @Override
  @Nullable
  public OlapMember lookupMemberByKey4Check(OlapMember parentMember, Comparable memberKeyCdArray, String hintMemberName) {
    if (keyMap != null) {
      return keyMap.getMember(memberKeyCdArray);
    }
    if (nameMap != null) {
      OlapMember f = nameMap.getMember(hintMemberName);
      if (f != null && OlapMember.equal(parentMember, f.getParent()) && sameKey(f, memberKeyCdArray)) {
        return f;
      }
      if (nameUpperCaseUnique) {
        return null;
      }
    }
    if (parentMember == null) {
      return lookupMemberByKeyValue(memberKeyCdArray);
    }

    int childrenCount = parentMember.getChildrenCount();
    if (childrenCount == 0) {
      return null;
    }

    // When the parent sits in the level just above and children are ordered by key, the parent's
    // own child lookup is always used.
    boolean binarySearchOnParent = parentMember.getLevel().getNextLevel() == level && level.getOrderBy() == OlapMemberOrderByType.BY_KEY;

    // perhaps prefer fallback on parent iteration to avoid a linear search on level
    Object keyValue = toObjectKey(memberKeyCdArray);
    // Example: with 1000 members the binary-search cost is 9, so with lookupKeyCost 0 a parent
    // with 17 children already uses the level search. After a search has seen 30 equal keys, a
    // parent needs more than 39 children.
    if (!binarySearchOnParent && childrenCount > 16 && childrenCount > getBinarySearchCost() + lookupKeyCost) {
      MutableInt countEquals = new MutableInt();
      CdHolder<OlapMember> holder = new CdHolder<>();
      CdHolder<OlapMember> matchingKey = new CdHolder<>();
      forEachMatchingKeyValue(null, keyValue, (olapMember) -> {
        countEquals.increment();
        // Returning false stops at the member under this parent; otherwise the latest match under
        // another parent is kept as a fallback.
        if (OlapMember.equal(olapMember.getParent(), parentMember)) {
          holder.item = olapMember;
          return false;
        } else {
          matchingKey.item = olapMember;
          return true;
        }
      });
      lookupKeyCost = Math.max(lookupKeyCost, countEquals.intValue());
      return holder.item == null ? matchingKey.item : holder.item;
    }
    return parentMember.lookupChildByKeyValue(level, keyValue);
  }

  @Override
  protected OlapMember lookupChildByNameIgnoreCase4Check(OlapMember parent, String lookupChildName) {
    if (nameMap != null) {
      OlapMember f = nameMap.getMember(lookupChildName);
      // The map holds one row per name, so a hit under another parent means this parent has no
      // such child.
      return f != null && OlapMember.equal(f.getParent(), parent) ? f : null;
    }
    int childrenCount = parent.getChildrenCount();
    if (childrenCount == 0) {
      return null;
    }
    if (childrenCount > 16 && childrenCount > getBinarySearchCost() + lookupKeyCost) {
      MutableInt countEquals = new MutableInt();
      CdHolder<OlapMember> holder = new CdHolder<>();
      forEachMatchingNameIgnoreCase(lookupChildName, (olapMember) -> {
        countEquals.increment();
        if (OlapMember.equal(olapMember.getParent(), parent)) {
          holder.item = olapMember;
          return false;
        }
        return true;
      });
      lookupNameCost = Math.max(lookupNameCost, countEquals.intValue());
      return holder.item;
    }
    return parent.lookupChildByNameIgnoreCase(lookupChildName);
  }

  @Override
  public void forEachMatchingKeyValue(@Nullable IOlapEvaluationExceptionContext context, Object memberKeyValue, CdVisitor<OlapMember> visitor) {
    if (keyMap != null) {
      // The map holds one row per key, so at most one member is visited.
      int idx = keyMap.getInt(toComparableKey(memberKeyValue));
      OlapMember member = idx == DEFAULT_MISSING_VALUE ? null : getMember(idx);
      if (member != null) {
        visitor.visit(member);
      }
      return;
    }

    if (keyColumn == null || keyColumn.size() == 0) {
      // e.g. level is not defined yet by data
      return;
    }

    // The context is passed to the key search; the walks below then go down and then up from the
    // hit, like the name walk.
    int pos = keyColumn.binarySearchByKeyValues(context, keySorted, memberKeyValue);
    // The walk over equal keys compares the raw key values, array keys by content, so a key must
    // equal its stored value to be visited beyond the first hit.
    if (pos >= 0 && visitor.visit(getMember((keySorted.getInt(pos))))) {
      {
        int down, keyValueIndex;
        down = pos;
        while (--down >= 0) {
          keyValueIndex = keySorted.getInt(down);
          Object lookupKeyValue = keyColumn.getKeyValue(keyValueIndex);
          if (!sameKeyValue(memberKeyValue, lookupKeyValue)) {
            break;
          }
          OlapMember olapMember = getMember(keyValueIndex);
          if (!visitor.visit(olapMember)) {
            return;
          }
        }

        {
          int up = pos;
          OlapMember olapMember;
          do {
            if (++up > keySorted.size() - 1) {
              return;
            }
            keyValueIndex = keySorted.getInt(up);
            Object lookupKeyValue = keyColumn.getKeyValue(keyValueIndex);
            if (!sameKeyValue(memberKeyValue, lookupKeyValue)) {
              return;
            }
            olapMember = getMember(keyValueIndex);
          } while (visitor.visit(olapMember));
        }
      }
    }
  }

  /**
   * The first value must not be null; arrays are equal when their elements are equal in order.
   */
  private static boolean sameKeyValue(Object first, Object second) {
    if (first instanceof Object[] && second instanceof Object[]) {
      return Arrays.equals((Object[]) first, (Object[]) second);
    }
    return first.equals(second);
  }

  @Override
  public boolean isKeyType(Class<?> clazz) {
    return keyColumn.isType(clazz);
  }

  /**
   * An array argument must be a Comparable[]; any other value must itself be Comparable.
   */
  protected Comparable toComparableKey(Object memberKeyValue) {
    return memberKeyValue.getClass().isArray() ? new CdComparableArray((Comparable[]) memberKeyValue) : (Comparable) memberKeyValue;
  }

  @Override
  protected void doTrim() {
    if (nameColumn != null) {
      nameColumn.trimToSize();
    }
    if (keyColumn != null) {
      keyColumn.trimToSize();
    }
    if (keySorted != null) {
      keySorted.trimToSize();
    }
    if (nameSorted != null) {
      nameSorted.trimToSize();
    }
  }

  /**
   * floor(log2(member count)): 1000 members have 22 leading zeros, giving 31 - 22 = 9, and 1
   * member gives 0.
   */
  public int getBinarySearchCost() {
    int size = getMemberCount();
    return size == 0 ? 0 : (31 - Integer.numberOfLeadingZeros(size));
  }

  @Override
  public OlapLevelStats createStats() {
    OlapLevelStats stats = super.createStats();
    long nameSize = nameColumn != null ? nameColumn.sizeOf() : 0;
    // While a map still exists, its size counts toward the index size alongside the sorted list.
    long nameSortedSize = (nameSorted != null ? nameSorted.sizeOf() : 0) + (nameMap != null ? nameMap.sizeOf() : 0);
    long keySize = keyColumn != null ? keyColumn.sizeOf() : 0;
    long keySortedSize = (keySorted != null ? keySorted.sizeOf() : 0) + (keyMap != null ? keyMap.sizeOf() : 0);
    return stats.setNameAnKeySize(nameSize, nameSortedSize, keySize, keySortedSize);
  }

  @Override
  public OlapLevelStats createIncrLoadStats() {
    // Reports the level's name, member count and hollow flag, with every size field set to zero.
    return new OlapLevelStats(
        level.getName(OlapNameContext.DEFAULT_VALUES),
        level.getMemberCount(),
        0, 0, 0, 0, 0, 0, level.isHollow()
    );
  }

  @Override
  public String toString() {
    return level.getNameX();
  }

  /**
   * Hollow map: it stores only row numbers, and hashing and equality read the comparable key back
   * from keyColumn at that row. So a probe must equal the value getComparableKey returns for its
   * row.
   */
  class MapForKey extends CdObject2IntHollowMap<Object> {

    @Override
    public int put(Object k, int v) {
      return super.put(k, v);
    }

    @Nullable
    public OlapMember getMember(Object key) {
      // An empty map answers null without a probe.
      if (size == 0) {
        return null;
      }
      int formerIdx = get(key);
      if (formerIdx == DEFAULT_MISSING_VALUE) {
        return null;
      }
      return NewOlapMemoryLevelMember.this.getMember(formerIdx);
    }

    protected int hashOnKey(int key) {
      return hashOnKey(NewOlapMemoryLevelMember.this.keyColumn.getComparableKey(key));
    }

    protected int hashOnKey(Object key) {
      return secondHash(key.hashCode());
    }

    protected boolean equals(Object first, int secondIdx) {
      return first.equals(NewOlapMemoryLevelMember.this.keyColumn.getComparableKey(secondIdx));
    }

    public int getInt(Object memberKeyValue) {
      return get(memberKeyValue);
    }
  }

  /**
   * Hollow map of row numbers keyed by upper-cased name. Stored rows are hashed from their
   * upper-cased column value and matched with a case-insensitive comparison, so a probe and its
   * stored row hash alike.
   */
  public class MapForUpperCaseString extends CdObject2IntHollowMap<String> {

    MapForUpperCaseString() {
    }

    @Override
    public int get(String k) {
      // Upper-casing here makes "paris" and "PARIS" probe the same bucket.
      return super.get(k.toUpperCase());
    }

    @Override
    public int put(String k, int v) {
      return super.put(k.toUpperCase(), v);
    }

    @Nullable
    private OlapMember getMember(String key) {
      if (size == 0) {
        return null;
      }
      int formerIdx = get(key);
      if (formerIdx == DEFAULT_MISSING_VALUE) {
        return null;
      }
      return NewOlapMemoryLevelMember.this.getMember(formerIdx);
    }

    protected int hashOnKey(int key) {
      String valueAsObject = NewOlapMemoryLevelMember.this.nameColumn.getValueAsObject(key);
      return secondHash(valueAsObject.toUpperCase().hashCode());
    }

    @Override
    protected int hashOnKey(String key) {
      // Receives keys that get and put have already upper-cased.
      return secondHash(key.hashCode());
    }

    @Override
    protected boolean equals(String first, int secondIdx) {
      return NewOlapMemoryLevelMember.this.nameColumn.equalsIgnoreCase(secondIdx, first);
    }

    public int getInt(String memberKeyValue) {
      return get(memberKeyValue);
    }
  }

}
