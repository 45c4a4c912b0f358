/*
 * Checks that tuples, members and the first tuples of set operands agree on dimensionality,
 * meaning each position draws its member from the same hierarchy, and raises
 * INVALID_TUPLE_DIMENSIONALITY otherwise. Member checks go through hasSameDimensionality and
 * isSameHierarchyEx, which treat any two measures hierarchies as matching unless the static switch
 * turns that off. Union, except and intersect compare the first tuple of each operand pairwise,
 * while crossjoin hands those first tuples to OlapTupleFactory. The two-tuple failure path ends in
 * onDimensionalityError, which a GFContext can silence when its request properties leave the
 * dimensionality check unset.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.OlapIterable;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTupleDimensionalityHelper {
   /**
    * Process-wide mutable switch read on every hierarchy comparison; when true, two different
    * measures hierarchies no longer count as the same dimensionality and only equals decides.
    */
   public static boolean SINGLE_MEASURE_DIMENSIONALITY_OFF = false;

   /**
    * Single-member form; for example, two members from distinct measures hierarchies pass while
    * the switch is false.
    */
   public static void assertDimensionality(IOlapEvaluationExceptionContext context, OlapMember left, OlapMember right) {
      if (!hasSameDimensionality(left, right)) {
         onDimensionalityError(context, left, right);
      }
   }

   /**
    * Throws on the first differing position unless the error is suppressed, in which case the loop
    * goes on over the remaining positions.
    */
   public static void assertDimensionality(IOlapEvaluationExceptionContext context, OlapTuple left, OlapTuple right) {
      //
      // check quickly number of members and then iterate over hierarchies
      //
      if (left.getMemberCount() != right.getMemberCount()) {
         // When the error is suppressed by the request property, return here: the per-member
         // loop only walks the left tuple's count and could call getMember past the right
         // tuple's end.
         onDimensionalityError(context, left, right);
         return;
      }

      // Positions are compared index by index, so tuples holding the same hierarchies in a
      // different order fail.
      for (int idx = 0; idx < left.getMemberCount(); idx++) {
         if (!hasSameDimensionality(left.getMember(idx), right.getMember(idx))) {
            onDimensionalityError(context, left, right);
         }
      }
   }

   public static void assertDimensionality(IOlapEvaluationExceptionContext context, List<OlapTuple> tuples) {
      //
      // check dimensionality of each tuple against the previous one
      //
      int tsize = tuples.size();

      // An empty or single-element list has no pair to compare.
      if (tsize <= 1) {
         //
         // nothing to check
         //
         return;
      }

      OlapTuple previous = tuples.get(0);

      // Each tuple is compared only with its neighbour; for three tuples this checks 0 against 1
      // and 1 against 2, never 0 against 2 directly.
      for (int idx = 1; idx < tsize; idx++) {
         OlapTuple current = tuples.get(idx);

         assertDimensionality(context, previous, current);

         previous = current;
      }
   }

   public static void assertExceptOrIntersectDimensionality(
         IOlapEvaluationExceptionContext context,
         OlapIterable<? extends OlapTuple> left,
         OlapIterable<? extends OlapTuple> right
   ) {
      // Except and intersect reuse the union rule on exactly two operands.
      assertUnionDimensionality(context, Arrays.asList(left, right));
   }

   /**
    * Only the first tuple of each operand is sampled, and operands that yield no tuple are left
    * out, so an empty set never triggers an error; unlike crossjoin there is no
    * isDimensionalityCheck gate here.
    */
   public static void assertUnionDimensionality(
         IOlapEvaluationExceptionContext context,
         List<? extends OlapIterable<? extends OlapTuple>> iterables
   ) {
      List<OlapTuple> firstTuples = new ArrayList<>();

      for (OlapIterable<? extends OlapTuple> iterable : iterables) {
         addFirstTuple(firstTuples, iterable);
      }

      assertDimensionality(context, firstTuples);
   }

   public static void assertCrossjoinDimensionality(
         IOlapEvaluationExceptionContext context,
         OlapTupleDimensionalityCache cache,
         List<? extends OlapIterable<? extends OlapTuple>> iterables
   ) {
      // Returns before any operand is read when the evaluation context has the check turned off.
      if (!context.isDimensionalityCheck()) {  // performance shortcut!
         return;
      }

      List<OlapTuple> firstTuples = new ArrayList<>();

      for (OlapIterable<? extends OlapTuple> iterable : iterables) {
         addFirstTuple(firstTuples, iterable);
      }

      // The built tuple is not kept, so the effect of this call here is any exception
      // OlapTupleFactory.instance raises while combining the first tuple of each operand.
      OlapTupleFactory.instance(
            context,
            cache,
            null, firstTuples.toArray(new OlapTuple[firstTuples.size()])
      );
   }

   private static void addFirstTuple(List<OlapTuple> firstTuples, OlapIterable<? extends OlapTuple> iterable) {
      OlapIterator<? extends OlapTuple> tuples = iterable.getIterator(false);

      // Resetting before next makes the sample the operand's first tuple even if the iterator had
      // already been advanced.
      tuples.reset();   // reset, just in case!

      OlapTuple tuple = tuples.next();
      // A null from next marks an empty operand, which is simply skipped.
      if (tuple != null) {
         firstTuples.add(tuple);
      }
   }

   private static boolean hasSameDimensionality(OlapMember left, OlapMember right) {
      OlapHierarchy leftH = left.getHierarchy();
      OlapHierarchy rightH = right.getHierarchy();

      return isSameHierarchyEx(leftH, rightH);
   }

   private static boolean isSameHierarchyEx(OlapHierarchy hierarchyL, OlapHierarchy hierarchyR) {
      //
      // allow tuples with only single measures as members to be considered as same dimensionality
      //
      if (SINGLE_MEASURE_DIMENSIONALITY_OFF) {
         return hierarchyL.equals(hierarchyR);
      }

      // With the switch off, any two hierarchies flagged as measures match even when equals would
      // say they differ.
      if (hierarchyL.isMeasures() && hierarchyR.isMeasures()) {
         return true;
      }

      return hierarchyL.equals(hierarchyR);
   }

   /**
    * Always throws, with an empty second dimensionality string; unlike the two-tuple form it has
    * no null-context guard and no property-based suppression.
    */
   public static void onDimensionalityError(IOlapEvaluationExceptionContext context, IOlapTuple tuple) {
      OlapNameContext nameContext = context.getNameContext();
      String dimensionality = tuple.toDimensionalityString(nameContext);

      throw new OlapEvaluationException(context, OlapErrorCode.INVALID_TUPLE_DIMENSIONALITY, dimensionality, "");
   }

   public static void onDimensionalityError(@Nullable IOlapEvaluationExceptionContext context, OlapTuple left, OlapTuple right) {
      // A null context is reported as a programming error rather than as a dimensionality error.
      if (context == null) {
         throw new CdProgrammingException("Missing evaluation context!");
      }

      OlapNameContext nameContext = context.getNameContext();
      String leftDimensionality = left.toDimensionalityString(nameContext);
      String rightDimensionality = right.toDimensionalityString(nameContext);

      // Only a GFContext carries request properties that can suppress the error; any other context
      // always throws.
      if (context instanceof GFContext gContext) {
         OlapProperties props = gContext.getRequestProperties();

         boolean check = props.isSetDimensionalityCheck();
         if (!check) {
            //
            // don't signal error (specified by property)
            //
            return;
         }
      }

      throw new OlapEvaluationException(
            context, OlapErrorCode.INVALID_TUPLE_DIMENSIONALITY,
            leftDimensionality, rightDimensionality
      );
   }
}
