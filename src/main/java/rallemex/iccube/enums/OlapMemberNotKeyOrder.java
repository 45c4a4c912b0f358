package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapMemberNotKeyOrder {
    /**
     * The member not key must be first on the ordered list
     */
    FIRST,
    /**
     * The member not key must be last on the ordered list
     */
    LAST;

    public int compValue() {
        // Returned as a sort weight: FIRST gives 1, LAST gives -1.
        return this == FIRST ? 1 : -1;
    }

}
