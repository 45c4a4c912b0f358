/*
 * Lists the engine's offline modes: READ counts as reading, WRITE, WRITE_ZIP and WRITE_ONLY count
 * as writing, and OFF counts as neither.
 */
package rallemex.iccube.olap.component.command.builtin;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapEngineOfflineMode {
    OFF,
    WRITE,
    WRITE_ZIP,
    WRITE_ONLY,
    READ;

    public boolean isActive() {
        // This is false only for OFF, because every other constant matches one of the two checks.
        return isReadActive() || isWriteActive();
    }

    public boolean isWriteActive() {
        return this == WRITE || this == WRITE_ZIP || this == WRITE_ONLY;
    }

    public boolean isReadActive() {
        return this == READ;
    }
}
