package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapIncrementalLoadStrategy {

    /**
     * No data is loaded on incremental load.
     */
    NO_UPDATE,
    /**
     * Data is loaded and filtered on incremental load.
     */
    INCREMENTAL,
    /**
     * Data is loaded and filtered on incremental load.
     */
    INCREMENTAL_TRIGGER,
    /**
     * Data is loaded without filtering on incremental load.
     */
    FULL_RELOAD;

    /**
     * Only NO_UPDATE skips loading, and FULL_RELOAD loads without filtering.
     */
    public boolean loadDataOnIncrementalLoad() {
        return this != NO_UPDATE;
    }

    public boolean filtersDataOnIncrementalLoad() {
        return this == INCREMENTAL || this == INCREMENTAL_TRIGGER;
    }

    /**
     * The column is needed exactly when filtering applies, so INCREMENTAL and INCREMENTAL_TRIGGER
     * return true.
     */
    public boolean needsIncrementalLoadColumn() {
        return filtersDataOnIncrementalLoad();
    }
}
