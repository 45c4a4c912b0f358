/*
 * Chooses the algorithm behind a double sum aggregator: STANDARD builds a plain running sum and
 * NEUMAIER builds a compensated one. The enum carries JAXB annotations so it can be bound to XML.
 * Its two factories build the same classes but return them under different types.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum
public enum OlapAggregationSumAlgo {
    STANDARD,
    NEUMAIER,
    ;

    /**
     * A package-private factory typed as a fact-column aggregator. A constant with no case here
     * falls to the default branch and throws.
     */
    OlapScalarEntityFactColumn.Aggregator create() {
        switch (this) {
            case STANDARD:
                return new OlapFactColumnSumDoubleAggregator();
            case NEUMAIER:
                return new OlapFactColumnSumDoubleNeumaierAggregator();
            default:
                throw new CdShouldNotBeHereProgrammingException(name());
        }
    }

    /**
     * Makes the same choice as create(), but the result is typed as ISumAggregator.
     */
    public ISumAggregator createISum() {
        switch (this) {
            case STANDARD:
                return new OlapFactColumnSumDoubleAggregator();
            case NEUMAIER:
                return new OlapFactColumnSumDoubleNeumaierAggregator();
            default:
                throw new CdShouldNotBeHereProgrammingException(name());
        }
    }
}
