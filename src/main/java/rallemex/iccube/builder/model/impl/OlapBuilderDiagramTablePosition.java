/*
 * Holds where a table sits on a diagram: the table id plus left and top coordinates, read from and
 * written to a "diagramPosition" XML element as required attributes. Values are set only by the
 * constructor or by XML reading.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.def.IOlapBuilderDiagramTablePositionDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Field access lets XML binding read and write the private fields directly, which is why no
 * setters exist.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "diagramPosition")
public class OlapBuilderDiagramTablePosition implements IOlapBuilderDiagramTablePositionDef {
    @XmlAttribute(required = true)
    private String  tableId;
    @XmlAttribute(required = true)
    private int     left;
    @XmlAttribute(required = true)
    private int     top;

    /**
     * default constructor See {@link XmlRootElement} 
     */
    public OlapBuilderDiagramTablePosition() {
    }

    /**
     * @param tableId
     * @param left
     * @param top
     */
    public OlapBuilderDiagramTablePosition(final String tableId, final int left, final int top) {
        super();
        this.tableId    = tableId;
        this.left       = left;
        this.top        = top;
    }

    @Override
    public String getTableId() {
        return tableId;
    }
    
    @Override
    public int getLeft() {
        return left;
    }
    
    @Override
    public int getTop() {
        return top;
    }
    
    /**
     * @return tableId[left;top]
     */
    @Override
    public String toString() {
        // For example, table "orders" at left 10 and top 20 gives "orders[10;20]".
        return tableId + "[" + left + ";" + top + "]";
    }
}
