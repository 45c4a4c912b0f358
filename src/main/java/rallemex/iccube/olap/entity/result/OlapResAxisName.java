/*
 * Identifies a result axis by a number, an optional role string and, when the number is 0 to 4,
 * the matching builtin. Number and builtin stay consistent both ways: building from a builtin
 * stores its ordinal, and building from a number picks the builtin. The special Axes builtin uses
 * number -1. A role equal to #MEASURES, in any case, marks a tidy-paging axis. Equality and
 * hashing use all three fields.
 */
package rallemex.iccube.olap.entity.result;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class OlapResAxisName
{
	// ---------------------------------------------------------------------------

	public static final String    TIDY_PAGING         = "#MEASURES";

	@Nullable
	private final String         role;
	@Nullable
	private final Builtin        builtin;
	/**
	 * Zero-based axis position, or -1 for the Axes builtin.
	 */
	private final long           number;

	// ---------------------------------------------------------------------------

	public enum Builtin
	{
		/**
		 * Declaration order matters: the ordinals 0 to 4 of Columns through Chapters are the axis
		 * numbers.
		 */
		Columns,
		Rows,
		Pages,
		Sections,
		Chapters,
		Axes
	}

	// ---------------------------------------------------------------------------

	public OlapResAxisName(long number)
	{
		this(null, number);
	}

	public OlapResAxisName(Builtin builtin)
	{
		this.role       = null;
		this.builtin    = builtin;
		// Example: Rows gives number 1, equal to what new OlapResAxisName(1) produces; Axes gives
		// -1.
		this.number     = (builtin == Builtin.Axes ? -1 : builtin.ordinal());
	}

	public OlapResAxisName(@Nullable String role, long number)
	{
		this.role    = role;
		this.number  = number;

		// Numbers outside 0 to 4, including -1, get no builtin, so new OlapResAxisName(-1) is not
		// equal to the Axes name.
		if (number == 0)
			this.builtin = Builtin.Columns;
		else if (number == 1)
			this.builtin = Builtin.Rows;
		else if (number == 2)
			this.builtin = Builtin.Pages;
		else if (number == 3)
			this.builtin = Builtin.Sections;
		else if (number == 4)
			this.builtin = Builtin.Chapters;
		else
			this.builtin = null;
	}

	// ---------------------------------------------------------------------------

	public boolean isAxes()
	{
		return Builtin.Axes == builtin;
	}

	@Nullable
	public String getRole()
	{
		return role;
	}

	public boolean isTidyPaging()
	{
		// A null role yields false, since String.equalsIgnoreCase returns false for a null
		// argument.
		return TIDY_PAGING.equalsIgnoreCase(role);
	}

	@Nullable
	public Builtin getBuiltin()
	{
		return builtin;
	}

	public long getNumber()
	{
		return number;
	}

	public String getXmlaName()
	{
		// Example: number 2 gives Axis2, and the Axes builtin gives Axis-1.
		return "Axis" + number;
	}

	// ---------------------------------------------------------------------------

	@Override
	public String toString()
	{
		// Example: Rows(1) for a builtin axis, or just 7 for an axis without one.
		return (builtin == null ? String.valueOf(number) : builtin.name() + "(" + number + ")");
	}

	// ---------------------------------------------------------------------------

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;
		OlapResAxisName that = (OlapResAxisName) o;
		return
				(number      == that.number) &&
				(Objects.equals(role, that.role)) &&
				(builtin     == that.builtin);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(role, builtin, number);
	}

	// ---------------------------------------------------------------------------
}
