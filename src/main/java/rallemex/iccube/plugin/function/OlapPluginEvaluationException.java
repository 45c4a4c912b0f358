/*
 * Checked exception for plugin function evaluation that carries an error kind and optional detail
 * text; eval uses it to reject an argument count outside the allowed range.
 */
package rallemex.iccube.plugin.function;

import org.jetbrains.annotations.Nullable;

public class OlapPluginEvaluationException extends Exception {

  private static final long serialVersionUID = -256263512755880482L;

  public enum Kind {

    VALUE_INVALID,
    DIV_ZERO,
    NUM_ERROR,;

  }

  private final Kind kind;

  @Nullable
  private final String extraMessage;

  public OlapPluginEvaluationException(Kind kind, @Nullable String extraMessage) {
    this.kind = kind;
    this.extraMessage = extraMessage;
  }

  public OlapPluginEvaluationException(Kind kind) {
    this(kind, null);
  }

  @Override
  public String getMessage() {
    // Builds the message from the kind and detail only, e.g. DIV_ZERO with detail "x" gives
    // "DIV_ZERO : x", and with null detail just "DIV_ZERO".
    return kind.name() + (extraMessage == null ? "" : " : " + extraMessage);
  }

}
