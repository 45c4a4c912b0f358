/*
 * Creates the typed fact lists behind fact columns, with one creator per element type, and most
 * creators take an IOlapFactColumn. Several types have an overload that takes an optional tmpId,
 * and a separate creator for their vector list. The packed int list is bounded by a minimum and a
 * maximum value, and string lists come in a modified UTF-8 form and a char form. isInMemory and
 * getMmapDirectory report where lists are stored, and the directory may be null.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapNewCountScalarEntityFactColumn;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactListFactory {

  boolean isInMemory();

  @Nullable
  File getMmapDirectory();

  IOlapFactDoubleList createDoubleList(IOlapFactColumn column);

  /**
   * tmpId may be null; the single-argument overload passes none.
   */
  IOlapFactDoubleList createDoubleList(IOlapFactColumn column, @Nullable String tmpId);

  IOlapFactDoubleVectorList createDoubleVectorList(IOlapFactColumn column);

  IOlapFactFloatList createFloatList(IOlapFactColumn column);

  IOlapFactFloatList createFloatList(IOlapFactColumn column, @Nullable String tmpId);

  IOlapFactFloatVectorList createFloatVectorList(IOlapFactColumn column);

  IOlapFactLongList createLongList(IOlapFactColumn column);

  IOlapFactLongList createLongList(IOlapFactColumn column, @Nullable String tmpId);

  IOlapFactLongVectorList createLongVectorList(IOlapFactColumn column);

  IOlapFactIntList createIntList(IOlapFactColumn column);

  IOlapFactIntList createIntList(IOlapFactColumn column, @Nullable String tmpId);

  IOlapFactIntVectorList createIntVectorList(IOlapFactColumn column);

  /**
   * Packs the values of minValue..maxValue in as few bits as the range needs.
   */
  IOlapFactPackedIntList createPackedIntList(IOlapFactColumn column, int minValue, int maxValue);

  IOlapFactShortList createShortList(IOlapFactColumn column);

  IOlapFactShortList createShortList(IOlapFactColumn column, @Nullable String tmpId);

  IOlapFactShortVectorList createShortVectorList(IOlapFactColumn column);

  /**
   * createByteList returns an IOlapFactShortList, not an IOlapFactByteList, so callers work with
   * short values.
   */
  IOlapFactShortList createByteList(IOlapFactColumn column);

  IOlapFactBooleanList createBooleanList(IOlapFactColumn column);

  /**
   * Takes only an OlapNewCountScalarEntityFactColumn and returns the primitive IOlapFactBoolList.
   * Unlike the result of createBooleanList, this list has no isNull or null setters.
   */
  IOlapFactBoolList createBoolList(OlapNewCountScalarEntityFactColumn column);

  IOlapFactDateList createDateList(IOlapFactColumn column);

  IOlapFactDateTimeList createDateTimeList(IOlapFactColumn column);

  IOlapFactModifiedUtf8StringList createModifiedUtf8StringList(IOlapFactColumn column);

  IOlapFactCharStringList createCharStringList(IOlapFactColumn column);

  /**
   * Takes an OlapComparableEntityFactColumn and returns the raw IOlapFactComparableList type.
   */
  IOlapFactComparableList createComparableList(OlapComparableEntityFactColumn column);

}
