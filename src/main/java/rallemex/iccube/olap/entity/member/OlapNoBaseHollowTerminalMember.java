/*
 * Terminal no-base member that is always fact-hollow: it holds no bitmap of its own and answers
 * fact lookups through a base hierarchy member recorded while base children are added.
 * updateFactIndexingMember fills that member once, and getFactIndexingMember requires it and
 * follows its chain.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapNoBaseHollowTerminalMember extends OlapNoBaseTerminalMember {
  private static long SHALLOW_SIZE_OF = - 1;

  protected OlapNoBaseHollowTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name,
      @Nullable OlapMemberKey key, OlapMemberPropertiesValues propertiesValues) {
    super(context, level, parent, name, key, propertiesValues);
  }

  public OlapNoBaseHollowTerminalMember(IOlapMemoryLevelMember dataHandler, int dataHandlerIdx, int uniqueHierarchyMemberIndex) {
    super(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
  }

  @Override
  protected long shallowSizeOf() {
    // -1 means not measured yet; the first call measures this instance and stores the result in
    // the static field for all later calls.
    return SHALLOW_SIZE_OF != - 1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected void updateFactIndexingMember(OlapBuilderContext context, OlapMember mainHierChild) {
    // the indexing member is the base hierarchy ancestor at this level's hollow level
    OlapMember matchingMember = mainHierChild.getAncestor(getLevel().getHollowLevel());
    if (matchingMember == null) {
      throw new CdShouldNotBeHereProgrammingException(); // could this occur ?
    }

    OlapMember factMember = getDefinedFactIndexingMember();
    // The first base child fixes the indexing member; any later child must resolve to the same
    // ancestor, or building stops with a programming exception.
    if (factMember == null) {
      setDefinedIndexingMember(matchingMember);
    } else {
      if (! OlapMember.equal(factMember, matchingMember)) {
        throw new CdShouldNotBeHereProgrammingException(); // could this occur ?
      }
    }
  }

  @Override
  public @NotNull OlapMember getFactIndexingMember() {
    OlapMember member = getDefinedFactIndexingMember();
    if (member == null) {
      throw new CdShouldNotBeHereProgrammingException(); // could this occur ?
    }

    // Delegates rather than returning member directly, so if the recorded member has its own
    // indexing member the lookup continues down that chain.
    return member.getFactIndexingMember();
  }

  @Override
  public boolean isFactHollow() {
    return true;
  }

  @Override
  public boolean isStructuralFactHollow() {
    return true;
  }

}
