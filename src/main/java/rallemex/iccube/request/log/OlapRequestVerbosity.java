package rallemex.iccube.request.log;

import org.jetbrains.annotations.Nullable;

public enum OlapRequestVerbosity {
  /**
   * Only :
   *  * updated details (url, mdx)
   *  * error details
   *  * timeout details
   *  * cancel details
   */
  quiet;

  /**
   * Name of the request parameter whose value is parsed by fromParam.
   */
  public static String VERBOSITY() {
    return "verbosity";
  }

  @Nullable
  public static OlapRequestVerbosity fromParam(@Nullable String value) {
    // Only the exact lowercase string "quiet" maps to a value; null, any other text or another
    // case yields null, which means no verbosity was requested.
    return "quiet".equals(value) ? quiet : null;
  }
}
