package rallemex.xmla.model.mddataset;

/**
 * Root class containing all schema OLAP cube infos: the axes and the cube cells.
 */
public interface IXmlaOlapInfo {

    /**
     * Cube, axes and cell infos give the layout used to read the cell data.
     */
    IXmlaCubeInfo getCubeInfo();

    IXmlaAxesInfo getAxesInfo();

    IXmlaCellInfo getCellInfo();
}
