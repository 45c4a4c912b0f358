/*
 * Holds per-table row counts and reading and processing times for the dimension and fact tables,
 * ordered slowest processing first. print renders them as two aligned text tables through
 * OlapStatsFields. A value of -1 marks an unknown figure and is shown as "-".
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;

import java.util.List;

public class OlapSchemaTableStats {

    private final List<Info> dimInfos;
    private final List<Info> factsInfos;

    public OlapSchemaTableStats(final List<Info> dimInfos, final List<Info> factsInfos) {
        this.dimInfos = dimInfos;
        this.factsInfos = factsInfos;
        // Sorts the caller's lists in place, in descending processingElapsedMS order, so entries
        // with -1 (unknown) end up last.
        this.dimInfos.sort((o1, o2) -> -Long.compare(o1.processingElapsedMS, o2.processingElapsedMS) );
        this.factsInfos.sort((o1, o2) -> -Long.compare(o1.processingElapsedMS, o2.processingElapsedMS) );
    }

    /**
     * Each section is a blank line, a header row, a dash row, then one row per table; empty lists
     * print only the two header rows.
     */
    public void print(final StringBuilder sb) {
        {
            final OlapStatsFields fieldsF = new OlapStatsFields();
            fieldsF.addFields("Dimension Table", "Row Count", "Reading", "Processing", "Speed");
            fieldsF.addFields("---------------", "---------", "-------", "----------", "-----");
            for (final Info info : this.dimInfos) {
                fieldsF.addFields(info.name, info.rowCountS(), info.readingElapsedS(), info.processingElapsedS(), info.rowSecS());
            }
            OlapSchemaStats.println(sb, "");
            OlapSchemaStats.println(sb, fieldsF.toString());
        }
        {
            final OlapStatsFields fieldsF = new OlapStatsFields();
            fieldsF.addFields("Facts Table", "Row Count", "Reading", "Processing", "Speed");
            fieldsF.addFields("-----------", "---------", "-------", "----------", "-----");
            for (final Info info : this.factsInfos) {
                fieldsF.addFields(info.name, info.rowCountS(), info.readingElapsedS(), info.processingElapsedS(), info.rowSecS());
            }
            OlapSchemaStats.println(sb, "");
            OlapSchemaStats.println(sb, fieldsF.toString());
        }
    }

    /**
     * Any field set to -1 is treated as missing by the formatting methods below.
     */
    public static class Info {
        private final String name;
        private final long rowCount;
        private final long readingElapsedMS;
        private final long processingElapsedMS;

        public Info(final String name, final long rowCount, final long readingElapsedMS, final long processingElapsedMS) {
            this.name = name;
            this.rowCount = rowCount;
            this.readingElapsedMS = readingElapsedMS;
            this.processingElapsedMS = processingElapsedMS;
        }

        public String rowCountS() {
            return ((this.rowCount != -1) ? CdStringUtils.formatNice(this.rowCount) : "-");
        }
        public String readingElapsedS() {
            return ((this.readingElapsedMS != -1) ? CdTimeUtils.formatMillis(this.readingElapsedMS) : "-");
        }
        public String processingElapsedS() {
            return ((this.processingElapsedMS != -1) ? CdTimeUtils.formatMillis(this.processingElapsedMS) : "-");
        }
        /**
         * Gives "-" when the row count or time is unknown, and also for zero time, which would
         * divide by zero. Example: 50,000 rows in 2,000 ms gives 50000*1000/2000 = 25,000 row/sec.
         * The division is done in double and the cast to int drops the fraction.
         */
        public String rowSecS() {
            if ((this.processingElapsedMS == 0) || (this.processingElapsedMS == -1) || (this.rowCount == -1)) {
                return "-";
            } else {
                final long rowSec = (int)(this.rowCount * 1000D / this.processingElapsedMS);
                return CdStringUtils.formatNice(rowSec) + " row/sec";
            }
        }

        @Override
        public String toString() {
            return String.format("%s [rowCount : %s] [reading = %s] [processing = %s]", this.name,
                    rowCountS(), readingElapsedS(), processingElapsedS());
        }
    }

}
