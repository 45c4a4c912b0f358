/*
 * Caption, name, unique name and depth of a result level.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;

import java.util.Locale;

public interface IResLevel {
	String getCaption(Locale locale, OlapNameContext nameContext);

	String getName(OlapNameContext nameContext);

	String getUniqueName(OlapNameContext nameContext);

	int getDepth();
}
