package rallemex.iccube.olap.component.context;

import rallemex.iccube.common.OlapListener;

/**
 * Listener notified with one garbage collection's figures; the parameter names are the only
 * description of what each long carries.
 */
public interface IGCActivityListener extends OlapListener {
  // Called when garbage collection activity is reported.
  void onGCActivity(String gcId, long iCount, long duration, long bytesReclaimedBefore,
      long memoryReclaimedAfter);
}
