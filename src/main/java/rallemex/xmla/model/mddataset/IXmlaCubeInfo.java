package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * Class IXmlaCubeInfo.<br>
 * xmla cube info
 */
public interface IXmlaCubeInfo {

    /**
     * Cubes reported for the data set; each one has a name.
     */
    List<IXmlaCube> getCubes();

}
