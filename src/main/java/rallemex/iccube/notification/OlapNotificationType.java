/*
 * Lists the kinds of notification: internal errors, license expiry warnings, server readiness,
 * schema load outcomes, partition load and unload events, and alerts.
 */
package rallemex.iccube.notification;

import java.io.Serializable;

public enum OlapNotificationType implements Serializable {
  INTERNAL_ERROR,
  LICENSE_EXPIRY_WARNING,
  SERVER_READY,
  SCHEMA_FULL_LOAD,
  SCHEMA_INCREMENTAL_LOAD,
  SCHEMA_INCREMENTAL_LOAD_DEACTIVATED,
  SCHEMA_INCREMENTAL_LOAD_ERROR,
  SCHEMA_FULL_LOAD_ERROR,
  SCHEMA_LOAD_ERROR,
  SCHEMA_LOAD_CANCELLED,
  SCHEMA_UNLOAD,
  SCHEMA_PARTITIONS_UNLOADED,
  SCHEMA_PARTITIONS_LOADED,
  SCHEMA_PARTITIONS_LOAD_FAILED,
  SCHEMA_PARTITIONS_LOAD_ERROR,
  ALERT
}
