/*
 * Declares a byte list that adds appending whole arrays, creating zero-filled buffers and bulk
 * copies between the list and caller arrays to single-byte get, set and lookup.
 */
package rallemex.iccube.olap.facts.column.list;

public interface IOlapFactByteList extends IOlapFactList {

  byte getQuick(int i);

  byte[] getQuick(int i, byte bufferCacheStateChecksum);

  void add(byte value);

  void add(byte[] data);

  void setQuick(int i, byte value);

  int lookup(byte value, int from);

  void createZeroBuffers(int count);

  void getQuick(byte[] target, int targetStartIndex, int sourceIndex, int length);

  void setQuick(int index, byte[] sourceBuffer, int sourceStartIndex, int length);

}
