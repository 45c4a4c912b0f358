/*
 * Stores a set of flags in one int bitmap. has() checks whether every bit of another instance of
 * the same concrete class is set. equals and hashCode depend only on the class and the bitmap, and
 * getPosition exposes the bitmap for CdAbstractEnum lookups.
 */
package rallemex.common.lang;

public abstract class CdAbstractBitmapEnum<T extends CdAbstractBitmapEnum<T>>
	implements CdAbstractEnum
{
	protected final int bitmap;
	
	protected CdAbstractBitmapEnum(int bitmap)
	{
		this.bitmap = bitmap;
	}
	
	protected CdAbstractBitmapEnum()
	{
		// All bits are set, so has() returns true for any argument of the same class.
		this.bitmap = -1;
	}

	@Override
	public int getPosition()
	{
		return this.bitmap;
	}

	public boolean has(CdAbstractBitmapEnum<T> bit)
	{
		if(this.getClass() != bit.getClass())
		{
			return false;
		}
		
		// For example, 0b0110 has 0b0010 but not 0b0011, and an argument with bitmap 0 always
		// matches.
		return (this.bitmap & bit.bitmap) == bit.bitmap;
	}

	public abstract T newInstance(int bitmap);

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		CdAbstractBitmapEnum<?> that = (CdAbstractBitmapEnum<?>) o;

		if(this.bitmap != that.bitmap) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return this.bitmap;
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.bitmap);
	}
}
