/*
 * Wraps Roaring bitmaps of int positions in CjBitmap, which also acts as a tuple-list reducer, and
 * offers factories for empty, range, all-ones and explicit-value bitmaps plus an intersection.
 * Iteration goes through a small Iterator that yields the set values and then -1 at the end, so a
 * stored value of -1 cannot be told apart from the end.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.ImmutableBitmapDataProvider;
import org.roaringbitmap.buffer.BufferFastAggregation;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class CjBitmapHelper
{
  public interface CjTupleListReducer extends ImmutableBitmapDataProvider
  {
    Iterator getIterator();
    CjBitmap asBitmap();

    default long cardinality()
    { return getLongCardinality(); }
  }

  public static class CjBitmap extends MutableRoaringBitmap implements CjTupleListReducer
  {
    CjBitmap()
    {}

    /**
     * Builds on the given bitmap's container array rather than copying its values, so the two
     * share storage.
     */
    CjBitmap(MutableRoaringBitmap bitmap)
    { super(bitmap.getMappeableRoaringArray()); }

    /**
     * Returns an independent copy of this bitmap.
     */
    @Override
    public CjBitmap clone()
    {
      return new CjBitmap(super.clone());
    }

    @Override
    public Iterator getIterator()
    { return new Iterator(this); }

    @Override
    public CjBitmap asBitmap()
    { return this; }

    public void setBit(int pos)
    { super.add(pos); }

    public boolean getBit(int pos)
    { return contains(pos); }
  }

  public static class Iterator
  {
    private final java.util.Iterator<Integer> iter;

    public Iterator(CjBitmap bitmap)
    { this.iter = bitmap.iterator(); }

    // -- returns -1 once exhausted
    public int next()
    { return iter.hasNext() ? iter.next() : -1; }
  }

  public static CjBitmap createBitmapAllOnes(int size)
  {
    // The range end is exclusive, so size 3 gives {0, 1, 2} and size 0 gives an empty bitmap.
    return createBitmapSingleRange(0, size);
  }

  public static CjBitmap createBitmap()
  {
    return new CjBitmap();
  }

  public static CjBitmap createBitmapSingleRange(int start, int end)
  {
    return new CjBitmap(MutableRoaringBitmap.bitmapOfRange(start, end));
  }

  public static CjBitmap createBitmapEmptyReadOnly()
  {
    return createBitmap();
  }

  @Nullable
  public static CjTupleListReducer and(CjTupleListReducer x1, @Nullable CjTupleListReducer x2)
  {
    // A null on either side yields null rather than an empty bitmap; both arguments must be
    // MutableRoaringBitmap instances for the casts to succeed.
    if (x2 == null) return null;
    if (x1 == null) return null;
    return new CjBitmap(BufferFastAggregation.and((MutableRoaringBitmap) x1, (MutableRoaringBitmap) x2));
  }

  public static CjBitmap createBitmapOfOne(int values)
  {
    return new CjBitmap(MutableRoaringBitmap.bitmapOf(values));
  }

  public static CjBitmap createBitmapOf(int... values)
  {
    return new CjBitmap(MutableRoaringBitmap.bitmapOf(values));
  }
}
