/*
 * Static helpers for tidy results: an empty statement result, and assertions that throw
 * AssertionError. The empty result is a tidy table only when the context asks for tidy evaluation,
 * built with that context's row, column and cell limits. assertEquals on objects goes through a
 * lenient equals that matches values across forms: Integer or Double against Long, an empty entity
 * against null, vector and date entities against their tidy-table values, arrays element by
 * element, and lists either by the kind of their first non-null element or item by item with a
 * double tolerance. Each failed list comparison is logged on the general logger before false is
 * returned.
 */
package rallemex.iccube.olap.entity.result.tidy;

import rallemex.common.utils.CdTidyUtils;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResMdxTidyUtils {

   public static OlapResStatementDataSet emptyStatementResult(OlapMdxStatementExecutionContext context) {
      // Outside tidy evaluation a plain select data set is returned and the tidy limits are not
      // read.
      if (!context.isForTidyEvaluation()) {
         return new OlapResSelectStatementDataSet(context);
      }
      final int tidyMaxRowCount = context.getTidyMaxRowCount();
      final int tidyMaxColumnCount = context.getTidyMaxColumnCount();
      final int tidyMaxCellCount = context.getTidyMaxCellCount();
      final int tidyMaxCellCountNE = context.getTidyMaxCellCountNE();
      OlapResMdxTidyTable table = new OlapResMdxTidyTable(context,
         tidyMaxRowCount,
         tidyMaxColumnCount,
         tidyMaxCellCount,
         tidyMaxCellCountNE);
      return new OlapResSelectStatementDataSetT(table, "");
   }

   /**
    * A null message throws an AssertionError without a message instead of one whose message is the
    * text "null".
    */
   public static void fail(@Nullable String message) {
      if (message == null) {
         throw new AssertionError();
      }
      throw new AssertionError(message);
   }


   public static void assertTrue(String message, boolean condition) {
      if (!condition) {
         fail(message);
      }
   }

   public static void assertFalse(String message, boolean condition) {
      assertTrue(message, !condition);
   }

   public static void assertNotNull(String message, Object object) {
      assertTrue(message, object != null);
   }

   public static void assertNull(String message, Object object) {
      assertTrue(message, object == null);
   }

   /**
    * Two nulls pass; a null expected with a non-null actual fails; otherwise the lenient equals
    * decides.
    */
   public static void assertEquals(String message, @Nullable Object expected, @Nullable Object actual) {
      if (expected == null && actual == null) {
         return;
      }
      if (expected != null && equals(expected, actual)) {
         return;
      }
      failNotEquals(message, expected, actual);
   }

   public static void assertEquals(String message, double expected, double actual, double delta) {
      // Checked first so that NaN against NaN passes, since the distance test below is false for
      // NaN.
      if (Double.compare(expected, actual) == 0) {
         return;
      }
      // Written as a negated <= so a NaN distance counts as a failure. Expected 1.0, actual 1.05
      // and delta 0.1 passes; with delta 0.01 it fails.
      if (!(Math.abs(expected - actual) <= delta)) {
         failNotEquals(message, expected, actual);
      }
   }

   private static void failNotEquals(String message, @Nullable Object expected, @Nullable Object actual) {
      fail(format(message, expected, actual));
   }

   private static String format(String message, @Nullable Object expected, @Nullable Object actual) {
      String formatted = "";
      // A null or empty message adds no prefix, giving for example "expected:<1> but was:<2>".
      if (message != null && message.length() > 0) {
         formatted = message + " ";
      }
      return formatted + "expected:<" + expected + "> but was:<" + actual + ">";
   }

   private static boolean equals(Object expected, @Nullable Object actual) {
      // The checks run in this order and the first matching pair of types decides the result.
      if (expected instanceof Object[] && actual instanceof Object[]) {
         return equals(((Object[]) expected), ((Object[]) actual));
      }

      if (expected instanceof List && actual instanceof List) {
         return equals((List) expected, (List) actual);
      }

      // Integer 3 against Long 3L gives true; the reverse, Long expected and Integer actual, falls
      // through to plain equals and gives false.
      if (expected instanceof Integer && actual instanceof Long) {
         return Long.valueOf((Integer) expected).equals(actual);
      }

      if (expected instanceof Double && actual instanceof Long) {
         // Double 2.0 against Long 2L gives true, since the long is widened to a double first.
         return expected.equals((double) (Long) actual);
      }

      // An empty entity matches only a null actual.
      if (expected instanceof OlapEmptyEntity) {
         return actual == null;
      }

      if (expected instanceof OlapDoubleVectorEntity) {
         // The entity's tidy value is compared element by element with the actual value read as a
         // double array.
         return Arrays.equals(((OlapDoubleVectorEntity) expected).toTidyTableValue(), (double[]) actual);
      }

      if (expected instanceof OlapDateEntity) {
         return ((OlapDateEntity) expected).toTidyTableValue().equals(actual);
      }

      if (expected instanceof Double) {
      }

      return expected.equals(actual);
   }

   private static boolean equals(Object[] expected, Object[] actual) {
      return Arrays.equals(expected, actual);
   }

   private static boolean equals(List<?> expected, List<?> actual) {
      // The kind of the first non-null element in each list picks the comparison for the whole
      // list; empty lists, or lists with only nulls, go straight to the item-by-item check below.
      if (!expected.isEmpty() && !actual.isEmpty()) {
         Object expectedI = getFirstNonNull(expected);
         Object actualI = getFirstNonNull(actual);

         if (expectedI instanceof double[] && actualI instanceof double[]) {
            // Vectors and matrices are compared exactly, with no delta, unlike Double items in the
            // loop below.
            return equalsVectors((List<double[]>) expected, (List<double[]>) actual);
         } else if (expectedI instanceof double[][] && actualI instanceof double[][]) {
            return equalsMatrices((List<double[][]>) expected, (List<double[][]>) actual);
         } else if (expectedI instanceof Object[] && actualI instanceof Object[]) {
            return equalsValues((List<Object[]>) expected, (List<Object[]>) actual);
         }
      }

      final int expectedS = expected.size();
      final int actualS = actual.size();
      // Different sizes fail before any item is compared.
      if (expectedS != actualS) {
         OlapLoggers.GENERAL.info("equals size failed [" + expectedS + "][" + actualS + "]");
         return false;
      } else {
         for (int ii = 0; ii < expectedS; ++ii) {
            Object expectedI = expected.get(ii);
            Object actualI = actual.get(ii);
            if (expectedI == null && actualI == null) {
               continue;
            }
            // Items equal by equals pass; a Double pair that differs passes only when within
            // ASSERT_DOUBLE_DELTA_ERROR and that delta is positive. Cross-type pairs such as
            // Integer and Long fail here, as the lenient rules above are not applied to items.
            if (expectedI == null || !expectedI.equals(actualI)) {
               double delta = CdTidyUtils.ASSERT_DOUBLE_DELTA_ERROR;
               if (expectedI instanceof Double && actualI instanceof Double && delta > 0) {
                  if (!(Math.abs((Double) expectedI - (Double) actualI) <= delta)) {
                     OlapLoggers.GENERAL.info("equals item failed [" + ii + "][" + expectedI + "][" + actualI + "] :: " + delta);
                     return false;
                  }
               } else {
                  OlapLoggers.GENERAL.info("equals item failed [" + ii + "][" + expectedI + "][" + actualI + "]");
                  return false;
               }
            }
         }
         return true;
      }
   }

   private static @Nullable Object getFirstNonNull(List<?> items) {
      for (Object item : items) {
         if (item != null) {
            return item;
         }
      }
      return null;
   }


   /**
    * Each row is compared with Arrays.equals, so elements are matched by their own equals and a
    * nested array inside a row is matched by identity.
    */
   private static boolean equalsValues(List<Object[]> expected, List<Object[]> actual) {
      if (expected.size() != actual.size()) {
         return false;
      }
      for (int ii = 0; ii < expected.size(); ii++) {
         if (!equalsValues(expected.get(ii), actual.get(ii))) {
            return false;
         }
      }
      return true;
   }

   private static boolean equalsValues(Object[] expected, Object[] actual) {
      return Arrays.equals(expected, actual);
   }

   private static boolean equalsVectors(List<double[]> expected, List<double[]> actual) {
      if (expected.size() != actual.size()) {
         return false;
      }
      for (int ii = 0; ii < expected.size(); ii++) {
         if (!equalsVector(expected.get(ii), actual.get(ii))) {
            return false;
         }
      }
      return true;
   }

   private static boolean equalsVector(double[] expected, double[] actual) {
      return Arrays.equals(expected, actual);
   }

   private static boolean equalsMatrices(List<double[][]> expected, List<double[][]> actual) {
      if (expected.size() != actual.size()) {
         return false;
      }
      for (int ii = 0; ii < expected.size(); ii++) {
         if (!equalsMatrix(expected.get(ii), actual.get(ii))) {
            return false;
         }
      }
      return true;
   }

   /**
    * deepEquals compares the nested rows by content, so two matrices with equal numbers in equal
    * shape match.
    */
   private static boolean equalsMatrix(double[][] expected, double[][] actual) {
      return Arrays.deepEquals(expected, actual);
   }
}
