/*
 * Specializes CdPair to a name and a value that are both strings.
 */
package rallemex.common.collection;

public class CdStrPair extends CdPair<String, String> {
    public CdStrPair(String name, String value) {
        super(name, value);
    }
}
