/*
 * Keeps auto-exist bitmaps for each hierarchy, keyed by a member's unique hierarchy index and
 * holding indices of related base-hierarchy members. During a load, bitmaps are written into a
 * mutable map. build first clones fact-member bitmaps into former hollow members, then walks each
 * hierarchy's base-to-non-base mapping, then folds the mutable map into a serialized immutable
 * container and clears it. Lookups check the mutable map before the immutable container, so a
 * mutable entry shadows the stored one.
 */
package rallemex.iccube.olap.entity.memory.autoexist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderBaseToNoBaseMapper;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapHollowableMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.memory.IOlapAutoExistBitmapProvider;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapRoaringBitmap;
import rallemex.iccube.olap.index.bitmap.OlapEmptyBitmap;
import rallemex.iccube.olap.index.bitmap.OlapOneBitmap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jetbrains.annotations.NotNull;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapAutoExistGutsContainer {

  /**
   * Filled lazily by getContainer; build only visits hierarchies already present here.
   */
  private final Map<OlapHierarchy, ContainerPerHierarchy> containers = new ConcurrentHashMap<>();

  private static class ContainerPerHierarchy implements IOlapAutoExistBitmapProvider {

    /**
     * Added once per hierarchy container: the container object plus an empty hash map, as a rough
     * figure for the mutable map.
     */
    private static final long SHALLOW_SIZE_OF =
        CdRamUsageEstimator.shallowSizeOf(new ContainerPerHierarchy(null))
            + CdRamUsageEstimator.shallowSizeOf(new HashMap<>());

    private final OlapHierarchy hierarchy;
    private final Int2ObjectOpenHashMap<OlapRoaringBitmap> mutable = new Int2ObjectOpenHashMap<>();
    /**
     * Null until the first trimAfterLoad that finds a non-empty mutable map; replaced on each
     * later load that adds entries.
     */
    private OlapAutoExistImmutableContainer immutableContainer;

    public ContainerPerHierarchy(OlapHierarchy hierarchy) {
      this.hierarchy = hierarchy;
    }

    public long sizeOf() {
      long size = SHALLOW_SIZE_OF;
      size += immutableContainer == null ? 0 : immutableContainer.sizeOf();
      size += mutable.values().stream()
          .mapToLong(OlapRoaringBitmap::sizeOf)
            .sum();

      return size;
    }

    private static int getMapIndex(OlapMember formerHollow) {
      return formerHollow.getUniqueHierarchyMemberIndex();
    }

    @Override
    public @NotNull OlapBitmap getAutoExistBitmap(OlapMember member) {
      int memberIdx = getMapIndex(member);
      OlapBitmap bitmap = mutable.get(memberIdx);
      if (bitmap == null && immutableContainer != null) {
        bitmap = immutableContainer.getBitmap(memberIdx);
      }
      // A missing bitmap falls back by hierarchy: a base-hierarchy member gets the all-ones bitmap
      // and any other member gets the empty bitmap, so callers never receive null.
      return bitmap == null ? (member.getHierarchy().isBase() ? OlapOneBitmap.INSTANCE : OlapEmptyBitmap.EMPTY) : bitmap;
    }

    @Override
    public OlapRoaringBitmap createBaseMemberBitmap(OlapMember member) {
      // Only non-All, non-terminal members of the base hierarchy get their own bitmap, and it
      // starts with the member's own index so the member always matches itself.
      if (!member.getHierarchy().isBase() || member.isAllMember() || member.getLevel().isTerminal())
        throw new RuntimeException(
            "Wrong member" + member.getUniqueNameX());
      // A member already serialized in the immutable container must not be recreated here;
      // addAutoExistRelation copies such bitmaps instead.
      if (immutableContainer != null && immutableContainer.contains(getMapIndex(member))) {
        throw new RuntimeException(
            "Existing member" + member.getUniqueNameX());
      }
      OlapRoaringBitmap bitmap = OlapRoaringBitmap.bitmapOfOne(getMapIndex(member));
      mutable.put(getMapIndex(member), bitmap);
      return bitmap;
    }

    @Override
    public void addAutoExistRelation(OlapMember member, OlapMember child) {
      int memberIdx = getMapIndex(member);
      OlapRoaringBitmap bitmap = mutable.get(memberIdx);
      // A stored bitmap is read-only, so it is copied into the mutable map before it is changed;
      // the copy shadows it until the next trimAfterLoad.
      if (bitmap == null && immutableContainer != null) {
        ImmutableRoaringBitmap immutable = immutableContainer.getBitmap(memberIdx);
        if (immutable != null) {
          bitmap = new OlapRoaringBitmap(immutable.toMutableRoaringBitmap());
          mutable.put(memberIdx, bitmap);
        }
      }
      if (bitmap == null) {
        // Reached only when neither map knows the member, so the checks in createBaseMemberBitmap
        // apply and an All or terminal member throws.
        bitmap = createBaseMemberBitmap(member);
      }
      bitmap.add(getMapIndex(child));
    }

    @Override
    public long getBitmapSize(OlapLevel level) {
      // Collects the level's member indices first, then sums the serialized sizes of matching
      // bitmaps in both maps.
      MutableLong count = new MutableLong();
      IntOpenHashSet set = new IntOpenHashSet();
      level.getDataHandler().forEachMember(m -> set.add(getMapIndex(m)));
      mutable.forEach((memberIdx, bitmap) -> {
        if (set.contains(memberIdx)) {
          count.add(bitmap.serializedSizeInBytes());
        }
      });
      if (immutableContainer != null) {
        immutableContainer.forEachExistingMemberIdx(memberIdx -> {
          if (set.contains(memberIdx)) {
            count.add(immutableContainer.sizeOf(memberIdx));
          }
          // Returning true keeps the iteration going over every stored index.
          return true;
        });
      }
      return count.longValue();
    }

    public void buildAutoExists(OlapBuilderBaseToNoBaseMapper.HierarchyMapper mapper) {
      // A hierarchy without a base mapping keeps its bitmaps unchanged.
      if (mapper == null) {
        return;
      }
      mapper.forEach(this::buildBitmapsFor);
      mutable.values().forEach(MutableRoaringBitmap::trim);
    }

    public void trimAfterLoad(OlapBuilderContext context) {
      if (mutable.isEmpty()) {
        return;
      }
      // When a stored container already exists, old and new entries are merged into a fresh
      // container; the mutable map is then emptied because its content now lives in serialized
      // form.
      if (immutableContainer != null) {
        immutableContainer = rebuild();
      } else {
        immutableContainer = new OlapAutoExistImmutableContainer(mutable.keySet(), mutable::get);
      }
      mutable.clear();
      // trimAndFreeze is chosen for a full load, trim when an incremental load is active.
      if (!context.isIncrLoadActive()) {
        immutableContainer.trimAndFreeze();
      } else {
        immutableContainer.trim();
      }
    }

    private OlapAutoExistImmutableContainer rebuild() {
      HashSet<Integer> all = new HashSet<>();
      immutableContainer.forEachExistingMemberIdx(all::add);
      all.addAll(mutable.keySet());
      // For the same index, a mutable entry wins over a stored one, so bitmaps changed by
      // addAutoExistRelation replace their older serialized form.
      OlapAutoExistImmutableContainer newImmutable = new OlapAutoExistImmutableContainer(all, memberIdx -> {
        OlapRoaringBitmap roaringBitmap = mutable.get(memberIdx);
        if (roaringBitmap != null) return roaringBitmap;
        return immutableContainer.getBitmap(memberIdx);
      });
      return newImmutable;
    }

    private void buildBitmapsFor(OlapMember baseMember, OlapMember noBaseMember) {
      // A parent-child or terminal base member adds only its own index; otherwise its base bitmap
      // is ORed in. Example: base member 12 mapped to non-base member N under parent P sets bit 12
      // in the bitmaps of N and P, skipping the All member and fact hollows.
      if (baseMember.getHierarchy().isParentChild() ||
          baseMember.getLevel().isTerminal()) {
        noBaseMember.forEachAndAncestor(olapMember -> {
          if (olapMember.isAll() || olapMember.isFactHollow()) {
            return;
          }
          OlapRoaringBitmap bitmap = mutable.computeIfAbsent(getMapIndex(olapMember), t -> OlapBitmap.createBitmap());
          bitmap.setBit(getMapIndex(baseMember));
        });
      } else {
        OlapBitmap baseMemberBitmap = baseMember.getBaseMemberBitmap();
        noBaseMember.forEachAndAncestor(olapMember -> {
          if (olapMember.isAll() || olapMember.isFactHollow()) {
            return;
          }
          OlapRoaringBitmap bitmap = mutable.computeIfAbsent(getMapIndex(olapMember), t -> OlapBitmap.createBitmap());
          // The cast requires the base member's bitmap to be a roaring bitmap; any other type
          // fails with ClassCastException.
          bitmap.or((ImmutableRoaringBitmap) baseMemberBitmap);
        });
      }
    }

    private void cloneBitMap(OlapMember formerHollow, OlapMember factMember) {
      OlapBitmap bitmap = factMember.getBaseMemberBitmap();
      // The clone gives the former hollow member its own copy, which buildBitmapsFor later extends
      // without touching the fact member's bitmap.
      if (bitmap instanceof MutableRoaringBitmap roaringBitmap) {
        mutable.put(getMapIndex(formerHollow), new OlapRoaringBitmap(roaringBitmap.clone()));
      } else {
        String error = "";
        try {
          error = bitmap != null ? bitmap.getClass().getName() + " : " : "<null> : ";
        } catch (Throwable t) {
        }
        throw new CdShouldNotBeHereProgrammingException(error + factMember.getUniqueNameX());
      }
    }

  }

  public IOlapAutoExistBitmapProvider getContainer(OlapHierarchy hierarchy) {
    // ConcurrentHashMap makes the creation atomic, so one container exists per hierarchy.
    return containers.computeIfAbsent(hierarchy, h -> new ContainerPerHierarchy(hierarchy));
  }

  public void build(
      OlapBuilderContext context,
      OlapBuilderBaseToNoBaseMapper mapper,
      Map<OlapHollowableMember, OlapMember> hollowRemapping) {
    // Hollow remaps are cloned before the mapper pass, so that pass extends the cloned bitmaps
    // instead of creating empty ones through computeIfAbsent. Base-hierarchy remaps are skipped.
    hollowRemapping.forEach(
        (formerHollow, factMember) -> {
          OlapHierarchy hierarchy = formerHollow.getHierarchy();
          if (!hierarchy.isBase()) {
            ContainerPerHierarchy c = containers.get(hierarchy);
            c.cloneBitMap(formerHollow, factMember);
          }
        });
    // mapper.get may yield null, which buildAutoExists treats as nothing to add.
    containers.forEach((hierarchy, container) -> container.buildAutoExists(mapper.get(container.hierarchy)));
    trimAfterLoad(context);
  }


  private void trimAfterLoad(OlapBuilderContext context) {
    containers.values().forEach(c -> c.trimAfterLoad(context));
  }

  private static long SHALLOW_SIZE_OF = -1;

  public long sizeOf() {
    // Computed on the first call and cached in a static field shared by all instances.
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    for (ContainerPerHierarchy hierarchy : containers.values()) {
      size += hierarchy.sizeOf();
    }
    return size;
  }

  public long sizeOf(OlapHierarchy hierarchy) {
    ContainerPerHierarchy container = containers.get(hierarchy);
    // A hierarchy never requested through getContainer counts as zero.
    return container == null ? 0 : container.sizeOf();
  }
}
