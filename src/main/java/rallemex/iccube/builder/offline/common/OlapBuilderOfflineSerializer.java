/*
 * Encodes cell values for offline snapshots as a one-byte type tag followed by a type-specific
 * payload on a data stream, and estimates their in-memory size. Writers pick a serializer from the
 * value's class with getSerializerForNativeValue, and each write emits the tag itself. Readers
 * first read the tag byte, look the serializer up with getSerializerForType, then call read, which
 * consumes only the payload. Array and multi-column values nest this scheme per item. The tag is
 * the ordinal of SerializerType, which must line up with the SERIALIZERS table.
 */
package rallemex.iccube.builder.offline.common;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Serializer for off-line.
 */
public abstract class OlapBuilderOfflineSerializer {

  /**
   * Indexed by SerializerType ordinal: entry i must be the serializer for ordinal i, so a new type
   * has to be added at the same position in both this table and the enum.
   */
  private static final Serializer[] SERIALIZERS = {
      NullSerializer.INSTANCE, // SerializerType.NULL
      StringSerializer.INSTANCE, // SerializerType.STRING
      BooleanSerializer.INSTANCE, // SerializerType.BOOLEAN
      ShortSerializer.INSTANCE, // SerializerType.SHORT
      IntegerSerializer.INSTANCE, // SerializerType.INTEGER
      LongSerializer.INSTANCE, // SerializerType.LONG
      FloatSerializer.INSTANCE, // SerializerType.FLOAT
      DoubleSerializer.INSTANCE, // SerializerType.DOUBLE
      LocalDateTimeSerializer.INSTANCE, // SerializerType.LOCAL_DATE_TIME
      LocalDateSerializer.INSTANCE, // SerializerType.LOCAL_DATE
      JsonSerializer.INSTANCE, // SerializerType.JSON
      CdComparableArraySerializer.INSTANCE, // SerializerType.COMPARABLE_ARRAY
      StringExSerializer.INSTANCE, // SerializerType.STRING_EX
      CdMultiValueKeySerializer.INSTANCE // SerializerType.CDMULTIVALUEKEY
  };

  /**
   * The ordinals are the tag bytes written to the stream, so reordering or inserting constants
   * changes how already stored snapshots are read back.
   */
  private enum SerializerType {
    NULL,
    STRING,
    BOOLEAN,
    SHORT,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    LOCAL_DATE_TIME,
    LOCAL_DATE,
    JSON,
    COMPARABLE_ARRAY,
    STRING_EX,
    CDMULTIVALUEKEY
  }

  /**
   * Get the serializer for the specified native value.
   */
  public static Serializer getSerializerForNativeValue(@Nullable Comparable nativeValue) throws IOException {
    // Null is encoded as a tag with no payload, and its read returns null.
    if( nativeValue == null ) {
      return NullSerializer.INSTANCE;
    }

    // Strings are always written in the STRING_EX form with a 4-byte length; the writeUTF-based
    // STRING form stays readable through the table, but this method never chooses it.
    if( nativeValue instanceof String ) {
      return StringExSerializer.INSTANCE;
    }

    if( nativeValue instanceof Boolean ) {
      return BooleanSerializer.INSTANCE;
    }

    if( nativeValue instanceof Short ) {
      return ShortSerializer.INSTANCE;
    }

    if( nativeValue instanceof Integer ) {
      return IntegerSerializer.INSTANCE;
    }

    if( nativeValue instanceof Long ) {
      return LongSerializer.INSTANCE;
    }

    if( nativeValue instanceof Float ) {
      return FloatSerializer.INSTANCE;
    }

    if( nativeValue instanceof Double ) {
      return DoubleSerializer.INSTANCE;
    }

    if( nativeValue instanceof LocalDateTime ) {
      return LocalDateTimeSerializer.INSTANCE;
    }

    if( nativeValue instanceof LocalDate ) {
      return LocalDateSerializer.INSTANCE;
    }

    if( nativeValue instanceof CdComparableArray ) {
      return CdComparableArraySerializer.INSTANCE;
    }

    if( nativeValue instanceof CdMultiColumnValue ) {
      return CdMultiValueKeySerializer.INSTANCE;
    }

    // Any other class, JSON values included, is rejected here, so an unsupported value fails
    // before its tag is written.
    throw new IOException("internal error : missing serializer for class [" + nativeValue.getClass().getName() + "]");
  }

