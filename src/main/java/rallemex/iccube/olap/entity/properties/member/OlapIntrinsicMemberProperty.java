/*
 * Base for built-in member properties. It fixes isIntrinsic to true, defaults isTyped to false,
 * and uses the plain name as the XMLA name unless a subclass overrides it.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.component.naming.OlapNameContext;

/**
 * Реализация Свойствa
 */
public abstract class OlapIntrinsicMemberProperty extends OlapMemberProperty {
    public OlapIntrinsicMemberProperty(String name, CdXmlaSchemaType xmlaType) {
        // The two-argument form makes the property neither context-sensitive nor parseable.
        this(name, xmlaType, false, false);
    }

    /**
     * The single boolean here is parseable, not contextSensitive; contextSensitive is always
     * false.
     */
    public OlapIntrinsicMemberProperty(String name, CdXmlaSchemaType xmlaType, boolean parseable) {
        this(name, xmlaType, false, parseable);
    }

    public OlapIntrinsicMemberProperty(String name, CdXmlaSchemaType xmlaType, boolean contextSensitive, boolean parseable) {
        super(name, xmlaType, contextSensitive, parseable);
    }

    /**
     * Возвращает true, если свойство реализовано в Cube
     * @return
     */
    @Override
    public boolean isIntrinsic() {
        return true;
    }

    public boolean isTyped() {
        return false;
    }

    @Override
    public String getXmlaName(OlapNameContext nameContext) {
        return getName();
    }
}
