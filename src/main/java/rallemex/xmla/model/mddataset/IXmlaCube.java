package rallemex.xmla.model.mddataset;

import java.util.Date;

/**
 * Info on a XMLA cube. Cubes can be returned by cube-discover xmla request (returns a set of
 * cubes). They can also be returned by XMLA property "Cube" in the XMLA request. In both cases the
 * name is provided.
 */
public interface IXmlaCube {

    String getName();

    /**
     * Last update time of the cube as reported by the server.
     */
    Date getLastUpdate();

}