  /**
   * Get the serializer for the specified type.
   */
  public static Serializer getSerializerForType(int type) throws IOException {
    // The type must be a SerializerType ordinal from 0 to 13; any other value throws
    // ArrayIndexOutOfBoundsException rather than IOException.
    return SERIALIZERS[type];
  }

  /**
   * Is the specified type the dateTime one ?
   */
  public static boolean isDateTime(int type) {
    // Compares with the LOCAL_DATE_TIME ordinal, which is 8.
    return type == OlapBuilderOfflineSerializer.SerializerType.LOCAL_DATE_TIME.ordinal();
  }

  /**
   * Get the dateTime to date serializer !
   */
  public static Serializer getDateTime2DateSerializer() {
    // The returned serializer reads a LOCAL_DATE_TIME payload as a LocalDate and can neither write
    // nor size values.
    return LocalDateConverterSerializer.INSTANCE;
  }

  /**
   * Serializer for the instance !
   */
  public static abstract class Serializer<T extends Comparable> {

    /**
     * Write the value to the stream.
     */
    public abstract void write(DataOutputStream stream, @Nullable T nativeValue) throws IOException;

    /**
     * Create the object.
     */
    @Nullable
    public abstract T read(DataInputStream stream) throws IOException;

    /**
     * Get the size of the instance.
     */
    public abstract long sizeOf(@Nullable T nativeValue);
  }

  /**
   * Pure null treatment.
   */
  static class NullSerializer extends Serializer<Comparable> {

    static NullSerializer INSTANCE = new NullSerializer();

    @Override
    public void write(DataOutputStream stream, @Nullable Comparable nativeValue) throws IOException {
      // The tag alone encodes null, and sizeOf returns 0 because no object is held.
      stream.writeByte(SerializerType.NULL.ordinal());
    }

    @Nullable
    @Override
    public Comparable read(DataInputStream stream) {
      return null;
    }

    @Override
    public long sizeOf(@Nullable Comparable nativeValue) {
      return 0;
    }
  }

  /**
   * Pure String treatment.
   */
  static class StringSerializer extends Serializer<String> {

    static StringSerializer INSTANCE = new StringSerializer();

    @Override
    public void write(DataOutputStream stream, String nativeValue) throws IOException {
      stream.writeByte(SerializerType.STRING.ordinal());
      // writeUTF uses a 2-byte length prefix, so this form cannot hold strings whose modified
      // UTF-8 encoding exceeds 65535 bytes.
      stream.writeUTF(nativeValue);
    }

    @Override
    public String read(DataInputStream stream) throws IOException {
      return stream.readUTF();
    }

    @Override
    public long sizeOf(String nativeValue) {
      // Heap estimate of 28 bytes of fixed overhead plus 2 per char, e.g. "abc" gives 34.
      return 28 + 2 * nativeValue.length();
    }
  }

  /**
   * String treatment as length-prefixed UTF-8 bytes.
   */
  static class StringExSerializer extends Serializer<String> {

    static StringExSerializer INSTANCE = new StringExSerializer();

    @Override
    public void write(DataOutputStream stream, String nativeValue) throws IOException {
      stream.writeByte(SerializerType.STRING_EX.ordinal());
      // The length written is the UTF-8 byte count, not the char count, so "é" is stored as length
      // 2 followed by two bytes.
      byte[] bytes = nativeValue.getBytes(StandardCharsets.UTF_8);
      stream.writeInt(bytes.length);
      stream.write(bytes, 0, bytes.length);
    }

