/*
 * Base for tidy tables written as JSON, with overloads that write one named string, long or
 * boolean field through a Gson JsonWriter; each call needs a JSON object already open on the
 * writer.
 */
package rallemex.iccube.olap.entity.result.tidy;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class OlapResSerializableTidyTable {

   public void serialize(JsonWriter w, String name, String value) throws IOException {
      w.name(name);
      w.value(value);
   }

   public void serialize(JsonWriter w, String name, long value) throws IOException {
      w.name(name);
      w.value(value);
   }

   public void serialize(JsonWriter w, String name, boolean value) throws IOException {
      w.name(name);
      w.value(value);
   }
}
