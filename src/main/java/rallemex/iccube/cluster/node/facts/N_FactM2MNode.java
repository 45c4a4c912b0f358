/*
 * Immutable holder tying a fact page to a measure and a hierarchy index; these are the entries
 * that N_FactM2MInfo collects.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.shared.schema.S_MeasureDef;

public class N_FactM2MNode {
    private final N_FactPage factPage;
    private final S_MeasureDef measure;
    private final int hierIdx;

    public N_FactM2MNode(N_FactPage factPage,
                         S_MeasureDef measure,
                         int hierIdx) {
        this.factPage = factPage;
        this.measure = measure;
        this.hierIdx = hierIdx;
    }

    public N_FactPage getFactPage() {
        return factPage;
    }

    public S_MeasureDef getMeasure() {
        return measure;
    }

    public int getHierIdx() {
        return hierIdx;
    }
}
