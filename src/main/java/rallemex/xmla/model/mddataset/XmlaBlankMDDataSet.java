package rallemex.xmla.model.mddataset;

/**
 * Null-object data set: isBlank() is true and every accessor throws, so callers must test
 * isBlank() before reading olap info, axes or cells.
 */
public class XmlaBlankMDDataSet implements IXmlaMDDataSet {

    @Override
    public boolean isBlank() {
        return true;
    }

    /**
     * Throws runtime exception because probably you didn't check {@link #isBlank()} which is an
     * internal error.
     */
    @Override
    public IXmlaOlapInfo getOlapInfo() {
        throw new RuntimeException(
                "internal error : inconsistent getOlapInfo() usage of XMLA blank MDDataSet");
    }

    /**
     * Throws runtime exception because probably you didn't check {@link #isBlank()} which is an
     * internal error.
     */
    @Override
    public IXmlaAxes getAxes() {
        throw new RuntimeException(
                "internal error : inconsistent getAxes() usage of XMLA blank MDDataSet");
    }

    /**
     * Throws runtime exception because probably you didn't check {@link #isBlank()} which is an
     * internal error.
     */
    @Override
    public IXmlaCellData getCellData() {
        throw new RuntimeException(
                "internal error : inconsistent getCellData() usage of XMLA blank MDDataSet");
    }

}
