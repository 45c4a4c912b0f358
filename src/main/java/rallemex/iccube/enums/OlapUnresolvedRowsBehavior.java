/*
 * Three ways to treat rows that cannot be resolved: every value but ERROR accepts them, and only
 * KEEP_FOR_NEXT_INCR_LOAD processes them.
 */
package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapUnresolvedRowsBehavior {
    ERROR,
    IGNORE,
    KEEP_FOR_NEXT_INCR_LOAD;

    public boolean isAcceptUnresolvedRows() {
        return this != ERROR;
    }

    public boolean isProcessUnresolvedRows() {
        return this == KEEP_FOR_NEXT_INCR_LOAD;
    }
}
