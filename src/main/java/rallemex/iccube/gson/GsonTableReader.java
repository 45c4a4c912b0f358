/*
 * Turns a stream of JSON objects into table rows whose values are placed by column index. The
 * constructor splits each column name on dots into a tree of Node keys, and init must then supply
 * a JsonReader, already positioned on the data, before nextRow is called. Each nextRow call pulls
 * one object from the reader, stepping into at most one enclosing array, and walks the tree over
 * that object to fill a fresh value array. A null row marks the end of the data.
 */
package rallemex.iccube.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class GsonTableReader {
	public static final Logger LOGGER = OlapLoggers.BUILDER;
	private final List<IOlapBuilderDataColumnDef> columnDefs;
	private JsonReader reader;
	/**
	 * True while the reader is inside the enclosing array of rows; a second BEGIN_ARRAY at that
	 * point, or an END_ARRAY outside it, is rejected.
	 */
	private boolean readingArray;
	private final Node parser;

	public GsonTableReader(List<IOlapBuilderDataColumnDef> columnDefs) {
		this.columnDefs = columnDefs;
		parser = Node.buildTree(columnDefs);
	}

	/**
	 * Must be called before nextRow; it also clears readingArray left over from a previous stream.
	 */
	public void init(JsonReader reader) {
		this.reader = reader;
		readingArray = false;
	}

	/**
	 * Returns null once the data is exhausted. Any exception, including those from toTableRow, is
	 * logged and rethrown as an IOException whose message names it and the object read, which is
	 * null when reading itself failed.
	 */
	public IOlapBuilderTableRow nextRow() throws IOException {
		JsonObject object = null;
		try {
			object = nextRowElement();
			return toTableRow(object);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new IOException("Error [" + e + "] parsing object : " + object);
		}
	}

	/**
	 * Skips array brackets and JSON nulls by recursing until it reaches an object, which it parses
	 * whole. END_DOCUMENT, END_OBJECT or NAME end the rows with null, and a bare string, number or
	 * boolean falls through to the throw.
	 */
	public JsonObject nextRowElement() throws IOException {
		JsonToken peek = reader.peek();
		switch(peek) {
			case BEGIN_ARRAY:
				if(readingArray) {// nested arrays of rows are not supported
					throw new CdShouldNotBeHereProgrammingException();
				}
				reader.beginArray();
				readingArray = true;

				// try next level
				return nextRowElement();

			case END_ARRAY:
				if(!readingArray) {// closing an array that was never opened
					throw new CdShouldNotBeHereProgrammingException();
				}
				reader.endArray();
				readingArray = false;

				// try next level
				return nextRowElement();
			case BEGIN_OBJECT:
				return Streams.parse(reader).getAsJsonObject();
			case NULL:
				reader.nextNull();

				// try next level
				return nextRowElement();
			case END_DOCUMENT:
			case END_OBJECT:
			case NAME:
				return null;
		}
		throw new CdShouldNotBeHereProgrammingException(peek.toString());
	}

	public IOlapBuilderTableRow toTableRow(JsonObject object) {
		return object == null ? null : parser.parse(object, columnDefs);
	}

	/**
	 * One segment of a dotted column name: the root has a null key, inner nodes have children, and
	 * a node holding a column is a leaf that reads its value from the JSON.
	 */
	private static class Node {
		private final String key;
		private final List<Node> children = new ArrayList<>();
		private IOlapBuilderDataColumnDef column;

		private Node(String key) {
			this.key = key;
		}

		private Optional<Node> lookupChild(String key) {
			return children.stream().filter(node -> node.key.equals(key)).findFirst();
		}

		/**
		 * For columns named a.b and c, the root gets children a and c, a gets child b, and b and c
		 * hold their columns.
		 */
		static Node buildTree(List<IOlapBuilderDataColumnDef> columns) {
			Node root = new Node(null);
			for(int i = 0; i < columns.size(); i++) {
				IOlapBuilderDataColumnDef columnDef = columns.get(i);
				String[] path = columnDef.getName().split("\\.");
				root.build(columnDef, path, 0);
			}
			return root;
		}

		private Node build(IOlapBuilderDataColumnDef column, String[] path, int posInPath) {
			boolean isLast = posInPath == path.length - 1;
			String key = path[posInPath];

			Optional<Node> lookupChild = lookupChild(key);
			if(lookupChild.isPresent()) {
				// A column whose full path already has a node, such as a repeated name or a after
				// a.b, is refused.
				if(isLast) {
					// should not happen, right ?
					throw new CdRuntimeException("should not be here : " + column.getName());
				} else {
					lookupChild.get().build(column, path, posInPath + 1);
				}
			} else {
				Node node = new Node(key);
				children.add(node);
				if(isLast) {
					node.column = column;
				} else {
					node.build(column, path, posInPath + 1);
				}
			}

			return this;
		}

		public IOlapBuilderTableRow parse(JsonObject jsonObject, List<IOlapBuilderDataColumnDef> columnDefs) {
			if(jsonObject == null){
				return null;
			}
			// The array spans the highest column index plus one, so indexes need not be dense;
			// slots of absent fields stay null.
			Object[] values = new Object[getIndexSize(columnDefs)];
			for(Node child : children){
				child.setValue(values, jsonObject);
			}
			return new OlapBuilderTableRow(values);
		}

		private int getIndexSize(List<IOlapBuilderDataColumnDef> columnDefs) {
			int i = 0;
			for(int j = 0; j < columnDefs.size(); j++) {
				IOlapBuilderDataColumnDef def = columnDefs.get(j);
				i = Math.max(i, def.getIndex() + 1);
			}
			return i;
		}

		/**
		 * An inner node looks up its own key in an object and hands the result to its children,
		 * and an array at any level is unrolled so each item is walked by the same node.
		 * Primitives or nulls reaching an inner node are ignored.
		 */
		private void setValue(Object[] values, JsonElement jsonElement) {
			if(column != null) {
				setValueInLeaf(values, jsonElement);
			} else if(jsonElement.isJsonArray()) {
				JsonArray array = jsonElement.getAsJsonArray();
				for(int i = 0; i < array.size(); i++) {
					JsonElement item = array.get(i);
					setValue(values, item);
				}
			} else if(jsonElement.isJsonObject()) {
				// it's an intermediate node in the tree
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				JsonElement json = jsonObject.get(key);
				if(json!=null) {
					for(Node child : children) {
						child.setValue(values, json);
					}
				}
			}
		}

		/**
		 * Worked case: leaf b of a.b given {"b":3} writes 3 into b's slot; given [{"b":1},{"b":2}]
		 * each item is handled in turn, which needs b to be an array column, as a second value in
		 * a simple column throws.
		 */
		private void setValueInLeaf(Object[] values, JsonElement jsonElement) {
			if(jsonElement.isJsonArray()){
				// case a sub-array has not been used in path, left array is merged in current row
				JsonArray array = jsonElement.getAsJsonArray();
				for(int i = 0; i < array.size(); i++) {
					JsonElement item = array.get(i);
					setValueInLeaf(values, item);
				}
				return;
			}
			// A primitive here is the parent's value itself rather than an object holding this
			// key, e.g. {"a":5} for column a.b, and is stored as this column's value.
			if(jsonElement.isJsonPrimitive()){
				setPrimitive(values, jsonElement.getAsJsonPrimitive());
				return;
			}

			if(jsonElement.isJsonObject()){
				// it's the leaf node that references one of the columns, for example "field"
				JsonObject jsonObject = jsonElement.getAsJsonObject();

				JsonElement element = jsonObject.get(key);
				if(element == null) {
					values[column.getIndex()] = null;
				} else {
					setValueInRow(values, element);
				}
				return;
			}
			throw new CdShouldNotBeHereProgrammingException("expected JSON object in tree : "+jsonElement);

		}

		/**
		 * JSON null leaves the slot unchanged, an array is accepted only for array columns and its
		 * items are stored one by one, nested arrays included, and an object is rejected.
		 */
		private void setValueInRow(Object[] rowValues, JsonElement element) {
			if(element.isJsonNull()){
				// the column is unchanged...
				return;
			}

			if(element.isJsonArray()){
				if(!column.isArray()){
					// this is an error: the structure of the json is not what is defined from columns
					throw new RuntimeException(" Column ["+column.getName()+"] is not marked as an array, but the json field is an array");
				}
				JsonArray jsonArray = element.getAsJsonArray();
				for(int i = 0; i < jsonArray.size(); i++) {
					JsonElement elt = jsonArray.get(i);
					setValueInRow(rowValues, elt);
				}
				return;
			}

			if(element.isJsonPrimitive()){
				setPrimitive(rowValues, element.getAsJsonPrimitive());
			} else {
				throw new CdShouldNotBeHereProgrammingException("unexpected JSON object in tree : "+element);
			}

		}

		/**
		 * Array columns collect each value in order into an Object[] grown by ArrayUtils.add from
		 * an empty array; a simple column takes one value and throws if its slot is already
		 * filled, e.g. two items of an array feeding the same non-array column.
		 */
		private void setPrimitive(Object[] rowValues, JsonPrimitive element) {
			Object value = GsonTableColumnBuilder.asComparable(column, element);
			if(value == null) {
				return;
			}
			int columnIndex = column.getIndex();
			Object existingValue = rowValues[columnIndex];
			if(column.isArray()){
				// the column has been defined as an array
				if(existingValue==null){
					rowValues[columnIndex] = new Object[0];
				}
				rowValues[columnIndex] = ArrayUtils.add((Object[])rowValues[columnIndex], value);
			} else {
				// the column is a simple column
				if(existingValue!=null){
					// a simple column must not receive several values from the json
					throw new CdShouldNotBeHereProgrammingException("");
				}
				rowValues[columnIndex] = value;
			}
		}
	}

}
