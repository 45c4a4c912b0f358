/*
 * Answers, for one role, whether a named application or an application feature is permitted,
 * either as a boolean query or as an assert method that throws an authorization exception. Nearly
 * every check goes through isApplicationEnabled or isApplicationFeatureEnabled, which return true
 * at once under full control and otherwise look up the application entry by exact name in the list
 * given at construction. An application counts as enabled when its entry has at least one
 * authorized feature, while a feature check needs that exact feature name. Some report checks add
 * implications on top, such as administrator implying editor and editor implying reader. The
 * get...JavascriptInfo methods turn the first authorized feature of an application into a short
 * label.
 */
package rallemex.iccube.authorization.permissions.applications;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationApplicationException;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

/**
 * Holds one role's application permissions. All fields are final and set only by the constructors,
 * so an instance answers the same way on every call as long as its list is not changed elsewhere.
 */
public class OlapRoleApplicationPermissions {

  //=========================================
  // data
  //=========================================

  public final static OlapRoleApplicationPermissions FULL_CONTROL = new OlapRoleApplicationPermissions();

  /**
   * When true, every is/assert check passes except gadget rename, and applications is null.
   * getExistingApplication may therefore only be reached when this is false, and each caller tests
   * it before the lookup.
   */
  private final boolean fullControl;

  /**
   * One entry per application, matched by getAppName; the first match wins if names repeat. Any
   * application that is queried must have an entry, even an empty one, or the lookup throws
   * CdProgrammingException instead of answering false.
   */
  private final List<OlapRoleApplicationFeaturePermissions> applications;

  /**
   * Free-form label that is only written to the error log when an application lookup fails; the
   * full-control instance uses "full-control".
   */
  private final String debug;

  //=========================================
  // constructors
  //=========================================

  protected OlapRoleApplicationPermissions() {
    // Used for the shared FULL_CONTROL instance; leaves applications null because the fullControl
    // flag answers every check first.
    this.debug = "full-control";
    this.fullControl = true;
    this.applications = null;
  } // end OlapRoleApplicationPermissions()

  /**
   * The list reference is stored as passed, without a copy or null check, so later changes to it
   * are seen by every check.
   */
  public OlapRoleApplicationPermissions(String debug, List<OlapRoleApplicationFeaturePermissions> applications) {
    this.debug = debug;
    this.fullControl = false;
    this.applications = applications;
  } // OlapRoleApplicationPermissions()

  //=========================================
  // reporting
  //=========================================

  public boolean isReportingEnabled() {
    // Passes when app.reportDashboard has any authorized feature, so it gives the same answer as
    // isReportDashboardReaderEnabled.
    return isApplicationEnabled("app.reportDashboard");
  } // end isReportingEnabled()

  //=========================================
  // monitoring
  //=========================================

  public boolean isMonitoringEnabled() {
    // Application-level check: any feature under app.monitoring is enough, whereas the feature
    // checks below each need their own name. With features [app.monitoring.schemas], this returns
    // true but isMonitoringCountersEnabled returns false.
    return isApplicationEnabled("app.monitoring");
  } // end isMonitoringEnabled()

  public void assertMonitoringEnabled() throws OlapRoleAuthorizationException {
    // Throws OlapRoleAuthorizationApplicationException carrying only the application name.
    assertApplicationEnabled("app.monitoring");
  } // end assertMonitoringEnabled()

