/*
 * Packs many roaring bitmaps into one byte array, keyed by member index, for compact read-only
 * lookup. build serializes the bitmaps back to back and stores each start offset in a compressed
 * int map, where an offset of 0 means no bitmap. getBitmap then wraps the array at that offset.
 */
package rallemex.iccube.olap.entity.memory.autoexist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.common.CdCompressedIntIntMap;
import rallemex.iccube.olap.index.bitmap.OlapImmutableRoaringBitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

///
/// memberUniqueHierarchyMemberIndex => bitmap
///
public class OlapAutoExistImmutableContainer {

  /**
   * Measured on an empty instance made with the private constructor.
   */
  private static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new OlapAutoExistImmutableContainer());

  private CdCompressedIntIntMap memberIdxToPos;
  private byte[] array;


  private OlapAutoExistImmutableContainer() {
  }

  public OlapAutoExistImmutableContainer(Set<Integer> keySet, IntFunction<ImmutableRoaringBitmap> provider) {
    build(keySet, provider);
  }

  public long sizeOf() {
    long size = SHALLOW_SIZE_OF;
    size += memberIdxToPos == null ? 0 : memberIdxToPos.sizeOf();
    size += array == null ? 0 : array.length;
    return size;
  }

  public long sizeOf(int memberIdx) {
    if (memberIdxToPos == null) {
      return 0;
    }
    ImmutableRoaringBitmap bitmap = getBitmap(memberIdx);
    return bitmap == null ? 0 : bitmap.serializedSizeInBytes();
  }

  public void forEachExistingMemberIdx(IntPredicate action) {
    memberIdxToPos.forEachNotZeroValue(action);
  }

  private void build(Set<Integer> keySet, IntFunction<ImmutableRoaringBitmap> provider) {
    if (keySet.isEmpty()) {
      memberIdxToPos = CdCompressedIntIntMap.EMPTY;
      return;
    }
    int bufferSize = 0;
    int minMemberIdx = Integer.MAX_VALUE;
    int maxMemberIdx = Integer.MIN_VALUE;
    // The first pass sizes the buffer and finds the index range; the provider is called again for
    // each key in the second pass.
    for (Integer memberIdx : keySet) {
      ImmutableRoaringBitmap roaringBitmap = provider.apply(memberIdx);
      bufferSize += roaringBitmap.serializedSizeInBytes();
      minMemberIdx = Math.min(minMemberIdx, memberIdx);
      maxMemberIdx = Math.max(maxMemberIdx, memberIdx);
    }

    ByteBuffer buffer = ByteBuffer.allocate(bufferSize + 1);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // some magic to prevent to reach the CdCompressedIntIntMap to notice that no data at position 0 -> ZERO_VALUE
    buffer.put((byte)44);

    // Offsets start at 1 because of the leading byte, so 0 in positions marks an index with no
    // bitmap. Example: keys 5 and 7 with sizes 10 and 20, iterated in that order, give a 31-byte
    // buffer and positions [1, 0, 11], and index 6 stays 0.
    int[] positions = new int[maxMemberIdx - minMemberIdx + 1];
    for (Integer memberIdx : keySet) {
      ImmutableRoaringBitmap roaringBitmap = provider.apply(memberIdx);
      positions[memberIdx - minMemberIdx] = buffer.position();
      roaringBitmap.serialize(buffer);
    }
    array = buffer.array();
    memberIdxToPos = CdCompressedIntIntMap.build(-1, positions, minMemberIdx);
  }

  public void trimAndFreeze() {

  }

  public void trim() {

  }

  public
  @Nullable OlapImmutableRoaringBitmap getBitmap(int memberIdx) {
    if (memberIdxToPos == null) {
      throw new CdShouldNotBeHereProgrammingException("missing setup");
    }
    int pos = memberIdxToPos.getValue(memberIdx);
    // Zero is the marker for a missing member and is never a real offset.
    if (pos == 0) {
      return null;
    }
    // The view starts at pos and runs to the end of the array; the serialized bitmap carries its
    // own length, so the bytes that follow are not read.
    ByteBuffer bytes = ByteBuffer.wrap(array, pos, array.length - pos);
    return new OlapImmutableRoaringBitmap(bytes);
  }

  public boolean contains(int memberIdx) {
    return memberIdxToPos.getValue(memberIdx) != 0;
  }
}
