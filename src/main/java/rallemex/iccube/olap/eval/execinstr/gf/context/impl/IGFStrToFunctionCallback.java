/*
 * Two-branch callback producing a T: onEntityNull when there is no entity, onEntity with the
 * resulting entity, both contexts and the tuple evaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.impl;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

public interface IGFStrToFunctionCallback<T> {
   public T onEntityNull();

   public T onEntity(GFContext context, GFTupleEvaluator tupleEvaluator, GFContext evalContext, OlapEntity resEntity);
}
