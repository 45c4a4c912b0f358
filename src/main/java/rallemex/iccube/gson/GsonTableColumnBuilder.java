package rallemex.iccube.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Generates top-columns from the JSON streamReader
 */
public class GsonTableColumnBuilder {

	/**
	 * Builds the column names from json objects in the stream.
	 * Stops after scanning <code>itemLimit</code> elements unless <code>itemLimit</code> is <code>-1</code>
	 * @throws IOException
	 *             read error or unexpected JSON
	 */
	public static List<IOlapBuilderDataColumnDef> getColumns(JsonReader stream,
															 String[] docRoot,
															 Predicate<String> isErrorTag,
															 int itemLimit) throws IOException {
		// A malformed document is reported as a builder error rather than a plain IOException; any
		// other IOException propagates unchanged.
		try {
			JsonToken token;
			try {
				GsonUtils.advanceStream(stream, docRoot, isErrorTag);
				token = stream.peek();
			} catch(EOFException ok) {
				// empty file
				return Collections.emptyList();
			}
			// An object at the root yields one column per primitive leaf, named by its dotted
			// path, e.g. {"a":{"b":1}} gives column "a.b" of type DOUBLE.
			if(token == JsonToken.BEGIN_OBJECT) {// Object type case
				JsonElement jsonElement = JsonParser.parseReader(stream);
				return addElement("", jsonElement, false);
			} else if(token == JsonToken.BEGIN_ARRAY) {// Array of objects type case
				// A set removes columns repeated across items, so the result order follows the set
				// and not the order in the file.
				Set<IOlapBuilderDataColumnDef> setColumns = new HashSet<>();
				stream.beginArray();
				int i = 0;
				while(stream.peek() != JsonToken.END_ARRAY) {
					JsonElement jsonElement = JsonParser.parseReader(stream);

					List<IOlapBuilderDataColumnDef> itemCols = addElement("", jsonElement, false);
					setColumns.addAll(itemCols);

					// Only non-null items and null items alike count toward the limit; a limit of
					// 0 still scans the first item because the check runs after it.
					if(itemLimit != -1) {
						i++;
						if(i >= itemLimit) break;
					}
				}
				return new ArrayList<>(setColumns);
			} else if(token == JsonToken.END_DOCUMENT) {
				return Collections.emptyList();
			}
		} catch(MalformedJsonException ex) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.MALFORMED_JSON_EXCEPTION, ex.getMessage());
		}
		// Reached only for a root that is a primitive or null; it is parsed just to put its text
		// in the exception message.
		JsonElement jsonElement = JsonParser.parseReader(stream);
		throw new IOException("unexpected JSON : "+jsonElement.toString());
	}

	/**
	 * Recursive call to add the element to columns names
	 *
	 * @param parentName
	 *            String representing parent tree of current element
	 * @param element
	 *            element to add to columns map
	 * @param isArrayElement
	 *            whether the element lies inside a JSON array
	 */
	private static List<IOlapBuilderDataColumnDef> addElement(String parentName, JsonElement element, boolean isArrayElement) {
		List<IOlapBuilderDataColumnDef> list = new ArrayList<>();
		if(element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			for(Map.Entry<String, JsonElement> entry : object.entrySet()) {
				// Prepend parent name to current name
				List<IOlapBuilderDataColumnDef> cols = addElement(parentName + (parentName.isEmpty() ? "" : ".") + entry.getKey(),
						entry.getValue(),
						isArrayElement);
				list.addAll(cols);
			}
		} else if(element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			// An empty array adds no column, so a field that is only ever [] in the sample stays
			// unknown.
			if(array.size() > 0) {
				// merge the columns of all the array items
				Set<IOlapBuilderDataColumnDef> cols_ = new HashSet<>();
				for(int i = 0; i < array.size(); i++) {
					JsonElement jsonElement = array.get(i);
					// Items share the parent name, so [{"x":1},{"x":2}] gives one column "x"
					// flagged as an array element, once the set has merged the duplicates.
					List<IOlapBuilderDataColumnDef> cols = addElement(parentName, jsonElement, true);
					cols_.addAll(cols);
				}
				list.addAll(cols_);
			}
		} else if(element.isJsonPrimitive()) {
			JsonPrimitive primitive = element.getAsJsonPrimitive();
			// The flag sticks for everything below an array, so a primitive anywhere inside an
			// array becomes an array column.
			list.add(new OlapBuilderDataColumn(getSimpleType(primitive), "JSON", parentName, isArrayElement));
		} else if(element.isJsonNull()) {
			// do nothing
		} else {
			throw new CdShouldNotBeHereProgrammingException(element.toString());
		}
		return list;
	}

	/**
	 * Gets the type of an JSON (Primitive) object
	 * @param value
	 *            json value
	 * @return type of the primitive
	 */
	private static OlapBuilderInputType getSimpleType(JsonPrimitive value) {
		// numbers are doubles, booleans are booleans, anything else is a string
		if(value.isNumber()) {
			return OlapBuilderInputType.DOUBLE;
		} else if(value.isBoolean()) {
			return OlapBuilderInputType.BOOLEAN;
		} else {
			return OlapBuilderInputType.STRING;
		}
	}

	/**
	 * Returns null only for JSON null; numbers keep the Number Gson holds rather than being
	 * converted to the column type.
	 */
	@Nullable
	static Object asComparable(IOlapBuilderDataColumnDef column, JsonPrimitive jsonPrimitive) {
		// ignore the type of the column
		if(jsonPrimitive.isJsonNull()) {
            return null;
        } else if(jsonPrimitive.isBoolean()) {
			return jsonPrimitive.getAsBoolean();
		} else if(jsonPrimitive.isNumber()) {
			return jsonPrimitive.getAsNumber();
		} else {
			return jsonPrimitive.getAsString();
		}
	}

}
