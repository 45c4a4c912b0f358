/*
 * Marks a statement result that carries no data: it reports itself blank, logs a one-line entry
 * with the request id and prints as BLANK. Concrete subclasses supply the remaining behavior.
 */
package rallemex.iccube.olap.entity.result;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Its type argument is a string-to-string map.
 */
public abstract class OlapResBlankStatementDataSet extends OlapResStatementDataSet<Map<String, String>>
{
    public OlapResBlankStatementDataSet(String schemaName,
                                        String mdx)
    {
        super(schemaName, mdx);
    }

    // ---------------------------------------------------------------------------

    @Override
    public boolean isBlank()
    {
        return true;
    }

    // ---------------------------------------------------------------------------

    @Override
    public void log(Logger log, long requestId)
    {
        // Only the request id is logged; the MDX given to the constructor is not written.
        log.info("MDX " + requestId + " : blank");
    }

    // ---------------------------------------------------------------------------

    @Override
    public String toString()
    {
        return "BLANK";
    }

    // ---------------------------------------------------------------------------
}
