package rallemex.iccube.olap.entity.member;

import rallemex.common.collection.CdAction;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

/**
 * A use case is : supporting "holes" in base hierarchies
 */
public class OlapNoBaseRegularMember extends OlapMemberWithChildren {
  /**
   * Same per-class lazy shallow size cache; -1 means not yet computed.
   */
  private static long SHALLOW_SIZE_OF = - 1;

  protected OlapNoBaseRegularMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name,
      @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
    super(context, level, parent, name, key, propertiesValues);
  }

  @Override
  protected long shallowSizeOf() {
    return SHALLOW_SIZE_OF != - 1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

  @Override
  protected boolean needsBitmapAtOlapMemberLevel(final OlapLevel level) {
    return false;
  }

  @Override
  public @Nullable OlapBitmap getBaseMemberBitmap() {
    // A hollow member has no bitmap of its own and reads the bitmap of the member that indexes it.
    if (isFactHollow()) {
      return getFactIndexingMember().getBaseMemberBitmap();
    }

    return dataHandler.getAutoExist(this);
  }

  @Override
  protected void addChildBitMap(OlapMember child) {
    // base bitmaps do not use the parent-child relationship, only 'terminal' base hierarchy will set the bitmap
  }

  @Override
  public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    // A base child must come from a different hierarchy, and that hierarchy must be a base
    // hierarchy.
    if (mainHierChild.getHierarchy() == getHierarchy()) {
      throw new RuntimeException("internal error : inconsistent base child hierarchy (1) : this:" + ONames.uname4Log(this) + " child: " + ONames.uname4Log(mainHierChild));
    }
    if (! mainHierChild.getHierarchy().isBase()) {
      throw new RuntimeException("internal error : inconsistent base child hierarchy (2) : this:" + ONames.uname4Log(this) + " child: " + ONames.uname4Log(mainHierChild));
    }

    return doAddBaseHierarchyChild(context, mainHierChild);
  }

  public OlapMember doAddBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    // Hollowness is only tracked when neither hierarchy is parent-child, and only at the last
    // level for non-all children.
    if (mightBeHollow() && ! mainHierChild.getHierarchy().isParentChild() && ! getHierarchy().isParentChild()) {
      if (isLastLevel4Hollow() && ! mainHierChild.isAll()) {
        // last (non-user configured) level: can we be hollow ? here, we face a 'terminal' base hierarchy
        if (! dataHandler.mightBeHollow(this.dataHandlerIdx)) {
          // no, we do not have reason to be hollow at least for this fact
        } else {
          // here, we do not nothing else than keeping in mind who indexes us
          OlapMember factMember = getDefinedFactIndexingMember();
          if (factMember == null) {
            // ok, we are hollow
            setFactIndexingMember(context, mainHierChild);
          } else {
            // A second, different base child means the member cannot be hollow. The hollow state
            // is removed and the data handler is told, so later calls skip this branch.
            if (! OlapMember.equal(factMember, mainHierChild)) {
              // too bad (after all), no hollow possible after all, here.
              removeFactHollow(context);
              dataHandler.setCanNotBeHollow(this.dataHandlerIdx);
            } else {
              // still hollow
            }
          }
        }
      }
    }

    // up
    OlapMember parent = getParent();
    // Every ancestor is informed of the base child, so the whole chain up to the root records the
    // link.
    if (parent != null) {
      parent.addBaseHierarchyChild(context, mainHierChild);
    }

    return mainHierChild;
  }

  protected boolean mightBeHollow() {
    return true;
  }

  /**
   * is this the member interacting with the fact table for this hierarchy ?
   */
  private boolean isLastLevel4Hollow() {
    return !getHierarchy().isParentChild() && getLevel().isLast() && getHierarchy().mightBeFactHollow();
  }

  @Override
  protected boolean mightBeFactHollow() {
    return isLastLevel4Hollow() || super.mightBeFactHollow();
  }

  @Override
  void handleFactHollowOnAddChild(OlapBuilderContext context, OlapMember child) {
    // The terminal last level handles hollowness in doAddBaseHierarchyChild, so the inherited
    // handling on add child is skipped.
    if ( isLastLevel4Hollow()) {
      // nothing to do: we are here the terminal (non-user defined) last level of the hierarchy
      return;
    }
    super.handleFactHollowOnAddChild(context, child);
  }

  @Override
  public boolean forEachNoBaseTerminalMember(OlapMember baseMember, CdAction<OlapMember> action) {
    boolean ret = false;
    // The all member visits every child; other members are visited only if their base bitmap has
    // the base member's bit set.
    if (this.isAll() || getBaseMemberBitmap().getBit(baseMember.getUniqueHierarchyMemberIndex())) {
      // recursive with children first
      for (OlapMember child : getChildren()) {
        ret |= child.forEachNoBaseTerminalMember(baseMember, action);
      }
      // if no children, then it is its turn
      if (! ret) {
        action.apply(this);
        ret = true;
      }
    }
    return ret;
  }

}
