package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * OlapCellMeasureVectorsPositions.java — Correspondance des positions mesures pour les mesures-vecteurs.
 *
 * <p>Quand plusieurs mesures du meme groupe sont evaluees simultanement
 * via un {@code OlapMeasureVectorMember}, cette classe conserve la
 * position initiale (dans l'axe MDX) de chaque mesure.
 * <p>Adapte les SI et les tuples resultants.
 */
public class OlapCellMeasureVectorsPositions {

    /** Mapping mesure → position initiale dans l'axe */
    private final Map<OlapMember, Integer> initialPositions = new HashMap<>();

    /**
     * Constructeur : construit le mapping des positions.
     *
     * @param axisMeasures     mesures dans l'ordre d'origine de l'axe
     * @param simplifiedMeasures tuples simplifies (mesures uniques ou vecteurs)
     * @throws RuntimeException si incoherence dans les mesures
     */
    public OlapCellMeasureVectorsPositions(List<OlapTuple> axisMeasures, List<OlapTuple> simplifiedMeasures) {
        // Records each measure's index on the original axis; a measure seen twice throws, since
        // one position per measure is required.
        for (int ii = 0; ii < axisMeasures.size(); ii++) {
            OlapMember measure = axisMeasures.get(ii).getMember(0);
            if (initialPositions.containsKey(measure)) {
                throw new RuntimeException("internal error: inconsistent measures-vector evaluation");
            }
            initialPositions.put(measure, ii);
        }
        // sur mesure simple ou measures vectors
        for (OlapTuple tuple : simplifiedMeasures) {
            OlapMember simplifiedMeasure = tuple.getMember(0);
            if (simplifiedMeasure instanceof OlapMeasureVectorMember) {
                for (OlapMeasureMember measureMember : ((OlapMeasureVectorMember) simplifiedMeasure).getMeasures()) {
                    Integer pos = initialPositions.get(measureMember);
                    if (pos == null) {
                        throw new RuntimeException("internal error: inconsistent measures-vector evaluation");
                    }
                }
            } else {
                Integer pos = initialPositions.get(simplifiedMeasure);
                if (pos == null) {
                    throw new RuntimeException("internal error: inconsistent measures-vector evaluation");
                }
            }
        }
    }

    //===========================================================
    // Adaptations selon le mecanisme position de mesure


    /*
    S.I.

    Exemple : axis0 : [m1, m2, m3, d1, d2, d3]
    Si cell: la position axis0 initiale de d1, element du "measures vector" : 3
    */

    /**
     * Retourne les informations de cellule mises a jour avec les positions initiales.
     *
     * @param cellSi      position de la cellule
     * @param cellTuples  tuples des axes de la cellule
     * @param cellTuple   tuple principal
     * @param pos         position dans le vecteur de mesures
     * @return cell info mise a jour
     */
    public CellInfo adjustCellInformation(OlapEvalResultSi cellSi, OlapTuple[] cellTuples, OlapTuple cellTuple, int pos) {
        // All three adjustments use the unadjusted inputs, so the order of these calls does not
        // matter.
        OlapEvalResultSi adjustedCellSi = fixCellSi(cellSi, cellTuples, cellTuple, pos);
        OlapTuple[] adjustedCellTuples = fixCellTuples(cellSi, cellTuples, cellTuple, pos);
        OlapTuple adjustedCellTuple = fixCellTuple(cellSi, cellTuples, cellTuple, pos);
        return new CellInfo(adjustedCellSi, adjustedCellTuples, adjustedCellTuple);
    }

    /** Ajuste les positions de mesures dans le si vers les positions initiales */
    private OlapEvalResultSi fixCellSi(OlapEvalResultSi cellSi, OlapTuple[] cellTuples, OlapTuple cellTuple, int pos) {
        // recup mesure
        int measuresAxis = -1;
        OlapMember measure = null;
        // Exactly one cell axis must contain a measure or a vector; zero or several such axes
        // throws.
        for (int ii = 0; ii < cellTuples.length; ii++) {
            final MeasureTuple measureTuple = getMeasureTuple(cellTuples[ii], pos);
            if (measureTuple != null) {
                if (measuresAxis != -1) {
                    throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
                } else {
                    measuresAxis = ii;
                    measure = measureTuple.measure;
                }
            }
        }
        if ((measuresAxis == -1) || (measure == null)) {
            throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
        }
        int initialPosition = getInitialPosition(measure);
        // fix si de la cellule
        int[] Si = cellSi.getSi();
        // When the index is already the initial position, the original SI is returned and no copy
        // is made.
        if (Si[measuresAxis] == initialPosition) {
            return cellSi;
        }
        // Copied rather than changed in place, so the caller's SI array is left unmodified.
        int[] adjustedSi = new int[Si.length];
        System.arraycopy(Si, 0, adjustedSi, 0, Si.length);
        adjustedSi[measuresAxis] = initialPosition;
        return new OlapEvalResultSi(adjustedSi);
    }

    /** Remplace la mesure-vecteur par la mesure simple dans les tuples de cellule */
    private OlapTuple[] fixCellTuples(OlapEvalResultSi cellSi, OlapTuple[] cellTuples, OlapTuple cellTuple, int pos) {
        for (int ii = 0; ii < cellTuples.length; ii++) {
            MeasureTuple measureTuple = getMeasureTuple(cellTuples[ii], pos);
            if (measureTuple != null) {
                // A plain measure needs no replacement, so the original array is returned as it
                // is.
                if (!cellTuples[ii].isMeasureVector()) {
                    return cellTuples;
                }
                OlapTuple[] adjustedCellTuples = new OlapTuple[cellTuples.length];
                System.arraycopy(cellTuples, 0, adjustedCellTuples, 0, cellTuples.length);
                adjustedCellTuples[ii] = cellTuples[ii].replace(measureTuple.pos, measureTuple.measure);
                return adjustedCellTuples;
            }
        }
        throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
    }

    /** Remplace la mesure-vecteur par la mesure simple dans le tuple principal */
    private OlapTuple fixCellTuple(OlapEvalResultSi cellSi, OlapTuple[] cellTuples, OlapTuple cellTuple, int pos) {
        if (!cellTuple.isMeasureVector()) {
            return cellTuple;
        }
        MeasureTuple measureTuple = getMeasureTuple(cellTuple, pos);
        if (measureTuple == null) {
            throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
        }
        return cellTuple.replace(measureTuple.pos, measureTuple.measure);
    }

    //===========================================================

    /** Retourne la position initiale d'une mesure dans l'axe MDX */
    public int getInitialPosition(OlapMember measure) {
        Integer pos = initialPositions.get(measure);
        if (pos == null) {
            throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
        }
        return pos;
    }

    /** Retourne la mesure et sa position dans un tuple (mesure vecteur ou mesure simple) */
    @Nullable
    private MeasureTuple getMeasureTuple(OlapTuple tuple, int pos) {
        for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
            OlapMember member = tuple.getMember(ii);
            if (member instanceof OlapMeasureVectorMember) {
                List<OlapMeasureMember> measures = ((OlapMeasureVectorMember) member).getMeasures();
                return new MeasureTuple(measures.get(pos), ii);
            } else if (member.isMeasure()) {
                return new MeasureTuple(member, ii);
            }
        }
        return null;
    }

    /** Ajuste les tuples d'axe en remplacant les mesures-vecteurs par les mesures dans l'ordre d'origine */
    public List<OlapTuple> adjustAxisTuples(List<OlapTuple> axisTuples) {
        // check if adjustment is required (perf)
        boolean requiresFix = false;
        for (OlapTuple axisTuple : axisTuples) {
            if (axisTuple.isMeasureVector()) {
                requiresFix = true;
                break;
            }
        }
        if (!requiresFix) {
            return axisTuples;
        }
        // rebuild axis tuples
        OlapTuple[] fixedAxisTuples = new OlapTuple[initialPositions.size()];
        for (OlapTuple axisTuple : axisTuples) {
            // Only single-member tuples are accepted here; any other kind of tuple throws.
            if (axisTuple instanceof OlapMember) {
                if (axisTuple instanceof OlapMeasureVectorMember) {
                    List<OlapMeasureMember> measures = ((OlapMeasureVectorMember) axisTuple).getMeasures();
                    for (OlapMeasureMember measure : measures) {
                        fixAxisTuple(fixedAxisTuples, measure);
                    }
                } else {
                    fixAxisTuple(fixedAxisTuples, (OlapMember) axisTuple);
                }
            } else {
                throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
            }
        }
        // final tuple
        List<OlapTuple> fixed = new ArrayList<>();
        for (OlapTuple fixedAxisTuple : fixedAxisTuples) {
            // A slot left empty means a measure from the original axis never came back, which is
            // treated as an internal inconsistency.
            if (fixedAxisTuple == null) {
                throw new RuntimeException("internal error: inconsistent measures-vector cell evaluation");
            }
            fixed.add(fixedAxisTuple);
        }
        return fixed;
    }

    /** Place le member mesure a sa position initiale dans le tableau d'axe ajuste */
    private void fixAxisTuple(OlapTuple[] fixedAxisTuples, OlapMember measure) {
        int initialPosition = getInitialPosition(measure);
        fixedAxisTuples[initialPosition] = measure;
    }


    //===========================================================

    /** Couple (mesure, position dans le tuple) */
    private static class MeasureTuple {
        final OlapMember measure;
        final int pos;

        MeasureTuple(OlapMember measure, int pos) {
            this.measure = measure;
            this.pos = pos;
        }
    }

    /** Informations de cellule ajustees (position + tuples) */
    public static class CellInfo {
        public final OlapEvalResultSi cellSi;
        public final OlapTuple[] cellTuples;
        public final OlapTuple cellTuple;

        CellInfo(OlapEvalResultSi cellSi, OlapTuple[] cellTuples, OlapTuple cellTuple) {
            this.cellSi = cellSi;
            this.cellTuples = cellTuples;
            this.cellTuple = cellTuple;
        }
    }

}