  public boolean isMonitoringCountersEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.counters");
  } // end isMonitoringCountersEnabled()

  public void assertMonitoringCountersEnabled() throws OlapRoleAuthorizationException {
    // Throws OlapRoleAuthorizationApplicationFeatureException carrying both the application and
    // the feature name.
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.counters");
  } // end assertMonitoringCountersEnabled()

  public boolean isMonitoringSchemasEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.schemas");
  } // end isMonitoringSchemasEnabled()

  public void assertMonitoringSchemasEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.schemas");
  } // end assertMonitoringSchemasEnabled()

  public boolean isMonitoringRequestsEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.requests");
  } // end isMonitoringRequestsEnabled()

  public void assertMonitoringRequestsEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.requests");
  } // end assertMonitoringRequestsEnabled()

  public boolean isMonitoringUsersEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.users");
  } // end isMonitoringUsersEnabled()

  public void assertMonitoringUsersEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.users");
  } // end assertMonitoringUsersEnabled()

  public boolean isMonitoringRolesEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.roles");
  } // end  isMonitoringRolesEnabled()

  public void assertMonitoringRolesEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.roles");
  } // end assertMonitoringRolesEnabled()

  public boolean isMonitoringPluginsEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.plugins");
  } // end isMonitoringPluginsEnabled()

  public void assertMonitoringPluginsEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.plugins");
  } // end assertMonitoringPluginsEnabled()

  public boolean isMonitoringServicesEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.services");
  } // end isMonitoringServicesEnabled()

  public void assertMonitoringServicesEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.services");
  } // end assertMonitoringServicesEnabled()

  public boolean isMonitoringConfigurationEnabled() {
    return isApplicationFeatureEnabled("app.monitoring", "app.monitoring.configuration");
  } // end isMonitoringConfigurationEnabled()

  public void assertMonitoringConfigurationEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.monitoring", "app.monitoring.configuration");
  } // end assertMonitoringConfigurationEnabled()

  /**
   * Alert, builder and MDX IDE are each looked up as separate applications, so the role list needs
   * an entry for each of them.
   */
  public boolean isAlertEnabled() {
    return isApplicationEnabled("app.alert");
  } // end isAlertEnabled()

  public void assertAlertEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.alert");
  } // end assertAlertEnabled()

  public boolean isBuilderEnabled() {
    return isApplicationEnabled("app.builder");
  } // end isBuilderEnabled()

  public void assertBuilderEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.builder");
  } // end assertBuilderEnabled()

  public boolean isMdxIdeEnabled() {
    return isApplicationEnabled("app.mdxIde");
  } // end isMdxIdeEnabled()

  public void assertMdxIdeEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.mdxIde");
  } // end assertMdxIdeEnabled()

  //=========================================
  // report document management
  //=========================================

  public boolean isReportDocManagementEnabled() {
    return isApplicationEnabled("app.reportDocManagement");
  } // end isReportDocManagementEnabled()

  public void assertReportDocManagementEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.reportDocManagement");
  } // end assertReportDocManagementEnabled()

  public boolean isReportDocManagementReaderEnabled() {
    // Reader is granted by any of three routes. With features
    // [app.reportDocManagement.administrator], administrator is true, so editor is true and
    // therefore reader is true, even though the reader feature is absent.
    return isReportDocManagementEditorEnabled() ||
        isReportDocManagementAdministratorEnabled() ||
        isApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.reader");
  } // end isReportDocManagementReaderEnabled()

  public void assertReportDocManagementReaderEnabled() throws OlapRoleAuthorizationException {
    if (!isReportDocManagementReaderEnabled()) {
      // The exception is built here directly because the reader check combines three conditions;
      // it names the reader feature whichever route was missing.
      throw new OlapRoleAuthorizationApplicationFeatureException("app.reportDocManagement",
          "app.reportDocManagement.reader");
    }
  } // end assertReportDocManagementReaderEnabled()

  public boolean isReportDocManagementEditorEnabled() {
    // Editor is granted by the administrator feature or by the editor feature itself.
    // Administrator sits at the top of this chain and is implied by nothing.
    return isReportDocManagementAdministratorEnabled() ||
        isApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.editor");
  } // end isReportDocManagementEditorEnabled()

  public void assertReportDocManagementEditorEnabled() throws OlapRoleAuthorizationException {
    if (!isReportDocManagementEditorEnabled()) {
      throw new OlapRoleAuthorizationApplicationFeatureException(
          "app.reportDocManagement",
          "app.reportDocManagement.editor");
    }
  } // end assertReportDocManagementEditorEnabled()

  public boolean isReportDocManagementAdministratorEnabled() {
    // Needs the exact administrator feature; reader or editor grants never imply it.
    return isApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.administrator");
  } // end isReportDocManagementAdministratorEnabled()

  public void assertReportDocManagementAdministratorEnabled() throws OlapRoleAuthorizationException {
    assertApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.administrator");
  } // end assertReportDocManagementAdministratorEnabled()


  /**
   * Passes in exactly the cases where isReportDocManagementEditorEnabled is true, because editor
   * already covers administrator. When both are false, the nested assert always fails and throws
   * naming the editor feature.
   */
  public void assertReportDocManagementWriterEnabled() throws OlapRoleAuthorizationException {
    // fast check first
    if (!fullControl) {
      // protect only if not editor or administrator
      if (!isReportDocManagementEditorEnabled() && !isReportDocManagementAdministratorEnabled()) {
        // check if write-document exists
        assertApplicationFeatureEnabled("app.reportDocManagement", "app.reportDocManagement.editor");
        // cannot exit, exception was raised
      } // end if
    } // end if
  } // end assertReportDocManagementWriterEnabled()

  //=========================================
  // report dashboard
  //=========================================

  public boolean isReportDashboardReaderEnabled() {
    // Full control has no application list, so it must return before the lookup.
    if (fullControl) {
      return true;
    } // end if

    String appName = "app.reportDashboard";
    OlapRoleApplicationFeaturePermissions app = getExistingApplication(appName);
    List<String> features = app.getAuthorizedFeatureNames();
    // Any authorized dashboard feature, whether reader, readerSave, editorReader or editor, counts
    // as reader access.
    return !features.isEmpty();
  } // end isReportDashboardReaderEnabled()

  public void assertReportDashboardReaderEnabled() throws OlapRoleAuthorizationException {
    String appName = "app.reportDashboard";
    if (!isReportDashboardReaderEnabled()) {
      // The exception names the reader feature even though any dashboard feature would have been
      // accepted.
      throw new OlapRoleAuthorizationApplicationFeatureException(appName, "app.reportDashboard.reader");
    } // end if
  } // end assertReportDashboardReaderEnabled()

  public void assertReportDashboardWriterEnabled() throws OlapRoleAuthorizationException {
    String appName = "app.reportDashboard";
    // Under full control both lookups return true without touching the list, so they are safe to
    // call before fullControl is tested below.
    boolean readerSave = isApplicationFeatureEnabled(appName, "app.reportDashboard.readerSave");
    boolean editor = isApplicationFeatureEnabled(appName, "app.reportDashboard.editor");
    // Only readerSave or editor allow writing; reader or editorReader alone do not. With features
    // [app.reportDashboard.editorReader], enabled is false and the exception names the editor
    // feature.
    boolean enabled = fullControl || readerSave || editor;
    if (!enabled) {
      throw new OlapRoleAuthorizationApplicationFeatureException(appName, "app.reportDashboard.editor");
    } // end if
  } // end assertReportDashboardWriterEnabled

  //=========================================
  // gadget
  //=========================================

  public boolean isReportGadgetWriterEnabled(boolean isForRename) {
    String appName = "app.reportGadget";
    // A rename is refused in every case, including under full control:
    // FULL_CONTROL.isReportGadgetWriterEnabled(true) returns false, and the assert version then
    // throws.
    if (isForRename) {
      return false;
    }
    return fullControl || isApplicationFeatureEnabled(appName, "app.reportGadget.writer");
  } // end isReportGadgetWriterEnabled

  public void assertReportGadgetWriterEnabled(boolean isForRename) throws OlapRoleAuthorizationException {
    String appName = "app.reportGadget";
    // Delegates to the boolean check, so the rename refusal also makes this throw.
    if (!isReportGadgetWriterEnabled(isForRename)) {
      throw new OlapRoleAuthorizationApplicationFeatureException(appName, "app.reportGadget.writer");
    } // end if
  } // end assertReportGadgetWriterEnabled()

  //=========================================
  // dashboards application
  //=========================================

  public boolean isReportDashboardApplicationWriterEnabled(boolean isForCreate) {
    String appName = "app.reportDashboardApplication";

    // Creating needs the full writer feature, while other writes also accept writer_limited. With
    // features [app.reportDashboardApplication.writer_limited], isForCreate=true gives false and
    // isForCreate=false gives true.
    if (isForCreate) {
      return fullControl || isApplicationFeatureEnabled(appName, "app.reportDashboardApplication.writer");
    } // end if

    return fullControl || isApplicationFeatureEnabled(appName, "app.reportDashboardApplication.writer") ||
        isApplicationFeatureEnabled(appName, "app.reportDashboardApplication.writer_limited");
  } // end isReportDashboardApplicationWriterEnabled

  public void assertReportDashboardApplicationWriterEnabled(boolean isForCreate) throws OlapRoleAuthorizationException {
    String appName = "app.reportDashboardApplication";
    if (!isReportDashboardApplicationWriterEnabled(isForCreate)) {
      // The exception always names the writer feature, also when writer_limited would have been
      // enough for a non-create write.
      throw new OlapRoleAuthorizationApplicationFeatureException(appName, "app.reportDashboardApplication.writer");
    } // end if
  } // end assertReportDashboardApplicationWriterEnabled()

  public boolean isReportDashboardApplicationCreateEnabled() {
    String appName = "app.reportDashboardApplication";
    // Gives the same answer as isReportDashboardApplicationWriterEnabled(true).
    return fullControl || isApplicationFeatureEnabled(appName, "app.reportDashboardApplication.writer");
  } // end isReportDashboardApplicationCreateEnabled

  public void assertReportDashboardApplicationCreatedEnabled() throws OlapRoleAuthorizationException {
    String appName = "app.reportDashboardApplication";
    if (!isReportDashboardApplicationCreateEnabled()) {
      throw new OlapRoleAuthorizationApplicationFeatureException(appName, "app.reportDashboardApplication.writer");
    } // end if
  } // end assertReportDashboardApplicationCreatedEnabled()

  //=========================================
  // dashboards data-sources
  //=========================================

  public boolean isReportDashboardDataSourcesWriterEnabled() {
    String appName = "app.reportDashboardDataSources";
    // Any authorized feature under app.reportDashboardDataSources counts as write access; there is
    // no assert counterpart.
    return isApplicationEnabled(appName);
  } // end isReportDashboardDataSourcesWriterEnabled

  //=========================================
  // xmla
  //=========================================

  public boolean isXmlaEnabled() {
    // Application-level check: any authorized xmla feature is enough.
    return isApplicationEnabled("app.xmla");
  } // end isXmlaEnabled()

  public void assertXmlaEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.xmla");
  } // end assertXmlaEnabled()

  //=========================================
  // gvi
  //=========================================

  public boolean isGviEnabled() {
    // Application-level check: any authorized gvi feature is enough.
    return isApplicationEnabled("app.gvi");
  } // end isGviEnabled()

  public void assertGviEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.gvi");
  } // end assertGviEnabled()

  //=========================================
  // ux
  //=========================================

  public boolean isUxEnabled() {
    // Application-level check: any authorized ux feature is enough.
    return isApplicationEnabled("app.ux");
  } // end isUxEnabled()

  public void assertUxEnabled() throws OlapRoleAuthorizationException {
    assertApplicationEnabled("app.ux");
  } // end assertUxEnabled()

  //=========================================
  // javascripts infos
  //=========================================

  public String getDashboardJavascriptInfo() {
    // Only the first authorized feature decides the label, so list order matters: features
    // [app.reportDashboard.reader, app.reportDashboard.editor] give "reader". An empty list gives
    // "", and a name outside the four known ones throws CdProgrammingException.
    if (fullControl) {
      return "editor";
    } // end if

    OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboard");
    List<String> features = perms.getAuthorizedFeatureNames();
    if (!features.isEmpty()) {
      String feature = features.get(0);
      if ("app.reportDashboard.reader".equals(feature)) {
        return "reader";
      } // end if
      if ("app.reportDashboard.readerSave".equals(feature)) {
        return "readerSave";
      } // end if
      if ("app.reportDashboard.editorReader".equals(feature)) {
        return "editorReader";
      } // end if
      if ("app.reportDashboard.editor".equals(feature)) {
        return "editor";
      } // end if
      throw new CdProgrammingException("internal error : unsupported dashboards feature [" + feature + "]");
    } // end if
    return "";
  } // end getDashboardJavascriptInfo()

  /**
   * Same scheme for gadgets: full control gives "writer", an empty list gives "", and only the
   * writer feature is accepted as the first entry.
   */
  public String getGadgetJavascriptInfo() {
    if (fullControl) {
      return "writer";
    } // end if

    OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportGadget");
    List<String> features = perms.getAuthorizedFeatureNames();
    if (!features.isEmpty()) {
      String feature = features.get(0);
      if ("app.reportGadget.writer".equals(feature)) {
        return "writer";
      } // if
      throw new CdProgrammingException("internal error : unsupported gadget feature [" + feature + "]");
    } // end if
    return "";
  } // end getGadgetJavascriptInfo()

  /**
   * writer_limited is tested before writer, but only the first feature is ever read, so the order
   * of these tests does not change the result.
   */
  public String getDashboardApplicationJavascriptInfo() {
    if (fullControl) {
      return "writer";
    } // end if

    OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardApplication");
    List<String> features = perms.getAuthorizedFeatureNames();
    if (!features.isEmpty()) {
      String feature = features.get(0);
      if ("app.reportDashboardApplication.writer_limited".equals(feature)) {
        return "writer_limited";
      } // if
      if ("app.reportDashboardApplication.writer".equals(feature)) {
        return "writer";
      } // if
      throw new CdProgrammingException("internal error : unsupported dashboards application feature [" + feature + "]");
    } // end if
    return "";
  } // end getDashboardApplicationJavascriptInfo()

  /**
   * Same scheme for data sources: "writer" under full control or when writer is the first feature,
   * "" when none, and an exception for any other name.
   */
  public String getDashboardDataSourcesJavascriptInfo() {
    if (fullControl) {
      return "writer";
    } // end if

    OlapRoleApplicationFeaturePermissions perms = getExistingApplication("app.reportDashboardDataSources");
    List<String> features = perms.getAuthorizedFeatureNames();
    if (!features.isEmpty()) {
      String feature = features.get(0);
      if ("app.reportDashboardDataSources.writer".equals(feature)) {
        return "writer";
      } // if
      throw new CdProgrammingException("internal error : unsupported dashboards data-sources feature [" + feature + "]");
    } // end if
    return "";
  } // end getDashboardDataSourcesJavascriptInfo()

  //=========================================
  // internal
  //=========================================

  private boolean isApplicationEnabled(String applicationName) {
    // Under full control applications is null, so this return must stay ahead of the lookup.
    if (fullControl) {
      return true;
    }
    OlapRoleApplicationFeaturePermissions application = getExistingApplication(applicationName);
    // Enabled means the application entry exists and has at least one authorized feature. A
    // missing entry throws rather than returning false.
    return !application.getAuthorizedFeatureNames().isEmpty();
  } // end isApplicationEnabled

  private void assertApplicationEnabled(String applicationName) throws OlapRoleAuthorizationException {
    if (!isApplicationEnabled(applicationName)) {
      throw new OlapRoleAuthorizationApplicationException(applicationName);
    } // end if
  } // end assertApplicationEnabled()

  private boolean isApplicationFeatureEnabled(String applicationName, String featureName) {
    // The same full-control guard as in isApplicationEnabled, needed because the lookup below
    // cannot run with a null list.
    if (fullControl) {
      return true;
    }
    OlapRoleApplicationFeaturePermissions application = getExistingApplication(applicationName);
    // List.contains compares names with equals, so the feature name must match exactly, case
    // included.
    return application.getAuthorizedFeatureNames().contains(featureName);
  } // end isApplicationFeatureEnabled

  private void assertApplicationFeatureEnabled(String applicationName, String featureName) throws OlapRoleAuthorizationException {
    if (!isApplicationFeatureEnabled(applicationName, featureName)) {
      throw new OlapRoleAuthorizationApplicationFeatureException(applicationName, featureName);
    } // end if
  } // end assertApplicationFeatureEnabled()

  /**
   * Linear scan that returns the first entry whose name equals the argument, comparing
   * case-sensitively with String.equals.
   */
  private OlapRoleApplicationFeaturePermissions getExistingApplication(String applicationName) {
    for (OlapRoleApplicationFeaturePermissions application : applications) {
      // case sensitive ???
      if (application.getAppName().equals(applicationName)) {
        return application;
      } // end if
    } // end for

    // Before failing, writes the debug label, the entry count and every application name to the
    // authorization log so the incomplete role list can be traced.
    OlapLoggers.AUTHORIZATION.error("application   dbg : " + debug);
    OlapLoggers.AUTHORIZATION.error("application count : " + applications.size());
    for (OlapRoleApplicationFeaturePermissions application : applications) {
      OlapLoggers.AUTHORIZATION.error("application       : " + application.getAppName());
    } // end for

    // A missing application is treated as a programming error, not as a denial, so even the
    // boolean is... checks propagate this exception.
    throw new CdProgrammingException("missing application [" + applicationName + "] permission");
  } // end getExistingApplication()

  //=========================================
  // big brother
  //=========================================

  public boolean isBigBrotherEnabled() {
    // Passes exactly when the app.monitoring.counters feature is authorized, or under full
    // control.
    return isMonitoringCountersEnabled();
  } // isBigBrotherEnabled()

} // end OlapRoleApplicationPermissions
