/*
 * Identifies the member name column of a level. It names itself "name", and converting it to a
 * distinct-count measure id throws.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.level.OlapLevel;

public class OlapFactMemberNameColumnId implements IOlapFactColumnId {

    private final OlapLevel level;

    public OlapFactMemberNameColumnId(OlapLevel level) {
        this.level = level;
    }

    /**
     * Only measure ids support the distinct-count transform, so this throws a programming
     * exception.
     */
    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform() {
        throw new CdProgrammingException("internal error: should not be here");
    }

    /**
     * The name is the same for every level; only the error string tells levels apart.
     */
    @Override
    public String getColumnName() {
        return "name";
    }

    @Override
    public String toStringForError() {
        return "[name] [level:" + ONames.uname4Log(level) + "]";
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
