package rallemex.iccube.olap.eval.subselect.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Stands for a sub-select that selects nothing. It reports every hierarchy as filtered while
 * accepting no member and no tuple, so anything checked against it is excluded.
 */
public class OlapEmptySubSelectTupleFilter extends OlapSubSelectTupleFilter {

  /**
   * Shared singleton; the constructor is private, so callers compare against or use this one
   * instance.
   */
  public static OlapEmptySubSelectTupleFilter INSTANCE = new OlapEmptySubSelectTupleFilter();

  private OlapEmptySubSelectTupleFilter() {
  }

  @Override
  public String getName() {
    return "sub-select-empty-dimension";
  }

  /**
   * Returning true for any hierarchy together with the false answers below makes every hierarchy
   * reject everything.
   */
  @Override
  public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
    return true;
  }

  @Override
  public boolean isAccepting(OlapMember member) {
    return false;
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    return false;
  }

  @Override
  public List<List<OlapTuple>> getDefinition() {
    return Collections.emptyList();
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return null;
  }

  /**
   * There are no axes, so every axis number, including 0, gives null.
   */
  @Nullable
  @Override
  public OlapTupleSet<OlapTuple> getAxisForMdxFunction(int number) {
    return null;
  }

  /**
   * There are no members to visit, so the consumer is never called.
   */
  @Override
  public void forEachNoCollidingMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {

  }

  @Override
  public List<OlapMember> getDefinedMembers(OlapHierarchy hierarchy) {
    return Collections.emptyList();
  }
}
