/*
 * Identifies a member property column of a level by property name. The property name doubles as
 * the column name, and the distinct-count transform throws.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.level.OlapLevel;

public class OlapFactMemberPropertyColumnId implements IOlapFactColumnId {

    private final OlapLevel level;
    private final String property;

    public OlapFactMemberPropertyColumnId(OlapLevel level, String property) {
        this.level = level;
        this.property = property;
    }

    /**
     * Member property columns cannot become distinct-count measure ids; this throws.
     */
    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform() {
        throw new CdProgrammingException("internal error: should not be here");
    }

    /**
     * Two properties with the same name on different levels get the same column name; only the
     * error string includes the level.
     */
    @Override
    public String getColumnName() {
        return property;
    }

    @Override
    public String toStringForError() {
        return "[property:" + property + "] [level:" + ONames.uname4Log(level) + "]";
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
