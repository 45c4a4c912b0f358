/*
 * Identifies the key column with index keyN of a level's members. Turning it into a distinct-count
 * measure id is not supported and throws.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.level.OlapLevel;

public class OlapFactMemberKeyColumnId implements IOlapFactColumnId {

    private final OlapLevel level;
    private final int keyN;

    public OlapFactMemberKeyColumnId(OlapLevel level, int keyN) {
        this.level = level;
        this.keyN = keyN;
    }

    /**
     * Only measure ids can be turned into distinct-count ids; reaching this is treated as a
     * programming error.
     */
    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform() {
        throw new CdProgrammingException("internal error: should not be here");
    }

    @Override
    public String getColumnName() {
        // For example, keyN 2 yields "key2"; the level is not part of the name.
        return "key" + keyN;
    }

    @Override
    public String toStringForError() {
        return "[key" + keyN + "] [level:" + ONames.uname4Log(level) + "]";
    }

    @Override
    public String toStringForLogs() {
        return toStringForError();
    }

    @Override
    public String toString() {
        return toStringForError();
    }
}
