/*
 * String list adding modified UTF-8 encoding, comparison of a string against an entry, per-entry
 * hashing and the raw bytes of each entry.
 */
package rallemex.iccube.olap.facts.column.list;

@SuppressWarnings("UnusedDeclaration")
public interface IOlapFactModifiedUtf8StringList extends IOlapFactStringList {

  byte[] getModifiedUtf8(String string);

  int compareToModifiedUtf8(String string, int i);

  int hashCode(int i);

  byte[] getUnderlyingHackValue(int i);

}
