/*
 * Immutable holder of a final state, whether it was reached on timeout, and optional extra
 * information, stored as a request's volatile completion state.
 */
package rallemex.iccube.request.status;

import org.jetbrains.annotations.Nullable;

public class IcCubeRequestStateEx {
  // final
  public final IcCubeRequestState state;
  public final boolean stateOnTimeout;
  @Nullable
  public final String stateExtraInfo;

  public IcCubeRequestStateEx(
      IcCubeRequestState state,
      boolean stateOnTimeout,
      @Nullable String stateExtraInfo) {
    this.state = state;
    this.stateOnTimeout = stateOnTimeout;
    this.stateExtraInfo = stateExtraInfo;
  }
}
