package rallemex.xmla.model.mddataset;

import org.jetbrains.annotations.Nullable;

/**
 * Some error information info occurring while executing the XMLA request on the server. This
 * class is often used on specific MDDataset cells to inform that such a specific cell is "in error"
 * . A cell can be in error if it descends from a specific calculated member ([Measures].[[DIV
 * BY0]], for instance).
 */
public interface IXmlaError {

    String getCode();

    @Nullable
    String getDescription();

    /**
     * Tests whether this error matches the given error code.
     */
    boolean isCausedBy(String code);
}
