package rallemex.xmla.model.message;

/**
 * One entry of the RestrictionList of an XMLA Discover request: the restricted column name (e.g.
 * CUBE_NAME) and the text it must match.
 */
public class XmlaRestriction {

    private final String name;

    private final String value;

    public XmlaRestriction(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value as written in a RestrictionList.
     */
    public String toXmlaString() {
        // Unlike XmlaProperty, the value is written as given, with no conversion of enums or other
        // types.
        return value;
    }
}