    @Override
    public String read(DataInputStream stream) throws IOException {
      int len = stream.readInt();
      byte[] bytes = new byte[len];
      int bytesToRead, bytesRead = 0;
      // A single read may return fewer bytes than asked, so the loop keeps reading at offset len -
      // bytesToRead until all bytes are in or the stream ends; e.g. with len 10, a first read of 6
      // leaves 4 to read at offset 6.
      for (bytesToRead = len; bytesToRead > 0 && -1 != (bytesRead = stream.read(bytes, len - bytesToRead, bytesToRead)); bytesToRead -= bytesRead);
      // A stream that ends early leaves bytesToRead above zero, which is reported as an
      // IOException instead of returning a truncated string.
      if( bytesToRead != 0 ) {
        throw new IOException("could not read [" + len + "] bytes: remaining [" + bytesToRead + "]");
      }
      String value = new String(bytes, StandardCharsets.UTF_8);
      return value;
     }

    @Override
    public long sizeOf(String nativeValue) {
      return 28 + 2 * nativeValue.length();
    }
  }

  /**
   * Boolean's treatment.
   */
  static class BooleanSerializer extends Serializer<Boolean> {

    static BooleanSerializer INSTANCE = new BooleanSerializer();

    @Override
    public void write(DataOutputStream stream, Boolean nativeValue) throws IOException {
      stream.writeByte(SerializerType.BOOLEAN.ordinal());
      stream.writeBoolean(nativeValue);
    }

    @Override
    public Boolean read(DataInputStream stream) throws IOException {
      return stream.readBoolean();
    }

    @Override
    public long sizeOf(Boolean nativeValue) {
      // This and the other boxed-value serializers size through CdRamUsageEstimator, giving an
      // in-memory footprint, not the number of bytes written.
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }
  }

  /**
   * Short serializer
   */
  static class ShortSerializer extends Serializer<Short> {

    static ShortSerializer INSTANCE = new ShortSerializer();

    @Override
    public void write(DataOutputStream stream, Short nativeValue) throws IOException {
      stream.writeByte(SerializerType.SHORT.ordinal());
      // Payloads of the boxed numbers are fixed width in DataOutputStream's big-endian order: 2
      // bytes for short, 4 for int and float, 8 for long and double.
      stream.writeShort(nativeValue);
    }

    @Override
    public Short read(DataInputStream stream) throws IOException {
      return stream.readShort();
    }

    @Override
    public long sizeOf(Short nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }

  }

  /**
   * Integer serializer.
   */
  static class IntegerSerializer extends Serializer<Integer> {

    static IntegerSerializer INSTANCE = new IntegerSerializer();

    @Override
    public void write(DataOutputStream stream, Integer nativeValue) throws IOException {
      stream.writeByte(SerializerType.INTEGER.ordinal());
      stream.writeInt(nativeValue);
    }

    @Override
    public Integer read(DataInputStream stream) throws IOException {
      return stream.readInt();
    }

    @Override
    public long sizeOf(Integer nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }

  }

  /**
   * Long serializer
   */
  static class LongSerializer extends Serializer<Long> {

    static LongSerializer INSTANCE = new LongSerializer();

    @Override
    public void write(DataOutputStream stream, Long nativeValue) throws IOException {
      stream.writeByte(SerializerType.LONG.ordinal());
      stream.writeLong(nativeValue);
    }

    @Override
    public Long read(DataInputStream stream) throws IOException {
      return stream.readLong();
    }

    @Override
    public long sizeOf(Long nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }

  }

  /**
   * Float serializer.
   */
  static class FloatSerializer extends Serializer<Float> {

    static FloatSerializer INSTANCE = new FloatSerializer();

    @Override
    public void write(DataOutputStream stream, Float nativeValue) throws IOException {
      stream.writeByte(SerializerType.FLOAT.ordinal());
      stream.writeFloat(nativeValue);
    }

    @Override
    public Float read(DataInputStream stream) throws IOException {
      return stream.readFloat();
    }

    @Override
    public long sizeOf(Float nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }
  }

  /**
   * Double serializer
   */
  static class DoubleSerializer extends Serializer<Double> {

    static DoubleSerializer INSTANCE = new DoubleSerializer();

