/*
 * Helpers that locate a nested part of a JSON document by a path of keys, either by moving a
 * streaming JsonReader forward or by walking an already parsed element.
 */
package rallemex.iccube.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;

import java.io.IOException;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Json utilities
 */
public abstract class GsonUtils {
	/**
	 * Advance the stream so next peek gives required object. Throws IOException if the specified path cannot be reached
	 */
	public static void advanceStream(JsonReader stream, @Nullable String[] root) throws IOException {
		advanceStream(stream, root, null);
	}

	/**
	 * Leaves the reader on the value of the last key. For root ["data","rows"] and
	 * {"meta":1,"data":{"rows":[]}}, it opens the outer object, skips meta, matches data, opens
	 * that object and matches rows, so the next peek returns BEGIN_ARRAY.
	 */
	public static void advanceStream(JsonReader stream, @Nullable String[] root, @Nullable Predicate<String> isErrorTag) throws IOException {
		if(root == null || root.length == 0) {
			return;
		}

		JsonToken token;
		String path = "";
		for(String key : root) {
			token = stream.peek();
			if(token != JsonToken.BEGIN_OBJECT) {
				throw new IOException("Nested object structure expected for root got : " + token.name());
			}

			stream.beginObject();

			// now searching for the expected tag
			boolean found = false;
			while(stream.peek() == JsonToken.NAME) {
				String tag = stream.nextName();
				if(key.equals(tag)) {
					// path holds only the keys matched so far, for the error message.
					path = path.isEmpty() ? key : path + "." + key;
					found = true;
					break;
				} else {
					// A non-matching name that the predicate marks as an error has its value
					// parsed and reported instead of skipped.
					if(isErrorTag != null && isErrorTag.test(tag)){
						JsonElement jsonElement = JsonParser.parseReader(stream);
						// got an error tag, so throw an exception with the error part content
						throw new OlapBuilderErrorException(OlapBuilderErrorCode.JSON_FILE_WITH_ERROR, tag, jsonElement.toString());
					}
					stream.skipValue();
				}
			}

			if(!found) {
				throw new IOException("No matching key [" + key + "] in path " + path);
			}
		}

	}

	/**
	 * Returns null as soon as a key is absent or a non-object is met; a null root returns the
	 * element itself.
	 */
	@Nullable
	public static JsonElement get(JsonElement element, String[] root) {
		if(root != null) {
			for(String s : root) {
				if(element.isJsonObject()) {
					element = element.getAsJsonObject().get(s);
					if(element == null) {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		return element;
	}
}
