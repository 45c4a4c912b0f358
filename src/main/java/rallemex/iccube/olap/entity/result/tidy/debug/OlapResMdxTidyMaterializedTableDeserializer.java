/*
 * Decodes a whole materialized tidy table from JSON, using a Gson instance that sends query and
 * column fields through their own deserializers so those polymorphic fields land on their concrete
 * classes.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class OlapResMdxTidyMaterializedTableDeserializer
        implements JsonDeserializer<OlapResMdxTidyMaterializedTable> {

    @Override
    public OlapResMdxTidyMaterializedTable deserialize(JsonElement jsonElement, Type type,
                                                       JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        // A new Gson is built on each call, and its adapters are keyed on the exact query and
        // column base types, so only fields declared with those types use them.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(OlapResMdxTidyMaterializedTableQuery.class, new OlapResMdxTidyMaterializedTableQueryDeserializer())
                .registerTypeAdapter(OlapResMdxTidyMaterializedTableColumn.class, new OlapResMdxTidyMaterializedTableColumnDeserializer())
                .create();
        // make a deep Gson decoding
        Object table = gson.fromJson(jsonElement, OlapResMdxTidyMaterializedTable.class);
        return (OlapResMdxTidyMaterializedTable) table;
    }
}
