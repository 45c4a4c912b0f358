package rallemex.iccube.olap.eval.facts.cells.processor;

/**
 * OlapCellProcessingTidyEvaluation.java — Informations pour l'evaluation tidy des cellules.
 */
public class OlapCellProcessingTidyEvaluation {

    /**
     * Verifie si les tuples d'un axe peuvent etre enveloppes
     * en {@code OlapMeasureVectorMember}.
     *
     * @param axis index de l'axe
     * @return true uniquement pour l'axe 0
     */
    public boolean canWrapTuplesForMeasureVector(int axis) {
        // Under tidy evaluation only axis 0 may be wrapped into measure vectors; every other axis
        // keeps its original tuples.
        return (axis == 0);
    }

}
