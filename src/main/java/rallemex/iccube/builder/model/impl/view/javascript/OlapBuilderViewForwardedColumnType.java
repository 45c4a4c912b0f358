/*
 * XML-bindable choices of forwarded columns: all, selection, all but selection, none.
 */
package rallemex.iccube.builder.model.impl.view.javascript;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderViewForwardedColumnType {
    ALL,
    SELECTION,
    ALL_BUT_SELECTION,
    NONE
}
