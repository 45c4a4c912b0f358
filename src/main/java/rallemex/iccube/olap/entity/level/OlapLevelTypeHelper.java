package rallemex.iccube.olap.entity.level;

import rallemex.common.collection.CdPair;
import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.enums.OlapLevelType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDateTime;

/**
 * Builds the child buckets (name and start date) of a time level, either for the whole dimension
 * range or under one parent bucket.
 */
public abstract class OlapLevelTypeHelper {

	/* METHODS */

	/**
	 * @param level            olap level type
	 * @param levelNameFormat  level name format
	 * @param levelNameLocale  level name locale
	 * @param startTime        dimension start date
	 * @param endTime          dimension end date
	 * @param parentLevel      parent level type
	 * @param parentStartDate  parent member start date
	 * @return the list of level sub tree direct children with their name, start date
	 */
	public static List<CdPair<String, LocalDateTime>> getDates(OlapLevelType level, String levelNameFormat, Locale levelNameLocale, LocalDateTime startTime, LocalDateTime endTime, @Nullable OlapLevelType parentLevel, @Nullable LocalDateTime parentStartDate) {

		// level must be lower than parent
		if (parentLevel != null && !level.getNextDate(startTime).isBefore(parentLevel.getNextDate(startTime))) {
			// Compares one step of each level from the same start: the child step must end
			// strictly before the parent step, otherwise a parent bucket could not hold several
			// children.
			throw new CdRuntimeException("Level should be properly ordered: this:[" + level + "] / parent:[" + parentLevel + "]");
		}

		LocalDateTime currentBucketStart = parentStartDate == null ? startTime : parentStartDate;
		// Snap the start onto a valid boundary of this level so every bucket begins where the
		// level's own steps begin.
		currentBucketStart = level.transformToValidDate(currentBucketStart, null);

		// Without a parent the walk covers the dimension up to its end date; with one it stops at
		// the end of the parent bucket.
		LocalDateTime bucketEndDate = parentLevel == null ? endTime : parentLevel.getNextDate(parentStartDate == null ? startTime : parentStartDate);

		List<CdPair<String, LocalDateTime>> children = new ArrayList<>();

		// Do-while: at least one bucket is always examined, even when the start already reaches
		// the end bound, though it is only kept if it falls in bounds.
		do {

			LocalDateTime currentBucketEnd = level.getNextDate(currentBucketStart);

			// Buckets outside the dimension range are skipped but still advance the walk, so
			// partial parents keep only their in-range children.
			if (CdJodaTimeUtil.isInBound(startTime, endTime, currentBucketStart, currentBucketEnd)) {

				String name = level.getMemberNameFor(levelNameFormat, levelNameLocale, currentBucketStart);
				children.add(new CdPair<>(name, currentBucketStart));
			}

			currentBucketStart = currentBucketEnd;
		}

		while (currentBucketStart.isBefore(bucketEndDate));

		return children;
	}
}
