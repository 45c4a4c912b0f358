package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * The list of properties of the cells in the internal cells represented as an array in the XMLA
 * cell-sets. In XMLA for MDX queries, there is always one element in the list:
 * {@link IXmlaCellProperty#isCellOrdinal()}
 */
public interface IXmlaCellInfo {

    /**
     * Each property gives the name and type of one value carried by the cells.
     */
    List<? extends IXmlaCellProperty> getCellProperties();

}
