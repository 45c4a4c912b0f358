/*
 * Naming contract for entities: a caption and a name per name context, a unique name, and a
 * description that defaults to null.
 */
package rallemex.iccube.olap.util;

import rallemex.iccube.olap.component.naming.OlapNameContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface OlapNameIdentifiable extends OlapIdentifiable {

  String getCaption(Locale locale, OlapNameContext nameContext);

  default @Nullable String getDescription(Locale locale) {
    return null;
  }

  String getName(OlapNameContext nameContext);

  String getUniqueName(OlapNameContext nameContext);
}
