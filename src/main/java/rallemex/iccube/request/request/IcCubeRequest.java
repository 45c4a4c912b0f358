/*
 * Abstract base for one server request, identified by an OlapRequestId whose client UUID alone
 * drives equals and hashCode. The start date is fixed when the object is built. The completion
 * state is volatile so that a state written by one thread is seen by others. Subclasses supply the
 * schema, category, kind, naming and logging. The optional hooks (properties, GVI info, verbosity,
 * chatty request, load monitoring) return null, false or OTHER unless a subclass overrides them,
 * and IcCubeActiveRequestManager reads the property hooks to decide whether a request is
 * GVI-indexed.
 */
package rallemex.iccube.request.request;

import rallemex.iccube.request.OlapServerCancelledRequestException;
import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestVerbosity;
import rallemex.iccube.request.status.IcCubeActiveRequestManager;
import rallemex.iccube.request.status.IcCubeRequestStateEx;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"ClassWithMultipleLoggers", "ThrowFromFinallyBlock"})
public abstract class IcCubeRequest {
  // final
  private final OlapRequestId requestId;
  // Initialised when the instance is built, so it records the creation time of the request object
  // rather than when processing starts.
  private final Date startDate = new Date();

  // runtime
  private volatile IcCubeRequestStateEx completionState;

  // -------------------------------------------------------------------------------
  public IcCubeRequest(OlapRequestId requestId) {
    this.requestId = requestId;
  }

  public static void assertNotCancelled(@Nullable String message) throws OlapServerCancelledRequestException {
    // Thread.interrupted clears the interrupt flag as it tests it, so the flag is consumed by the
    // first check that throws, and a later check passes unless the thread is interrupted again.
    if (Thread.interrupted()) {
      throw new OlapServerCancelledRequestException(message);
    }
  }

  @Nullable
  public IcCubeRequestStateEx getCompletionState() {
    return completionState;
  }

  // The field is volatile, so a value set here by a worker thread is visible to any thread reading
  // getCompletionState without further locking.
  public void setCompletionState(IcCubeRequestStateEx completionState) {
    this.completionState = completionState;
  }

  // implementation differences between requests (specific source code)
  public abstract boolean isSchemaLifeCycle();

  public boolean isLoadMonitoring() {
    return false;
  }

  @Nullable
  public OlapChattyRequest isChattyRequest() {
    return null;
  }

  @Nullable
  public OlapRequestVerbosity getVerbosity() {
    return null;
  }

  public IcCubeRequestType getRequestType() {
    return IcCubeRequestType.OTHER;
  }

  // predefined properties
  @Nullable
  public Boolean getBooleanProperty(String name) {
    // Every name yields null by default; GviInfo.setup reads null as an absent property, so a
    // request without overrides is never GVI-indexed.
    return null;
  }

  @Nullable
  public Long getLongProperty(String name) {
    return null;
  }

  @Nullable
  public String getProperty(String name) {
    return null;
  }

  @Nullable
  public IcCubeActiveRequestManager.GviInfo getGviInfo(String sessionUUID) {
    return null;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public String getClientUUID() {
    return requestId.getClientUUID();
  }

  public Date getStartDate() {
    return startDate;
  }

  @Nullable
  public abstract String getSchema();

  @Nullable
  public abstract String getMdxForCancelReport();

  public boolean isMonitoredForTimeout() {
    // Timeout monitoring is tied to having a cancel-report MDX: a subclass that returns null from
    // getMdxForCancelReport is never monitored for timeout.
    return getMdxForCancelReport() != null;
  }

  public abstract boolean isUiMonitored();

  public abstract IcCubeRequestCategory getCategory();

  public abstract IcCubeRequestKind getKind();

  // reporting
  public abstract String getInternalTypeName();

  public abstract String getUserFriendlyTypeName();

  public String getTrackingInfo() {
    // Two spaces separate the parts, e.g. internal name "Mdx" and UUID "abc" give "Mdx  abc".
    return String.format("%s  %s", getInternalTypeName(), getClientUUID());
  }

  public abstract Logger getLogger();

  public abstract String getLoggerInfo();

  // compare
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // The exact runtime class must match, so two different subclasses sharing a client UUID are
    // still unequal.
    if (o == null || getClass() != o.getClass())
      return false;

    IcCubeRequest that = (IcCubeRequest) o;

    // Only the client UUID is compared; start date and completion state take no part, so equal
    // requests may differ in state.
    if (!getClientUUID().equals(that.getClientUUID()))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same client UUID as equals, keeping hashing consistent with equality in the maps
    // keyed by request.
    return getClientUUID().hashCode();
  }
}
