/*
 * Stores a level's members by a single key value, and each member's name is the string form of its
 * key. Each member's key goes into a fact column read by data-handler index, and a hollow hash map
 * over that column maps key values back to indices. Name lookups parse the name back into a key
 * value through the key type's converter and then search the map. Members added with the no-value
 * key are tracked in two parallel lists of index and name, which getKey, getName and the name
 * lookups check before the map. For String key types the map upper-cases keys on insert and on
 * lookup.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdObject2IntHollowMap;
import rallemex.common.collection.CdVisitor;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.member.OlapNoValueMemberKey;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapFactMemberKeyColumnId;
import rallemex.iccube.olap.schema.stats.OlapLevelStats;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

// single key type only: won't work with a composite key (e.g. Timestamp AND String)
public class OlapKeyOnlyMemoryLevelMember extends OlapBaseMemoryLevelMember {
  //does not support composite keys

  private final OlapBuilderInputType keyType;
  /**
   * Maps a key value to a data-handler index. It keeps only indices and rereads the key from
   * keyColumn when it hashes or compares, so it depends on the column holding the value at each
   * index it stores.
   */
  private final OlapKeyOnlyMemoryLevelMember.MapForKey keyMap;
  /**
   * Key values appended by addIndex as members are added, and read back by data-handler index.
   */
  private final IOlapFactColumn keyColumn;

  /**
   * Parallel lists: position i pairs the index of a member that has the no-value key with that
   * member's name.
   */
  private ArrayList<Integer> noKeyIdx = new ArrayList<>();
  private ArrayList<String> noKeyNames = new ArrayList<>();

  public OlapKeyOnlyMemoryLevelMember(OlapLevel level, OlapBuilderInputType keyType) {
    super(level);
    this.keyType = keyType;
    this.keyMap = new OlapKeyOnlyMemoryLevelMember.MapForKey();
    this.keyColumn = keyType.createScalarEntityFactColumn(dimension.getListFactory(), new OlapFactMemberKeyColumnId(level, 0));
  }

  @Override
  public boolean isStringKeyUpperCase() {
    // True only when the key type is String and the level's case strategy ignores case.
    return keyMap.isStringType && level.membersUpperLowerCaseStrategy().ignoreCase();
  }

  private void addNoKeyMember(String name, int idx) {
    noKeyIdx.add(idx);
    noKeyNames.add(name);
  }

  @Nullable
  private String getNoKeyName(int dataHandlerIdx) {
    // A linear scan of the no-key indices; it returns null when the index does not belong to a
    // no-key member.
    int idx = this.noKeyIdx.indexOf(dataHandlerIdx);
    if (idx == -1) {
      return null;
    }
    return this.noKeyNames.get(idx);
  }

  private int getNoKeyIdx(String name) {
    // Matches the stored names ignoring case; the first match wins, and -1 means none.
    for (int i = 0; i < noKeyNames.size(); i++) {
      String noKeyName = noKeyNames.get(i);
      if (noKeyName.equalsIgnoreCase(name)) {
        return this.noKeyIdx.get(i);
      }
    }
    return -1;
  }
  @Override
  protected boolean checkNameUnique(boolean nameUniqueInLevel) {
    return false;
  }

  @Nullable
  private Comparable transformKeyInString(String lookupChildName) {
    try {
      // A name is parsed into a value of the key type. Any conversion failure yields null, which
      // getMember treats as not found.
      return keyType.getTypeConverter().toJavaNativeValue("Transformer", lookupChildName);
    } catch (Exception ex) {
      return null;
    }
  }

  @Nullable
  private String transformToString(int dataHandlerIdx) {
    Comparable value = keyColumn.getValueAsObject(dataHandlerIdx);
    return value == null ? null : value.toString();
  }

  @Override
  protected void doInit() {
  }

  @Override
  protected void doTrim() {
    if (keyColumn != null) {
      keyColumn.trimToSize();
    }

    if (keyMap != null) {
      keyMap.trim();
    }
  }

  @Override
  public int addIndex(OlapMember member, String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues memberProperties, int uniqueHierarchyMemberIndex, @Nullable OlapMember parent) {
    // The parent assigns the index. The branches below append this member's key column value and,
    // for value keys only, register the index in the key map.
    int idx = super.addIndex(member, name, key, memberProperties, uniqueHierarchyMemberIndex, parent);

    // Compared by reference with the no-value singleton. Such a member gets a null column entry
    // and is reached by its name through the no-key lists, not through the map.
    if (key == OlapNoValueMemberKey.INSTANCE) {
      addNoKeyMember(name, idx);
      keyColumn.addNewValue(null);
    }

    // A null key also stores a null column entry, but it is recorded in neither the map nor the
    // no-key lists.
    if (key == null) {
      keyColumn.addNewValue(null);
    }

    if (key != null && key.isValueKey()) {
      Comparable value = key.getValue();
      keyColumn.addNewValue(value);
      keyMap.put(value, idx);
    }

    return idx;
  }

  @Override
  @Nullable

  public OlapMember lookupMemberByKeyValue(Object memberKeyArray) {
    return keyMap.getMember(memberKeyArray);
  }

  @Nullable
  @Override
  OlapMember lookupMemberByKeyValue(Comparable memberKeyCdArray) {
    return keyMap.getMember(memberKeyCdArray);
  }

  @Override
  protected OlapMember lookupChildByNameIgnoreCase4Check(OlapMember parent, String lookupChildName) {
    // The child name is parsed as a key. The hit counts only if its parent equals the given
    // parent, because the map is keyed across the whole level and not per parent.
    OlapMember foundMember = keyMap.getMember(transformKeyInString(lookupChildName));
    return foundMember != null && OlapMember.equal(foundMember.getParent(), parent) ? foundMember : null;
  }

  @Override
  protected OlapMember lookupMemberByKey4Check(@Nullable OlapMember parentMember, Comparable memberKeyCdArray, String hintMemberName) {
    // The parent and the hint name are ignored, because the key alone identifies a member here.
    return keyMap.getMember(memberKeyCdArray);
  }

  @Override
  public OlapMemberKey getKey(int dataHandlerIdx) {
    //supporting rename of no key is not good idea, so it returns no key value
   if (getNoKeyName(dataHandlerIdx) != null) {
      return OlapNoValueMemberKey.INSTANCE;
    }

    Comparable singleKeyValue = getSingleKeyValue(dataHandlerIdx);

    if (level.membersUpperLowerCaseStrategy().ignoreCase()) {
      // transformKey casts to String only when the key type is String, so keys of other types pass
      // through unchanged.
      singleKeyValue = (Comparable) keyMap.transformKey(singleKeyValue);
    }

    return OlapMemberKey.create(keyType, singleKeyValue);
  }

  @Override
  public Comparable getSingleKeyValue(int dataHandlerIdx) {
    return keyColumn.getValueAsObject(dataHandlerIdx);
  }

  @Override
  public String getName(int dataHandlerIdx) {
    String noKeyName = getNoKeyName(dataHandlerIdx);
    // A keyed member's name is its key's toString, so a key 7 gives the name "7".
    return noKeyName != null ? noKeyName : transformToString(dataHandlerIdx);
  }

  @Override
  public boolean nameEqualsIgnoreCase(int dataHandlerIdx, String name) {
    String noKeyName = getNoKeyName(dataHandlerIdx);
    if (noKeyName != null) {
      return noKeyName.equalsIgnoreCase(name);
    }

    return getName(dataHandlerIdx).equalsIgnoreCase(name);
  }

  @Override
  public Object getKeyValueForCompare(Object keyValue) {
    return keyValue;
  }

  @Override
  public int naturalCompareWithKeyForCompare(int dataHandlerIdx, Object keyForCompare) {
    Comparable key = getSingleKeyValue(dataHandlerIdx);
    // A null key compares above every key, as a no-value member key does. The sign is flipped
    // because the comparison runs from the stored key against the given one.
    return key == null ? -1 : -1 * key.compareTo(keyForCompare);
  }

  @Override
  public OlapBuilderInputType[] getKeyType() {
    // Builds a new one-element array on each call.
    return new OlapBuilderInputType[]{keyType};
  }

  @Override
  public boolean isKeyType(Class<?> clazz) {
    // Compares Class objects for identity, so a subclass of the native type does not match.
    return keyType.getJavaNativeValueType() == clazz;
  }

  @Override
  @Nullable
  public OlapMember lookupMemberByNameIgnoreCase(String name) {
    // No-key names are checked first, ignoring case; otherwise the name is parsed as a key and
    // looked up in the map.
    int noKeyIdx = getNoKeyIdx(name);
    if (noKeyIdx != -1) {
      return getMember(noKeyIdx);
    }

    return keyMap == null ? null : keyMap.getMember(transformKeyInString(name));
  }

  @Override
  public void forEachMatchingKeyValue(@Nullable IOlapEvaluationExceptionContext context, Object memberKeyValue, CdVisitor<OlapMember> visitor) {
    // The value must be a Comparable. Since keys are unique, at most one member is visited.
    keyMap.visit((Comparable) memberKeyValue, visitor);
  }

  @Override
  public void forEachMatchingNameIgnoreCase(String name, CdVisitor<OlapMember> visitor) {
    int noKeyIdx = getNoKeyIdx(name);
    if (noKeyIdx != -1) {
      visitor.visit(getMember(noKeyIdx));
    } else if (keyMap != null) {
      keyMap.visit(transformKeyInString(name), visitor);
    }
  }

  /**
   * Each entry stores only a member index. Hashing and equality both read the key from keyColumn
   * at that index and apply the same upper-casing as put and getMember, so stored and searched
   * keys are compared in one form.
   */
  class MapForKey extends CdObject2IntHollowMap<Object> {
    /**
     * Reads the outer keyType, which is why the constructor assigns keyType before it creates the
     * map.
     */
    final boolean isStringType = OlapKeyOnlyMemoryLevelMember.this.keyType.isString();

    @Override
    public long sizeOf() {
      return super.sizeOf();
    }

    private Object transformKey(Object key) {
      key = isStringType ? ((String)key).toUpperCase() : key;
      return key;
    }

    @Override
    public int put(Object key, int rowIdx) {
      key = transformKey(key);
      return super.put(key, rowIdx);
    }

    @Nullable
    public OlapMember getMember(Object key) {
      // An empty map or a null key returns null before any hashing takes place.
      if (size == 0) {
        return null;
      }

      if (key == null) {
        return null;
      }

      key = transformKey(key);

      // get returns -1 on a miss, which becomes a null member.
      int formerIdx = get(key);
      if (formerIdx == -1) {
        return null;
      } else {
        return OlapKeyOnlyMemoryLevelMember.this.getMember(formerIdx);
      }
    }

    @Override
    protected int hashOnKey(int rowIdx) {
      // Used when the map rehashes: the key is reread from the column at the stored index and
      // transformed as in put.
      Object key = keyColumn.getValueAsObject(rowIdx);
      key = transformKey(key);
      return hashOnKey(key);
    }

    @Override
    protected int hashOnKey(Object key) {
      return secondHash(key.hashCode());
    }

    @Override
    protected boolean equals(Object first, int secondIdx) {
      Object key = keyColumn.getValueAsObject(secondIdx);
      key = transformKey(key);
      // The search key is already transformed by getMember, so equals compares two values in the
      // same case.
      return first.equals(key);
    }

    public void visit(Comparable key, CdVisitor<OlapMember> visitor) {
      OlapMember member = getMember(key);
      if (member != null) {
        visitor.visit(member);
      }
    }
  }

  @Override
  public OlapLevelStats createStats() {
    OlapLevelStats stats = super.createStats();
    long keyRamSize = keyColumn != null ? keyColumn.sizeOf() : 0;
    long keySortedRamSize = keyMap != null ? keyMap.sizeOf() : 0;
    // Both name sizes are passed as zero, and only the key column and key map sizes are reported.
    stats = stats.setNameAnKeySize(0, 0, keyRamSize, keySortedRamSize);
    return stats;
  }

  @Override
  public OlapLevelStats createIncrLoadStats() {
    // For incremental loads the stats report only the level's name, member count and hollow flag,
    // with every size set to zero.
    return new OlapLevelStats(level.getName(OlapNameContext.DEFAULT_VALUES), level.getMemberCount(), 0, 0, 0, 0, 0, 0, level.isHollow());
  }
}
