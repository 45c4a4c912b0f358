/*
 * Holds a current string value together with its list of possible values, returning both exactly
 * as given, with no checks or copying.
 */
package rallemex.common.utils;

import java.util.List;

public class CdDefaultEnumerableForUi implements CdEnumerableForUi {

    private final String value;
    private final List<String> possibleValues;


    public CdDefaultEnumerableForUi(String value, List<String> possibleValues){
        this.value = value;
        this.possibleValues = possibleValues;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public List<String> getPossibleValues() {
        return possibleValues;
    }

}
