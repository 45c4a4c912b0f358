/*
 * Stores one iterated tuple's values for GFMiniTupleEvaluator: calc values keyed by mini tuple,
 * and facts values split into two maps by the noEmptyEvaluation flag. Values are stored as
 * constants, emptied by clear, and refused once a shared put counter reaches the limit.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GFMiniTupleEvaluatorCache {

  /**
   * Upper bound on the number of cached values (calc and facts together).
   */
  private final static int MAX_SIZE = 10000;
  
  private final Map<OlapTuple, OlapScalarEntity> calcValues = new HashMap<>();
  private final Map<OlapTuple, OlapScalarEntity> factsValues = new HashMap<>();
  private final Map<OlapTuple, OlapScalarEntity> factsValuesNE = new HashMap<>();
  
  /**
   * Counts puts across all three maps, including puts that replace an existing key, so it can
   * exceed the number of distinct entries. At MAX_SIZE, further puts are dropped silently until
   * clear.
   */
  private int size;

  public void clear() {
    calcValues.clear();
    factsValues.clear();
    factsValuesNE.clear();
    size = 0;
  }
  
  @Nullable
  public OlapScalarEntity getCalcValue(OlapTuple miniTuple) {
    OlapScalarEntity res = calcValues.get(miniTuple);
    return res;
  }

  public void putCalcValue(OlapTuple miniTuple, OlapScalarEntity value) {
    if(size < MAX_SIZE) {
      // asConstant is stored rather than the value itself, so later reads get the constant form.
      calcValues.put(miniTuple, value.asConstant());
      size++;
    }
  }

  @Nullable
  public OlapScalarEntity getFactsValue(boolean noEmptyEvaluation, OlapTuple miniTuple) {
    if (!noEmptyEvaluation) {
      OlapScalarEntity res = factsValues.get(miniTuple);
      return res;
    } else {
      OlapScalarEntity res = factsValuesNE.get(miniTuple);
      return res;
    }
  }
  
  public void putFactsValue(boolean noEmptyEvaluation, OlapTuple miniTuple, OlapScalarEntity value) {
    if(size < MAX_SIZE) {
      if (!noEmptyEvaluation) {
        factsValues.put(miniTuple, value.asConstant());
      } else {
        factsValuesNE.put(miniTuple, value.asConstant());
      }
      size++;
    }
  }

  @SuppressWarnings("unused")
  @Nullable
  public OlapScalarEntity getValue(boolean noEmptyEvaluation, OlapTuple miniTuple) {
    if (!noEmptyEvaluation) {
      OlapScalarEntity res = factsValues.get(miniTuple);
      return res;
    } else {
      OlapScalarEntity res = factsValuesNE.get(miniTuple);
      return res;
    }
  }
  
}
