/*
 * Contract that makes the JSON connection read many files matching a filter instead of one.
 */
package rallemex.iccube.builder.datasource.file.json;

import java.util.function.Predicate;

interface IBuilderMultiFile
{
	boolean isSorted();

	Predicate<String> fileFilter();
}
