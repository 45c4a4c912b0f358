/*
 * Turns a JSON object into a query metadata map, one entry per property, converting each value
 * with toValue. Primitives and nulls are converted here, while nested objects and arrays are
 * passed back to Gson's context as plain Object.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Decodes the query metadata map: strings and booleans as they are, whole numbers (like the
 * timestamps) as Long and other numbers as Double; anything else is left to Gson.
 */
public class OlapResMdxTidyMaterializedTableQueryDeserializer
        implements JsonDeserializer<OlapResMdxTidyMaterializedTableQuery> {

    @Override
    public OlapResMdxTidyMaterializedTableQuery deserialize(JsonElement jsonElement, Type type,
                                                            JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        OlapResMdxTidyMaterializedTableQuery query = new OlapResMdxTidyMaterializedTableQuery();
        for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
            // Keys are taken as they are. Each value is converted on its own, so one property's
            // type never affects another.
            query.put(entry.getKey(), toValue(entry.getValue(), jsonDeserializationContext));
        }
        return query;
    }

    private static Object toValue(JsonElement value, JsonDeserializationContext context) {
        // A JSON null keeps its key in the map with a null value.
        if (value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                // 3.0 and 1700000000000 pass this test and become Long, while 2.5 stays Double.
                // Infinity is excluded because rint returns it unchanged, and NaN fails the
                // equality and stays Double.
                if (number == Math.rint(number) && !Double.isInfinite(number)) {
                    // The long is read from the primitive itself rather than cast from the double.
                    return primitive.getAsLong();
                }
                return number;
            }
            // Only strings are left at this point and are returned as text.
            return primitive.getAsString();
        }
        // Objects and arrays are handed back to Gson as Object.
        return context.deserialize(value, Object.class);
    }
}
