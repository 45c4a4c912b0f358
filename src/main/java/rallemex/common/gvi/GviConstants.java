/*
 * Groups two nested enums, Param and Action, whose constants are spelled in camelCase, so name()
 * returns exactly that spelling and valueOf accepts only it.
 */
package rallemex.common.gvi;

public class GviConstants {
	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for any string that is not one
	 * of these names, so renaming a constant changes the text it matches.
	 */
	public static enum Param {
		action,
		auditReportPath,
		cellCountMax,
		chat,
		configuration,
		content,
		cube,
		description,
		ds,
		filter,
		folderOnly,
		id,
		initialSelection,
		jdbcDataSourceName,
		locale,
		longPolling,
		mdx,
		mdxDebug,
		mdxVersion,
		mode,
		name,
		nameTo,
		noAutoCancel,
		overwrite,
		path,
		pathTo,
		pattern,
		report,
		reportPath,
		reportState,
		requestReportUUID,
		requests,
		revisionNumber,
		root,
		rootVersion,
		schedule,
		schema,
		schemaDataUpdate,
		schemaName,
		script,
		serviceName,
		serviceParam,
		sql,
		tableFormat,
		tidyMaxRowCount,
		timeout,
		timeoutS,
		timestamp,
		title,
		type,
		userName,
		userNameCheck,
		userPassword,
		uuid,
		version,
		widgetUId,
		withoutSchemaInfo,
		withWidgetTemplates,
		windowUId,
		withAuthSchema,
		withImage
	}
	
	public static enum Action {
		aiWidgetChatCompletion,
		cancelActiveRequests,
		createGizmoFolder,
		deleteGizmo,
		deleteGizmoFolder,
		executeMdx,
		executeSql,
		fetchReportPatches,
		fetchReportState,
		getGizmo,
		getReportingMetaInfo,
		listGizmoNames,
		login,
		logout,
		moveGizmo,
		moveGizmoFolder,
		parseMdx,
		printReportBatchEx,
		saveGizmo,
		schemaDataUpdate,
		searchGizmoNames
	}
}
