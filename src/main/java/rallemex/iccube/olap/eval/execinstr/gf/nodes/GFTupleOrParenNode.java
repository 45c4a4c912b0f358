/*
 * Evaluates a parenthesized list of expressions, which can mean plain grouping, a tuple or a
 * crossjoin of sets. All items are evaluated first, in order. A single item becomes a one-member
 * tuple when it is MDX null or convertible to a member, and is otherwise returned as it is. With
 * several items, any set or level among them turns the whole list into a crossjoin. Otherwise the
 * items form one tuple, and any tuple with more than one member is flattened into its members.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.tuple.OlapTupleOrParenInstr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFTupleOrParenNode extends GFNode {

  private final OlapTupleOrParenInstr instr;

  private final GFNode[] items;

  public GFTupleOrParenNode(boolean markedForValueEvaluation, OlapTupleOrParenInstr instr, GFNode[] items) {
    super(markedForValueEvaluation);
    this.instr = instr;
    this.items = items;
  }

  @Override
  public OlapInstrLocationRange getLocationRange() {
    return instr.getLocationRange();
  }

  @Override
  public String getMdxForDrillthrough() {
    return instr.getMdxForDrillthrough();
  }

  @Override
  public boolean isConstrainedEnabled() {
    return false;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    // Nothing is known before evaluation, since the result may be a tuple, a set or whatever a
    // single item gives.
    return null;
  }

  @Override
  public void forEachNode(Consumer<GFNode> consumer) {
    super.forEachNode(consumer);
    for (GFNode item : items) {
      item.forEachNode(consumer);
    }
  }

  @Override
  protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
    IOlapPrepareContext prepareContext = context.getPrepareContext();
    List<OlapEntity> entities = new ArrayList<>();
    boolean hasExplicitSet = false;
    for (int ii = 0; ii < items.length; ii++) {
      GFNode item = items[ii];
      OlapEntity entity = item.execute(context, evaluator);
      entities.add(entity);
      // Once a set or level has been seen, the type check is skipped for the remaining items,
      // though those items are still evaluated.
      if (!hasExplicitSet && (entity instanceof OlapTupleSet || entity instanceof OlapLevel)) {
        hasExplicitSet = true;
      }
    }
    // With one item, a null or member-convertible entity is wrapped into a tuple. Any other entity
    // comes back unchanged, so the parentheses only group.
    if (entities.size() == 1) {
      OlapEntity entity = entities.get(0);
      if (entity.isMdxNull()) {
        return OlapTupleFactory.instance(context, entities);
      }
      if (entity.isToMemberApplicable(prepareContext)) {
        return OlapTupleFactory.instance(context, entities);
      }
      return entity;
    }
    // A set or level anywhere takes priority over the tuple rules below, even when other items are
    // members or tuples. createCrossjoin turns each of them into a set.
    if (hasExplicitSet) {
      return createCrossjoin(context, entities);
    }
    // Example: (([A].[x],[B].[y]), [C].[z]) contains a two-member tuple, so it is flattened into
    // ([A].[x],[B].[y],[C].[z]).
    boolean hasTuple = false;
    for (OlapEntity entity : entities) {
      if (entity instanceof OlapTuple) {
        OlapTuple entityT = (OlapTuple) entity;
        if (entityT.getMemberCount() > 1) {
          hasTuple = true;
          break;
        }
      }
    }
    if (hasTuple) {
      List<OlapEntity> entitiesT = new ArrayList<>();
      for (OlapEntity entity : entities) {
        if (entity instanceof OlapTuple) {
          OlapTuple entityT = (OlapTuple) entity;
          if (entityT.getMemberCount() > 1) {
            for (int ii = 0; ii < entityT.getMemberCount(); ii++) {
              entitiesT.add(entityT.getMember(ii));
            }
            continue;
          }
        }
        entitiesT.add(entity);
      }
      return OlapTupleFactory.instance(context, entitiesT);
    }
    // Without a multi-member tuple, the items go to the factory as evaluated, so single-member
    // tuples are not unwrapped.
    return OlapTupleFactory.instance(context, entities);
  }

  /**
   * Converts each non-null entity into a set and crossjoins the sets through an iterator that is
   * wrapped into a set. MDX null items are dropped, so ({[A].[x]}, NULL) crossjoins a single set.
   */
  private OlapEntity createCrossjoin(GFContext context, List<OlapEntity> entities) {
    IOlapPrepareContext prepareContext = context.getPrepareContext();
    List<OlapTupleSet<?>> sets = new ArrayList<>();
    for (int idx = 0; idx < entities.size(); idx++) {
      OlapEntity entity = entities.get(idx);
      if (!entity.isMdxNull()) {
        if (!entity.isToSetApplicable(prepareContext)) {
          // The first item that cannot become a set stops the crossjoin. It is reported as
          // CROSSJOIN_TYPE_MISMATCH with its position and friendly type name, and
          // onExecutionError's result is returned.
          return onExecutionError(prepareContext, OlapErrorCode.CROSSJOIN_TYPE_MISMATCH, idx, entity.getFriendlyTypeName());
        }
        sets.add(entity.toSet(prepareContext));
      }
    }
    OlapIterator<OlapTuple> iterator = OlapIteratorFactory.crossjoin(context, true, sets);
    return OlapSetFactory.instance(iterator);
  }

  @Override
  public String toStringForDebugger() {
    return "(...)";
  }

}
