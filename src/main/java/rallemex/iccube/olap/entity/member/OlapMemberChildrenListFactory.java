/*
 * Builds the empty container that will later hold a member's children, choosing between an
 * unsorted list and a sorted list whose comparator follows the child level's ordering settings.
 * The public method reads the level's ranking property, order type, order kind and no-key
 * placement, plus the hierarchy's localized string comparator when ordering by name. It then
 * passes them to the private overload, which builds the comparator. Whenever a no-key order is
 * set, members whose key is the no-value instance are placed by compareNoKey before any other
 * comparison. A null level yields a plain OlapMemberChildrenList.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.enums.OlapMemberNotKeyOrder;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.common.OlapMemberChildren;
import rallemex.iccube.olap.entity.common.OlapMemberChildrenList;
import rallemex.iccube.olap.entity.common.OlapNewMemberChildrenList;
import rallemex.iccube.olap.entity.common.OlapNewMemberSortedChildrenList;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class OlapMemberChildrenListFactory {

  /**
   * Name of the user-defined level property whose value ranks members in BY_COLUMN ordering; if
   * the level lacks it, building a BY_COLUMN list throws.
   */
  static final String propertyName = "IcMemberRanking";

  public static OlapMemberChildren buildEmptyChildrenList(@Nullable OlapLevel childrenLevel) {
    if (childrenLevel == null) {
      return new OlapMemberChildrenList();
    }

    OlapUserDefinedMemberProperty orderProperty = childrenLevel.lookupPropertyByName(OlapMemberChildrenListFactory.propertyName);
    OlapMemberOrderByType orderBy = childrenLevel.getOrderBy();
    OlapMemberOrderKind orderKind = childrenLevel.getOrderKind();
    OlapMemberNotKeyOrder orderNoKey = childrenLevel.getOrderNoKey();
    // The localized comparator is fetched only for BY_NAME; every other order type passes null, so
    // getComparator receives a string comparator only when names are compared.
    Comparator<String> orderLanguage = orderBy == OlapMemberOrderByType.BY_NAME ? childrenLevel.getHierarchy().getLocalizedStringComparator() : null;

    return buildEmptyChildrenList(childrenLevel, orderBy, orderKind, orderNoKey, orderProperty, orderLanguage);
  }

  private static OlapMemberChildren buildEmptyChildrenList(OlapLevel childrenLevel, OlapMemberOrderByType orderBy, OlapMemberOrderKind orderKind
      , OlapMemberNotKeyOrder orderNoKey, OlapUserDefinedMemberProperty orderProperty, @Nullable Comparator<String> stringComparator) {
    // A null or NONE order type skips all value-based sorting; the else branch then decides
    // between a list sorted only by no-key placement and an unsorted list.
    if (orderBy != null && orderBy != OlapMemberOrderByType.NONE) {
      // The comparator is built once here and captured by whichever lambda is returned, so all
      // comparisons in one list share it.
      OlapMemberOrderKind.MemberComparator comparator = orderKind.getComparator(stringComparator);
      OlapNameContext nameContext = OlapDefaultNamesContext.SINGLETON;

      switch (orderBy) {
        case BY_NAME -> {
          return new OlapNewMemberSortedChildrenList(childrenLevel, (o1, o2) -> {
            OlapMemberKey key1 = o1.getKey();
            OlapMemberKey key2 = o2.getKey();

            // When a no-key order is configured and either key is the no-value instance, placement
            // is decided by compareNoKey alone, before names are read.
            if (orderNoKey != null && (key1 == OlapNoValueMemberKey.INSTANCE || key2 == OlapNoValueMemberKey.INSTANCE)) {
              return compareNoKey(orderNoKey, key1, key2);
            }

            int cmp = comparator.compare(o1.getName(nameContext), o2.getName(nameContext));

            // Equal names fall back to comparing keys, so distinct members sharing a name still
            // get a relative order; if the key comparison throws, the tie is kept and 0 is
            // returned.
            if (cmp == 0) {
              try {
                return comparator.compare(key1, key2);
              }
              catch (Exception e) {
                return cmp;
              }
            }

            return cmp;
          });
        }
        case BY_KEY -> {
          return new OlapNewMemberSortedChildrenList(childrenLevel, (o1, o2) -> {
            OlapMemberKey key1 = o1.getKey();
            OlapMemberKey key2 = o2.getKey();

            if (orderNoKey != null && (key1 == OlapNoValueMemberKey.INSTANCE || key2 == OlapNoValueMemberKey.INSTANCE)) {
              return compareNoKey(orderNoKey, key1, key2);
            }

            return comparator.compare(key1, key2);
          });
        }
        case BY_COLUMN -> {
          // The ranking property is checked once when the list is built, not on every comparison.
          if (orderProperty == null) {
            throw new CdProgrammingException("Unable to find mandatory ranking property [" + OlapMemberChildrenListFactory.propertyName + "] in level");
          }

          return new OlapNewMemberSortedChildrenList(childrenLevel, (o1, o2) -> {
            OlapMemberKey key1 = o1.getKey();
            OlapMemberKey key2 = o2.getKey();

            if (orderNoKey != null && (key1 == OlapNoValueMemberKey.INSTANCE || key2 == OlapNoValueMemberKey.INSTANCE)) {
              return compareNoKey(orderNoKey, key1, key2);
            }

            // These two branches are reached only when no no-key order is set; the second negates
            // the swapped call so the no-value key is always the first argument given to the
            // comparator.
            if (key1 == OlapNoValueMemberKey.INSTANCE) {
              return comparator.compare(key1, key2);
            }
            if (key2 == OlapNoValueMemberKey.INSTANCE) {
              return -comparator.compare(key2, key1);
            }

            // A member without a ranking value cannot be placed, so the comparison throws and
            // names the offending member by unique name.
            OlapScalarEntity prop1 = o1.getPropertyValue(null, orderProperty);
            OlapScalarEntity prop2 = o2.getPropertyValue(null, orderProperty);

            if (prop1 == null) {
              throw new CdProgrammingException("Missing value for property [" + OlapMemberChildrenListFactory.propertyName + "] for member [" + o1.getUniqueName(nameContext) + "]");
            }
            if (prop2 == null) {
              throw new CdProgrammingException("Missing value for property [" + OlapMemberChildrenListFactory.propertyName + "] for member [" + o2.getUniqueName(nameContext) + "]");
            }

            int cmp = comparator.compare(prop1, prop2);

            // Members with equal ranking values are tie-broken on their keys.
            if (cmp == 0) {
              return comparator.compare(key1, key2);
            }

            return cmp;
          });
        }
        // Any other order type is rejected.
        default -> throw new CdProgrammingException("Unknown type [" + orderBy + "]");
      }
    }
    else {
      if (orderNoKey != null) {
        // With no value ordering, every pair of keyed members compares as 0, so the sorted list
        // only moves no-value members to the configured end.
        return new OlapNewMemberSortedChildrenList(childrenLevel, (o1, o2) -> {
          OlapMemberKey key1 = o1.getKey();
          OlapMemberKey key2 = o2.getKey();

          if (key1 != OlapNoValueMemberKey.INSTANCE && key2 != OlapNoValueMemberKey.INSTANCE) {
            return 0;
          }
          return compareNoKey(orderNoKey, key1, key2);
        });
      }
    }

    // Reached when there is neither value ordering nor a no-key order, so children keep insertion
    // order.
    return new OlapNewMemberChildrenList(childrenLevel);
  }

  /**
   * Example: if compValue() returns 1, then compareNoKey(order, keyed, NO_VALUE) returns 1 and
   * compareNoKey(order, NO_VALUE, keyed) returns -1. No-value members therefore sort first, and a
   * negative compValue sorts them last. Two no-value keys compare as 0.
   */
  private static int compareNoKey(OlapMemberNotKeyOrder orderNoKey, OlapMemberKey key1, OlapMemberKey key2) {
    if (key1 != OlapNoValueMemberKey.INSTANCE) {
      return orderNoKey.compValue();
    }
    if (key2 != OlapNoValueMemberKey.INSTANCE) {
      return -orderNoKey.compValue();
    }
    return 0;
  }

}
