/*
 * Holds tunable OLAP limits as public static fields. Each starts at its matching constant default
 * and can be reassigned at runtime, while the *_DEFAULT constants keep the starting values.
 */
package rallemex.common.olap;

public abstract class OlapConfiguration {
  public static final int LIST_UTF8_LIMIT_BYTES_DEFAULT = 2147000000;
  public static final int LIST_VECTOR_LIMIT_ITEMS_DEFAULT = 2147000000;
  public static final int PARALLEL_LAMBDA_BATCH_SIZE_DEFAULT = 32;

  public static int LIST_UTF8_LIMIT_BYTES = LIST_UTF8_LIMIT_BYTES_DEFAULT;
  public static int LIST_VECTOR_LIMIT_ITEMS = LIST_VECTOR_LIMIT_ITEMS_DEFAULT;
  public static int PARALLEL_LAMBDA_BATCH_SIZE = PARALLEL_LAMBDA_BATCH_SIZE_DEFAULT;
}
