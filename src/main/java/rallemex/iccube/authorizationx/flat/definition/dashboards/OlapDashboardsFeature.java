/*
 * Lists the dashboard console and editor features that a role can be denied; the parser maps each
 * definition line to one of these constants by its exact name.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

public enum OlapDashboardsFeature {

  ConsoleOpenDashboard,
  ConsoleOpenApplication,
  EditorNewDashboard,
  EditorExportDashboard,
  EditorCloseDashboard,
  EditorNewWidget,
  EditorMoveWidget,
  EditorFrontBackWidget,
  EditorAlignWidget,
  EditorResizeWidget,
  EditorCopyPasteWidget,
  EditorDeleteWidget,
  EditorSettingsInteraction,
  EditorSettingsBox,
  ;
}
