package rallemex.xmla.model.mddataset;

import rallemex.xmla.model.common.IXmlaDataSet;

/**
 * The main XMLA MDDataset type. It can represent the result of a cell-set query or a multiple axes
 * query.
 */
public interface IXmlaMDDataSet extends IXmlaDataSet {

    /**
     * Blank data sets are XmlaBlankMDDataSet, whose accessors throw; test this first.
     */
    @Override
    boolean isBlank();

    IXmlaOlapInfo getOlapInfo();

    IXmlaAxes getAxes();

    IXmlaCellData getCellData();
}
