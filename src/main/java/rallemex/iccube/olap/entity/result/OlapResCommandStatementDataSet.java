/*
 * Marks a statement result that ran a command instead of returning data: it reports itself as a
 * command, logs a one-line entry with the request id and prints as COMMAND. Concrete subclasses
 * provide the remaining behavior.
 */
package rallemex.iccube.olap.entity.result;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Its type argument is a string-to-string map.
 */
public abstract class OlapResCommandStatementDataSet extends OlapResStatementDataSet<Map<String, String>>
{
    public OlapResCommandStatementDataSet(String schemaName,
                                          String mdx)
    {
        super(schemaName, mdx);
    }

    // ---------------------------------------------------------------------------

    @Override
    public boolean isCommand()
    {
        return true;
    }

    // ---------------------------------------------------------------------------

    @Override
    public void log(Logger log, long requestId)
    {
        // Only the request id is logged; the MDX given to the constructor is not written.
        log.info("MDX " + requestId + " : command");
    }

    // ---------------------------------------------------------------------------

    @Override
    public String toString()
    {
        return "COMMAND";
    }

    // ---------------------------------------------------------------------------
}
