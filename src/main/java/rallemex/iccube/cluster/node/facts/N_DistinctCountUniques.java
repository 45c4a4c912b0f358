/*
 * Assigns a dense int key to each distinct value in first-seen order, starting at 0. addIfMissing
 * builds the mapping and indexOf reads it back. uniqueFactsCount reports how many keys were handed
 * out, and onDone logs that number once loading is over.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.utils.CdStringUtils;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import org.apache.log4j.Logger;

public class N_DistinctCountUniques {
    private final Logger logger;
    private final String factsName;
    private final String measureName;
    private final Object2IntOpenHashMap<Object> surrogateKeys = new Object2IntOpenHashMap<>();
    /**
     * Next key to hand out. Keys start at 0 and grow by one per new value, so this also equals the
     * number of distinct values seen so far.
     */
    private long surrogateKey = 0;

    public N_DistinctCountUniques(Logger logger,
                                  String factsName,
                                  String measureName) {
        this.logger = logger;
        this.factsName = factsName;
        this.measureName = measureName;
    }

    public void addIfMissing(Comparable value) {
        if (!surrogateKeys.containsKey(value)) {
            long key = surrogateKey++;
            // Keys are stored as int, so the counter is checked before the cast. A value given key
            // Integer.MAX_VALUE is still stored; the next new value throws, after the counter has
            // already moved past it.
            if (key > Integer.MAX_VALUE) {
                throw new RuntimeException("internal error : unsupported number of unique values [" + key + "] for [" + factsName + "] [" + measureName + "]");
            }
            surrogateKeys.put(value, (int) key);
        }
    }

    public void onDone() {
        if (logger.isInfoEnabled()) {
            logger.info(String.format(
                    "[distinct-count] %s :: distinct-count processing measure [%s] distinct-values count [%s]",
                    factsName,
                    measureName,
                    CdStringUtils.formatNice(uniqueFactsCount())));
        }
    }

    public long uniqueFactsCount() {
        return surrogateKey;
    }

    public int indexOf(Object value) {
        // For a value that was never added, getInt returns the map's default return value, which
        // fastutil sets to 0 unless it is changed.
        return surrogateKeys.getInt(value);
    }
}
