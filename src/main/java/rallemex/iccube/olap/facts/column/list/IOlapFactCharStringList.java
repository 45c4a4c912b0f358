/*
 * String list adding char-array conversion, comparison of chars against an entry, and per-entry
 * hashing.
 */
package rallemex.iccube.olap.facts.column.list;

@SuppressWarnings("UnusedDeclaration")
public interface IOlapFactCharStringList extends IOlapFactStringList {

  char[] getChars(String string);

  int compareToChars(char[] chars, int i);

  int hashCode(int i);

}
