package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractEnum;

/**
 * This type has no JAXB annotations, so it is read only through getPosition().
 */
public enum XmlaCellUpdate implements CdAbstractEnum {

    /**
     * The cell can be updated and the update is immediately visible
     * to the cell and it is saved to the server as a cell override.
     */
    CELL_UPDATE_ENABLED(1),

    /**
     * The cell can be updated and the update is immediately visible to the cell.
     * In order for the update to be saved to the server, UPDATE CUBE needs to
     * be executed on the cell. For multiple dirty cells simultaneous update with
     * UPDATE CUBE is faster than single update.
     */
    CELL_UPDATE_ENABLED_WITH_UPDATE(2),


    /**
     * Base case; the cell can not be updated.
     */
    CELL_UPDATE_NOT_ENABLED(0x10000000),

    /**
     * The cell can not be updated because the cell contains an MDX formula expression.
     */
    CELL_UPDATE_NOT_ENABLED_FORMULA(0x10000001),

    /**
     * The cell can not be updated because the cell contains a non-sum measure.
     */
    CELL_UPDATE_NOT_ENABLED_NONSUM_MEASURE(0x10000002),

    /**
     * The cell can not be updated because it is a NonAggregatableCell in a virtual cube.
     */
    CELL_UPDATE_NOT_ENABLED_NACELL_VIRTUALCUBE(0x10000003),

    /**
     * The cell can not be updated because the cell is a secured cell.
     * Calling ICellUpdate.SupportsCellUpdate with such a cell raises
     * E_MD_SECUREDOBJECT_NO_UPDATE.
     */
    CELL_UPDATE_NOT_ENABLED_SECURE(0x10000005),

    /**
     * The cell can not be updated because the cell dimension is not involved in the
     * calc script for that aggregation level. For example:
     *
     * SCOPE([ALL]);
     *   This= 1;
     *   SCOPE([A]);
     *     This= 2;
     *
     * UPDATE CUBE In the second case we say we calculate at aggregation level "A".
     *
     */
    CELL_UPDATE_NOT_ENABLED_CALCLEVEL(0x10000006),

    /**
     * The cell can not be updated because the cell has the "Cannot Update" calculation property.
     */
    CELL_UPDATE_NOT_ENABLED_CANNOTUPDATE(0x10000007),

    /**
     * The cell can not be updated because it is a cell with a member from a dimension
     * of type "Measures" or "DimEnum" that is a calculated member or a member with a
     * ShowHideProperty.
     */
    CELL_UPDATE_NOT_ENABLED_INVALIDDIMENSIONTYPE(0x10000009);


    /**
     * The low bits give the reason, from 0 to 9. The values 4 and 8 are not used here.
     */
    private final int position;

    XmlaCellUpdate(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
