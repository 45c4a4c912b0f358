/*
 * Partition key for matching file names. It holds a string partition value and an extractor, and a
 * file matches when the extractor returns that same value for the file's name.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;

class OlapBuilderFileTablePartitionKey extends OlapBuilderAbstractTablePartitionKey {

	private final OlapBuilderBaseFileDataTable.PartitionExtractor partitioningExtractor;

	OlapBuilderFileTablePartitionKey(OlapBuilderBaseFileDataTable.PartitionExtractor partitioningExtractor, String partition) {
		super(OlapBuilderInputType.STRING, partition);
		this.partitioningExtractor = partitioningExtractor;
	}

	public boolean matches(String fileName) {
		try {
			String partition = getStrValue();
			return partition.equals(partitioningExtractor.extract(fileName));
		} catch (OlapBuilderErrorException ex) {
			// A name from which no partition can be extracted simply does not match.
			return false;
		}
	}

}
