package rallemex.common.xml;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A bean read from (or written to) an XML file, which remembers that file.
 */
public interface CdXmlSerializable {

    /**
     * Null until the bean has been read from or written to a file.
     */
    @Nullable
    File getXmlFile();

    void setXmlFile(File xmlFile);
}
