/*
 * Gson deserializer that reads the JSON "classID" field to pick the concrete column class,
 * MDX_MEMBERS for a members column and MDX_CELLS for a cells column, and then decodes the same
 * JSON object as that class.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;

import java.lang.reflect.Type;

public class OlapResMdxTidyMaterializedTableColumnDeserializer
        implements JsonDeserializer<OlapResMdxTidyMaterializedTableColumn> {

    @Override
    public OlapResMdxTidyMaterializedTableColumn deserialize(JsonElement jsonElement, Type type,
                                                             JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        JsonObject obj = jsonElement.getAsJsonObject();
        // The classID field must be present, because Gson's get returns null for a missing field
        // and getAsString is then called on it.
        String classID = obj.get("classID").getAsString();
        Class<? extends OlapResMdxTidyMaterializedTableColumn> clazz;
        if (TidyTableClassID.MDX_MEMBERS.name().equals(classID)) {
            clazz = OlapResMdxTidyMaterializedTableMembersColumn.class;
        } else if (TidyTableClassID.MDX_CELLS.name().equals(classID)) {
            clazz = OlapResMdxTidyMaterializedTableCellsColumn.class;
        } else {
            // Any other value, including a different letter case, aborts with a RuntimeException
            // that carries the value read.
            throw new RuntimeException("unexpected classID [" + classID + "]");
        }
        // A fresh Gson with no adapters registered decodes the concrete subclass by reflection, so
        // its nested fields are not routed back through this or any other custom deserializer.
        Gson gson = new GsonBuilder().create();
        // make shallow Gson decoding
        Object column = gson.fromJson(jsonElement, clazz);
        return (OlapResMdxTidyMaterializedTableColumn) column;
    }
}
