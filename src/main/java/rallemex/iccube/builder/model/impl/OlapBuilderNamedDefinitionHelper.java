/*
 * Static helpers that find an item in a list by its exact name, and that reorder a list in place
 * to follow a given list of names.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

abstract public class OlapBuilderNamedDefinitionHelper {

	public static<T1 extends IOlapBuilderNamedDef> boolean order(List<T1> items, List<String> orderedNames) {

		// The list is cleared and refilled only after every name has been found. On a size
		// mismatch or a missing name it returns false and leaves the list unchanged. A name
		// repeated in orderedNames adds the same item twice.
		if (items == null || items.size() != orderedNames.size())
			return false;

		List<T1> orderedItems = new ArrayList<>();
		for (String orderedName : orderedNames) {

			T1 item = getItem(items, orderedName);

			if (item == null)
				return false;

			orderedItems.add(item);
		}

		items.clear();
		items.addAll(orderedItems);

		return true;
	}

	public static<T1 extends IOlapBuilderNamedDef> @Nullable T1 getItem(List<T1> items, String name) {

		if (name == null)
			return null;

		for (T1 item : items) {

			String itemName = item.getName();
			// The scan stops with null at the first item that has a null name, even when a later
			// item would match.
			if (itemName == null)
				return null;

			if (itemName.equals(name))
				return item;
		}

		return null;
	}
}
