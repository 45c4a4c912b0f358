/*
 * Aggregates execution statistics for one calculated member across several calc-member debugger
 * nodes. Each addPerfNode call adds that node's milliseconds to a running total, increments a
 * count and records the member, which then supplies the title. The node reports total, average and
 * count as infos instead of a single execution time.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OlapMdxDebugPerfNode extends OlapMdxDebugNode {
    private long totalTime = 0;
    private OlapCalculatedMember calcMember;
    private int count = 0;

    public OlapMdxDebugPerfNode(OlapMdxDebugNodeCollector mc, OlapMdxDebugNode parent) {
        super(mc, parent, 0, 0);
    }

    @Override
    public String getTitle(OlapNameContext nc) {
        return calcMember.getUniqueName(nc);
    }

    @Override
    public String getExecTimeMillisAsString() {
        return null;
    }

    /**
     * getTitle reads the member set here, so at least one call must come before it. Each call
     * overwrites the stored member with the latest node's member.
     */
    public void addPerfNode(OlapMdxDebugCalcMemberNode calcMember) {
        totalTime += calcMember.getExecTimeMillis();
        this.calcMember = calcMember.getCalculatedMember();
        count++;
    }

    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public List<Info> getInfos() {
        // The average converts the millisecond total to nanoseconds before the long division so
        // that sub-millisecond parts survive. For example, 5 ms over 2 calls gives 2,500,000 ns.
        // With a count of zero the division throws ArithmeticException.
        return Arrays.asList(
                new Info("Exec. Time ", CdTimeUtils.formatMillis(totalTime)),
                new Info("Exec. Time (Avg)", CdTimeUtils.formatNanos(TimeUnit.MILLISECONDS.toNanos(totalTime) / count)),
                new Info("Count", Integer.toString(count))
        );
    }
}
