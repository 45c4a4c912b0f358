/*
 * Describes one MDX evaluation profile: its name, fork mode and default flag, plus limits on
 * cells, tuples, timeout, thread pools and queues. The values are bound from XML fields or set by
 * the convenience constructor. validate checks the required attributes, fills absent optional
 * limits with the class defaults and replaces zero queue sizes with 256. It also requires both
 * cell limits to be at least the row limit and the column limit. The getters apply the defaults
 * again for null fields and turn the sentinels -1 and 0 into computed counts, so they return
 * usable numbers whether or not validate has run.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "profile")
public class OlapEngineMdxEvalProfile {
    /**
     * Defaults for the nullable limits; validate applies them, and the getters apply them again
     * when a field is still null.
     */
    private static final int DEFAULT_materializedSetTupleCount = 10_000_000;
    private static final int DEFAULT_tidyMaterializedAxisTupleCount = 1_000_000;
    public static final int DEFAULT_internalTupleListCount = 10_000_000;
    public static final int DEFAULT_internalTupleListCountCJ = 10_000_000;

    private static final int DEFAULT_tidyRowCount = 1_000_000;
    private static final int DEFAULT_tidyColumnCount = 1_000;
    private static final int DEFAULT_tidyCellCount = 1_000_000;
    private static final int DEFAULT_tidyCellCountNE = 10_000_000;
    /**
     * Zero is the default for the nullable index cache limit; it is applied the same way as the
     * other defaults.
     */
    private static final int DEFAULT_neCjIndexCacheLimit = 0;

    @XmlAttribute(name = "name", required = true)
    private String name;
    @XmlAttribute(name = "forkMode", required = true)
    private OlapEngineMdxEvalProfileForkMode forkMode;
    /**
     * Optional attribute; when absent it binds as false, so the enclosing configuration needs
     * exactly one profile that sets it to true.
     */
    @XmlAttribute(name = "default", required = false)
    private boolean isDefault;

    /**
     * Nullable, so an absent element can be told apart from a set value; the getter reads null as
     * 0.
     */
    @XmlElement(name = "activeMdxRequestCount", required = false)
    private Integer activeMdxRequestCount;

    @XmlElement(name = "materializedSetTupleCount", required = false)
    @Nullable
    private Integer materializedSetTupleCount;
    @Nullable
    @XmlElement(name = "tidyMaterializedAxisTupleCount", required = false)
    private Integer tidyMaterializedAxisTupleCount;
    @Nullable
    @XmlElement(name = "internalTupleListCount", required = false)
    private Integer internalTupleListCount;
    @Nullable
    @XmlElement(name = "internalTupleListCountCJ", required = false)
    private Integer internalTupleListCountCJ;
    @Nullable
    @XmlElement(name = "tidyRowCount", required = false)
    private Integer tidyRowCount;
    @Nullable
    @XmlElement(name = "tidyColumnCount", required = false)
    private Integer tidyColumnCount;
    @Nullable
    @XmlElement(name = "tidyCellCount", required = false)
    private Integer tidyCellCount;
    @Nullable
    @XmlElement(name = "tidyCellCountNE", required = false)
    private Integer tidyCellCountNE;
    /**
     * Primitive limits hold 0 when they are not set.
     */
    @XmlElement(name = "cellCount", required = true)
    private int cellCount;
    @XmlElement(name = "timeout", required = true)
    private int timeoutS;

    /**
     * getCellThreadCount reads -1 as the number of available processors.
     */
    @XmlElement(name = "threadCount", required = true)
    private int threadCount;
    @XmlElement(name = "queueSize", required = true)
    private int queueSize;

    /**
     * The same -1 rule as threadCount, applied by getExtraThreadCount.
     */
    @XmlElement(name = "extraThreadCount", required = true)
    private int extraThreadCount;
    @XmlElement(name = "extraQueueSize", required = true)
    private int extraQueueSize;

    /**
     * Optional tuning values; their getters turn null and the sentinels -1 and 0 into computed
     * values.
     */
    @XmlElement(name = "neCjIndexCacheLimit", required = false)
    @Nullable
    private Integer neCjIndexCacheLimit;
    @XmlElement(name = "neCjThreadCount", required = false)
    @Nullable
    private Integer neCjThreadCount;
    @XmlElement(name = "neCjMaxPreCalculated", required = false)
    @Nullable
    private Integer neCjMaxPreCalculated;
    @XmlElement(name = "neCjMaxPreCalculatedTuples", required = false)
    @Nullable
    private Integer neCjMaxPreCalculatedTuples;
    @XmlElement(name = "neCjAsyncActivated", required = false)
    @Nullable
    private Boolean neCjAsyncActivated;
    @XmlElement(name = "neCjParallelActivated", required = false)
    @Nullable
    private Boolean neCjParallelActivated;

    /**
     * No-argument constructor that JAXB needs to create the object while binding from XML.
     */
    public OlapEngineMdxEvalProfile() {
    }

    /**
     * Sets only the core values. Every nullable limit stays null until validate or the getters
     * supply a default.
     */
    public OlapEngineMdxEvalProfile(String name, OlapEngineMdxEvalProfileForkMode forkMode, boolean isDefault, int activeMdxRequestCount, int cellCount, int timeoutS, int threadCount,
                                    int queueSize, int extraThreadCount, int extraQueueSize) {
        this.name = name;
        this.forkMode = forkMode;
        this.isDefault = isDefault;

        this.activeMdxRequestCount = activeMdxRequestCount;
        this.cellCount = cellCount;
        this.timeoutS = timeoutS;
        this.threadCount = threadCount;
        this.queueSize = queueSize;
        this.extraThreadCount = extraThreadCount;
        this.extraQueueSize = extraQueueSize;
    }

    public void validate() throws OlapConfigurationException {
        // The name and fork mode checks report missing components; the limit checks further down
        // throw a plain RuntimeException.
        if (CdStringUtils.isNullOrBlank(name)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile.name");
        }
        if (forkMode == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile.forkMode");
        }
        // A zero queue size, which is also what an absent element leaves, becomes 256.
        if (queueSize == 0) {
            queueSize = 256;
        }
        if (extraQueueSize == 0) {
            extraQueueSize = 256;
        }
        // Each absent limit gets its default, so the ordering checks below compare real numbers
        // and unboxing cannot hit null.
        if (materializedSetTupleCount == null) {
            materializedSetTupleCount = DEFAULT_materializedSetTupleCount;
        }
        if (tidyMaterializedAxisTupleCount == null) {
            tidyMaterializedAxisTupleCount = DEFAULT_tidyMaterializedAxisTupleCount;
        }
        if (internalTupleListCount == null) {
            internalTupleListCount = DEFAULT_internalTupleListCount;
        }
        if (internalTupleListCountCJ == null) {
            internalTupleListCountCJ = DEFAULT_internalTupleListCountCJ;
        }
        if (tidyRowCount == null) {
            tidyRowCount = DEFAULT_tidyRowCount;
        }
        if (tidyColumnCount == null) {
            tidyColumnCount = DEFAULT_tidyColumnCount;
        }
        if (tidyCellCount == null) {
            tidyCellCount = DEFAULT_tidyCellCount;
        }
        if (tidyCellCountNE == null) {
            tidyCellCountNE = DEFAULT_tidyCellCountNE;
        }
        // Each cell limit must be at least the row limit and the column limit. With the defaults,
        // tidyCellCount 1,000,000 equals tidyRowCount 1,000,000 and exceeds tidyColumnCount 1,000,
        // so it passes. Raising tidyRowCount alone to 2,000,000 would fail here.
        if (tidyCellCount < tidyRowCount) {
            throw new RuntimeException("[icCube.xml] tidyCellCount (" + tidyCellCount + ") cannot be lower than tidyRowCount (" + tidyRowCount + ")");
        }
        if (tidyCellCount < tidyColumnCount) {
            throw new RuntimeException("[icCube.xml] tidyCellCount (" + tidyCellCount + ") cannot be lower than tidyColumnCount (" + tidyColumnCount + ")");
        }
        if (tidyCellCountNE < tidyRowCount) {
            throw new RuntimeException("[icCube.xml] tidyCellCountNE (" + tidyCellCountNE + ") cannot be lower than tidyRowCount (" + tidyRowCount + ")");
        }
        if (tidyCellCountNE < tidyColumnCount) {
            throw new RuntimeException("[icCube.xml] tidyCellCountNE (" + tidyCellCountNE + ") cannot be lower than tidyColumnCount (" + tidyColumnCount + ")");
        }
        // Filled after the checks because it takes part in none of them.
        if (neCjIndexCacheLimit == null) {
            neCjIndexCacheLimit = DEFAULT_neCjIndexCacheLimit;
        }
    }

    public String getName() {
        return name;
    }

    public OlapEngineMdxEvalProfileForkMode getForkMode() {
        return forkMode;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getActiveMdxRequestCount() {
        // An absent value reads as 0.
        return activeMdxRequestCount == null ? 0 : activeMdxRequestCount;
    }

    public int getCellCount() {
        return cellCount;
    }

    public int getInternalTupleListCount() {
        // Falls back to the default when validate has not filled the field.
        return Objects.requireNonNullElse(internalTupleListCount, DEFAULT_internalTupleListCount);
    }

    public int getInternalTupleListCountCJ() {
        return Objects.requireNonNullElse(internalTupleListCountCJ, DEFAULT_internalTupleListCountCJ);
    }

    public int getTidyRowCount() {
        return Objects.requireNonNullElse(tidyRowCount, DEFAULT_tidyRowCount);
    }

    public int getTidyColumnCount() {
        return Objects.requireNonNullElse(tidyColumnCount, DEFAULT_tidyColumnCount);
    }

    public int getMaterializedSetTupleCount() {
        return Objects.requireNonNullElse(materializedSetTupleCount, DEFAULT_materializedSetTupleCount);
    }

    public int getTidyMaterializedAxisTupleCount() {
        return Objects.requireNonNullElse(tidyMaterializedAxisTupleCount, DEFAULT_tidyMaterializedAxisTupleCount);
    }

    public int getTidyCellCount() {
        return Objects.requireNonNullElse(tidyCellCount, DEFAULT_tidyCellCount);
    }

    public int getTidyCellCountNE() {
        return Objects.requireNonNullElse(tidyCellCountNE, DEFAULT_tidyCellCountNE);
    }

    public int getNeCjIndexCacheLimit() {
        return Objects.requireNonNullElse(neCjIndexCacheLimit, DEFAULT_neCjIndexCacheLimit);
    }

    public int getNeCjThreadCount() {
        // Null or -1 means one thread per available processor, 0 is raised to 1, and any other
        // value is returned unchanged.
        if (neCjThreadCount == null || neCjThreadCount == -1) {
            return CdSystemUtils.availableProcessors();
        } else if (neCjThreadCount == 0) {
            return 1;
        }
        return neCjThreadCount;
    }

    public int getNeCjMaxPreCalculated() {
        if (neCjMaxPreCalculated == null || neCjMaxPreCalculated == -1) {
            // Example: with both values unset on 8 processors the result is 8 * 10 = 80; a value
            // of 0 gives 10, whatever the thread count.
            return getNeCjThreadCount() * 10;
        } else if (neCjMaxPreCalculated == 0) {
            return 10;
        }
        return neCjMaxPreCalculated;
    }

    public int getNeCjMaxPreCalculatedTuples() {
        // Null, -1 and 0 all give 100.
        if (neCjMaxPreCalculatedTuples == null || neCjMaxPreCalculatedTuples == -1) {
            return 100;
        } else if (neCjMaxPreCalculatedTuples == 0) {
            return 100;
        }
        return neCjMaxPreCalculatedTuples;
    }

    public boolean isNeCjAsyncActivated() {
        // Both flags are on unless the XML sets them to false.
        return Objects.requireNonNullElse(neCjAsyncActivated, true);
    }

    public boolean isNeCjParallelActivated() {
        return Objects.requireNonNullElse(neCjParallelActivated, true);
    }

    public int getTimeoutS() {
        return timeoutS;
    }

    /**
     * -1 is resolved to the processor count at each call; every other value, including 0, is
     * returned unchanged.
     */
    public int getCellThreadCount() {
        int value = threadCount;
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    /**
     * After validate this is 256 if the configured size was 0.
     */
    public int getCellQueueSize() {
        return queueSize;
    }

    public int getExtraThreadCount() {
        int value = extraThreadCount;
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getExtraQueueSize() {
        return extraQueueSize;
    }

    @Override
    public String toString() {
        // Only the name and fork mode, for example "migrated-from-properties / SERVER".
        return name + " / " + forkMode;
    }
}