    @Override
    public void write(DataOutputStream stream, Double nativeValue) throws IOException {
      stream.writeByte(SerializerType.DOUBLE.ordinal());
      stream.writeDouble(nativeValue);
    }

    @Override
    public Double read(DataInputStream stream) throws IOException {
      return stream.readDouble();
    }

    @Override
    public long sizeOf(Double nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }
  }

  /**
   * LDT'S treatment.
   */
  static class LocalDateTimeSerializer extends Serializer<LocalDateTime> {

    static LocalDateTimeSerializer INSTANCE = new LocalDateTimeSerializer();

    @Override
    public void write(DataOutputStream stream, LocalDateTime nativeValue) throws IOException {
      stream.writeByte(SerializerType.LOCAL_DATE_TIME.ordinal());
      // Stored as one 8-byte long of millis from CdJodaTimeUtil and read back through the matching
      // conversion; LocalDateConverterSerializer reads this same payload.
      stream.writeLong(CdJodaTimeUtil.toDefaultChronologyMillis(nativeValue));
    }

    @Override
    public LocalDateTime read(DataInputStream stream) throws IOException {
      long millis = stream.readLong();
      return CdJodaTimeUtil.toDefaultChronologyDateTime(millis);
    }

    @Override
    public long sizeOf(LocalDateTime nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }
  }

  /**
   * LocalDate's treatment.
   */
  static class LocalDateSerializer extends Serializer<LocalDate> {

    static LocalDateSerializer INSTANCE = new LocalDateSerializer();

    @Override
    public void write(DataOutputStream stream, LocalDate nativeValue) throws IOException {
      stream.writeByte(SerializerType.LOCAL_DATE.ordinal());
      // Stored as a 4-byte int day count from the matching CdJodaTimeUtil conversion.
      stream.writeInt(CdJodaTimeUtil.toDefaultChronologyDays(nativeValue));
    }

    @Override
    public LocalDate read(DataInputStream stream) throws IOException {
      int days = stream.readInt();
      return CdJodaTimeUtil.toDefaultChronologyDate(days);
    }

    @Override
    public long sizeOf(LocalDate nativeValue) {
      return CdRamUsageEstimator.sizeOf(nativeValue);
    }
  }

  /**
   * Manage DateTime to Date.
   */
  static class LocalDateConverterSerializer extends Serializer<LocalDate> {

    static LocalDateConverterSerializer INSTANCE = new LocalDateConverterSerializer();

    @Override
    public void write(DataOutputStream stream, LocalDate nativeValue) throws IOException {
      // Reading only: getSerializerForNativeValue sends LocalDate values to LocalDateSerializer,
      // so reaching write or sizeOf here throws.
      throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public LocalDate read(DataInputStream stream) throws IOException {
      // Reads the 8-byte millis that a LOCAL_DATE_TIME value is written with and converts it
      // straight to a LocalDate.
      long millis = stream.readLong();
      return CdJodaTimeUtil.toDefaultChronologyDate(millis);
    }

    @Override
    public long sizeOf(@Nullable LocalDate nativeValue) {
      throw new CdShouldNotBeHereProgrammingException();
    }
  }

  /**
   * Fills the JSON slot of the table so later ordinals keep their positions; every method throws,
   * so a JSON tag met in a stream fails on read.
   */
  static class JsonSerializer extends Serializer<Comparable> {

    static JsonSerializer INSTANCE = new JsonSerializer();

    @Override
    public void write(DataOutputStream stream, Comparable nativeValue) throws IOException {
      throw new RuntimeException("internal error");
    }

    @Override
    public Comparable read(DataInputStream stream) throws IOException {
      throw new RuntimeException("internal error");
    }

    @Override
    public long sizeOf(@Nullable Comparable nativeValue) {
      throw new RuntimeException("internal error");
    }
  }

  /**
   * Array's treatment.
   */
  static class CdComparableArraySerializer extends Serializer<CdComparableArray> {

    static CdComparableArraySerializer INSTANCE = new CdComparableArraySerializer();

