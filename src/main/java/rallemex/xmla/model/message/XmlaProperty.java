package rallemex.xmla.model.message;

import rallemex.common.lang.CdAbstractEnum;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of the PropertyList of an XMLA request: the element name and its value, typed by the
 * subclass. Values are immutable, so a clone shares the value of its source.
 */
public abstract class XmlaProperty<T> implements Cloneable {

    private final String name;

    private final T value;

    protected XmlaProperty(final String name, final T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    /**
     * The value as written in a PropertyList: the numeric code of a CdAbstractEnum (e.g. "1" for
     * VisualMode or "1033" for LocaleIdentifier), the plain text of any other value; null without
     * a value.
     */
    @Nullable
    public String toXmlaString() {
        if (value == null) {
            return null;
        }
        // Enums are written by their numeric code, not by their constant name. For example,
        // XmlaDbpropMsmdMDXCompatibility.TWO is written as "2".
        if (value instanceof CdAbstractEnum) {
            return String.valueOf(((CdAbstractEnum) value).getPosition());
        }
        return String.valueOf(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public XmlaProperty<T> clone() throws CloneNotSupportedException {
        // This is a shallow copy: the clone holds the same value object as its source, as the
        // class comment allows.
        return (XmlaProperty<T>) super.clone();
    }
}
