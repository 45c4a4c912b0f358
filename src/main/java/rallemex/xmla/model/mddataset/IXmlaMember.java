package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * A XMLA MDDataset member (element appearing in a tuple of an axis).<br>
 * This element is null, if not tuple is present at the corresponding position.
 */
public interface IXmlaMember {

    String getHierarchyUniqueName();

    String getLevelUniqueName();

    int getLevelNumber();

    String getUniqueName();

    String getCaption();

    String getDisplayInfo();

    List<? extends IXmlaDimensionProperty> getProperties();

    /**
     * Values of the member properties, in step with getProperties().
     */
    List<? extends IXmlaPropertyValue> getValues();
}