    @Override
    public void write(DataOutputStream stream, CdComparableArray nativeValue) throws IOException {
      // Layout is the tag, a 4-byte item count, then each item with its own tag and payload chosen
      // per item, so items may differ in type, be null, or nest further arrays.
      stream.writeByte(SerializerType.COMPARABLE_ARRAY.ordinal());
      stream.writeInt(nativeValue.size());
      for (int i = 0; i < nativeValue.size(); ++i) {
        Comparable item = nativeValue.get(i);
        // An item of unsupported class throws IOException after the count and earlier items are
        // already written, leaving a partial record in the stream.
        Serializer   serializer = getSerializerForNativeValue(item);
        serializer.write(stream, item);
      }
    }

    @Nullable
    @Override
    public CdComparableArray read(DataInputStream stream) throws IOException {
      // The array tag was read by the caller; here the count comes first and each item is decoded
      // by its own tag through getSerializerForType.
      Comparable[] array = new Comparable[stream.readInt()];
      for (int i = 0; i < array.length; ++i) {
        Serializer serializer = getSerializerForType(stream.readByte());
        array[i] = serializer.read(stream);
      }

      return new CdComparableArray(array);
    }

    @Override
    public long sizeOf(@Nullable CdComparableArray nativeValue) {
      if( nativeValue == null ) {
        return 0;
      }

      Comparable[] array = nativeValue.getArray();

      // Estimate is the shallow size of the wrapper and its backing array plus each item's own
      // estimate; a null item adds 0 through NullSerializer.
      long size = CdRamUsageEstimator.shallowSizeOf(nativeValue) + CdRamUsageEstimator.shallowSizeOf(array);
      for (Comparable item : array) {
        // An item with no serializer is skipped and adds nothing to the total, instead of failing
        // the whole estimate.
        try {
          Serializer serializer = getSerializerForNativeValue(item);
          size += serializer.sizeOf(item);
        } catch (IOException ex) {
          // NEVER SHOULD LUCK HERE !
        }
      }

      return size;
    }
  }

  static class CdMultiValueKeySerializer extends Serializer<CdMultiColumnValue> {

    static CdMultiValueKeySerializer INSTANCE = new CdMultiValueKeySerializer();

    @Override
    public void write(DataOutputStream stream, CdMultiColumnValue nativeValue) throws IOException {
      // Same layout as the array form (tag, count, then tagged items); only the CDMULTIVALUEKEY
      // tag and the rebuilt class differ.
      stream.writeByte(SerializerType.CDMULTIVALUEKEY.ordinal());
      stream.writeInt(nativeValue.size());
      for (int i = 0; i < nativeValue.size(); ++i) {
        Comparable item = nativeValue.get(i);
        Serializer   serializer = getSerializerForNativeValue(item);
        serializer.write(stream, item);
      }
    }

    @Nullable
    @Override
    public CdMultiColumnValue read(DataInputStream stream) throws IOException {
      Comparable[] array = new Comparable[stream.readInt()];
      for (int i = 0; i < array.length; ++i) {
        // Items are decoded by their own tags, so nested multi-column values or arrays are read
        // recursively.
        Serializer serializer = getSerializerForType(stream.readByte());
        array[i] = serializer.read(stream);
      }

      return new CdMultiColumnValue(array);
    }

    @Override
    public long sizeOf(@Nullable CdMultiColumnValue nativeValue) {
      if( nativeValue == null ) {
        return 0;
      }

      Comparable[] array = nativeValue.getArray();

      // Same estimate as for arrays: shallow sizes of wrapper and backing array plus each item's
      // size, skipping items of unsupported class.
      long size = CdRamUsageEstimator.shallowSizeOf(nativeValue) + CdRamUsageEstimator.shallowSizeOf(array);
      for (Comparable item : array) {
        try {
          Serializer serializer = getSerializerForNativeValue(item);
          size += serializer.sizeOf(item);
        } catch (IOException ex) {
          // NEVER SHOULD LUCK HERE !
        }
      }

      return size;
    }
  }
}
