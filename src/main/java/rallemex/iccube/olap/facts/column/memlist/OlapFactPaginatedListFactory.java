/*
 * Creates the in-memory, page-based fact lists for columns, handing the page-size bits set at
 * construction to each paginated list except the char string list. Scalar lists ignore the column
 * and the optional extra argument, while each vector list receives this factory and the column
 * instead of the bits. Since no list is backed by files, isInMemory reports true and
 * getMmapDirectory returns null.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapNewCountScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactBoolList;
import rallemex.iccube.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.iccube.olap.facts.column.list.IOlapFactCharStringList;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateTimeList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongVectorList;
import rallemex.iccube.olap.facts.column.list.IOlapFactModifiedUtf8StringList;
import rallemex.iccube.olap.facts.column.list.IOlapFactPackedIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortList;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactDoubleVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactFloatVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactIntVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactLongVectorList;
import rallemex.iccube.olap.facts.column.memlist.vector.OlapFactShortVectorList;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapFactPaginatedListFactory implements IOlapFactListFactory
{
	/**
	 * Page-size bits handed unchanged to each paginated list this factory creates.
	 */
	private final int bits;

	public OlapFactPaginatedListFactory(int bits)
	{
		this.bits = bits;
	}

	@Override
	public boolean isInMemory()
	{
		return true;
	}

	@Override
	@Nullable
	public File getMmapDirectory()
	{
		// No directory to give, since every list made here stays on the heap.
		return null;
	}

	@Override
	public IOlapFactDoubleList createDoubleList(IOlapFactColumn column)
	{
		// The column is not consulted; only the bits shape the list.
		return new OlapFactDoublePaginatedList(bits);
	}

	@Override
	public IOlapFactDoubleList createDoubleList(IOlapFactColumn column, @Nullable String extra)
	{
		// The extra argument is ignored, so this builds the same list as the one-argument
		// overload; the other extra overloads below behave the same way.
		return new OlapFactDoublePaginatedList(bits);
	}

	@Override
	public IOlapFactDoubleVectorList createDoubleVectorList(IOlapFactColumn column)
	{
		// Vector lists get this factory and their column rather than the bits.
		return new OlapFactDoubleVectorList(this, column);
	}

	@Override
	public IOlapFactFloatList createFloatList(IOlapFactColumn column)
	{
		return new OlapFactFloatPaginatedList(bits);
	}

	@Override
	public IOlapFactFloatList createFloatList(IOlapFactColumn column, @Nullable String extra)
	{
		return new OlapFactFloatPaginatedList(bits);
	}

	@Override
	public IOlapFactFloatVectorList createFloatVectorList(IOlapFactColumn column)
	{
		return new OlapFactFloatVectorList(this, column);
	}

	@Override
	public IOlapFactLongList createLongList(IOlapFactColumn column)
	{
		return new OlapFactLongPaginatedList(bits);
	}

	@Override
	public IOlapFactLongList createLongList(IOlapFactColumn column, @Nullable String extra)
	{
		return new OlapFactLongPaginatedList(bits);
	}

	@Override
	public IOlapFactLongVectorList createLongVectorList(IOlapFactColumn column)
	{
		return new OlapFactLongVectorList(this, column);
	}

	@Override
	public IOlapFactIntList createIntList(IOlapFactColumn column)
	{
		return new OlapFactIntPaginatedList(bits);
	}

	@Override
	public IOlapFactIntList createIntList(IOlapFactColumn column, @Nullable String extra)
	{
		return new OlapFactIntPaginatedList(bits);
	}

	@Override
	public IOlapFactIntVectorList createIntVectorList(IOlapFactColumn column)
	{
		return new OlapFactIntVectorList(this, column);
	}

	@Override
	public IOlapFactPackedIntList createPackedIntList(IOlapFactColumn column, int minValue, int maxValue)
	{
		// The only list shaped by more than the bits: its pages pack values within
		// minValue..maxValue.
		return new OlapFactPackedPaginatedList(bits, minValue, maxValue);
	}

	@Override
	public IOlapFactShortList createShortList(IOlapFactColumn column)
	{
		return new OlapFactShortPaginatedList(bits);
	}

	@Override
	public IOlapFactShortList createShortList(IOlapFactColumn column, @Nullable String extra)
	{
		return new OlapFactShortPaginatedList(bits);
	}

	@Override
	public IOlapFactShortVectorList createShortVectorList(IOlapFactColumn column)
	{
		return new OlapFactShortVectorList(this, column);
	}

	@Override
	public IOlapFactShortList createByteList(IOlapFactColumn column)
	{
		// Byte columns share the short list type; no separate byte list is built.
		return new OlapFactShortPaginatedList(bits);
	}

	@Override
	public IOlapFactBooleanList createBooleanList(IOlapFactColumn column)
	{
		return new OlapFactBooleanPaginatedList(bits);
	}

	@Override
	public IOlapFactBoolList createBoolList(OlapNewCountScalarEntityFactColumn column)
	{
		// Takes the new-count column type rather than the generic column, but still ignores it.
		return new OlapFactBoolPaginatedList(bits);
	}

	@Override
	public IOlapFactDateList createDateList(IOlapFactColumn column)
	{
		// Date and date-time columns each get their own list type, built with the shared bits.
		return new OlapFactDatePaginatedList(bits);
	}

	@Override
	public IOlapFactDateTimeList createDateTimeList(IOlapFactColumn column)
	{
		return new OlapFactDateTimePaginatedList(bits);
	}

	@Override
	public IOlapFactModifiedUtf8StringList createModifiedUtf8StringList(IOlapFactColumn column)
	{
		// Modified UTF-8 strings get their own list, built with the shared bits.
		return new OlapFactModifiedUtf8StringPaginatedList(bits);
	}

	@Override
	public IOlapFactCharStringList createCharStringList(IOlapFactColumn column)
	{
		// Built without the bits, unlike every other paginated list here.
		return new OlapFactCharStringPaginatedList();
	}

	@Override
	public IOlapFactComparableList createComparableList(OlapComparableEntityFactColumn column)
	{
		// Comparable lists also take only the shared bits; the column is not consulted.
		return new OlapFactComparablePaginatedList(bits);
	}
}
