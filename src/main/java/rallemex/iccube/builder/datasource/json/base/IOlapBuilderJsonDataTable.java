/*
 * Contract a JSON table meets so shared readers can fetch its documents and locate the rows inside
 * them.
 */
package rallemex.iccube.builder.datasource.json.base;

import com.google.gson.stream.JsonReader;

import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.function.Supplier;

public interface IOlapBuilderJsonDataTable<C extends IOlapBuilderJsonConnection> extends IOlapBuilderDataTableDef<C> {

    String[] getDocRoot();

    boolean tagMatchesError(String tag);

    /**
     * The row reader keeps calling the returned supplier until it yields null.
     */
    Supplier<JsonReader> executeRequest(OlapRuntimeContext context, C connection, int rowLimit);
}
