/*
 * Base for one facts partition as the master sees it. At construction it builds a fact page
 * reference from the stats name, and it keeps a backup ID that is -1 until one is assigned.
 * Subclasses supply the key type and key value.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.cluster.shared.facts.S_FactPageRef;

public abstract class M_FactsLocalPartition {
    private final String nameForStats;
    private final S_FactPageRef factsPageRef;
    /**
     * -1 means no backup ID is assigned; it is the only value that setBackupID may replace.
     */
    private int backupID;

    public M_FactsLocalPartition(String nameForStats) {
        this(-1, nameForStats);
    }

    protected M_FactsLocalPartition(int backupID, String nameForStats) {
        this.backupID = backupID;
        this.nameForStats = nameForStats;
        this.factsPageRef = new S_FactPageRef(nameForStats);
    }

    public int getBackupID() {
        return backupID;
    }

    public void setBackupID(int id) {
        // Allows one assignment while the ID is still -1. Example: a partition built with the
        // one-argument constructor starts at -1, setBackupID(5) succeeds, and a second call
        // throws. A partition constructed with a backup ID throws on the first call.
        if (backupID != -1) {
            throw new RuntimeException(
                    "internal error: duplicated backup ID setup for partition [" + nameForStats + "]"
            );
        }
        this.backupID = id;
    }

    public String getNameForStats() {
        return nameForStats;
    }

    public abstract String getKeyInputType();
    public abstract String getKeyValue();

    public S_FactPageRef getFactsPageRef() {
        return factsPageRef;
    }
}
