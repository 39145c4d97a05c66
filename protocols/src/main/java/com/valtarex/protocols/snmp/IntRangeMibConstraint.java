/*
 * Checks a value against an inclusive integer range. The value may be a Number or a String holding
 * a decimal integer, and equals and hashCode compare both bounds so that equal ranges match.
 */
package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantIfStatement", "RedundantIfStatement"})
public class IntRangeMibConstraint implements MibConstraint
{
	private int low;
	private int high;

	public IntRangeMibConstraint(int low, int high)
	{
		this.low = low;
		this.high = high;
	}

	public int getLow()
	{
		return this.low;
	}

	public int getHigh()
	{
		return this.high;
	}

	// Both bounds are inclusive, so with bounds 1 and 10 both "10" and 10 pass. If low is greater
	// than high, no value can pass.
	public boolean isValid(Object value)
	{
		if (value instanceof String)
		{
			try
			{
				int n = Integer.parseInt((String) value);
				if (n < this.low || n > this.high)
					return false;
				return true;
			}
			catch (NumberFormatException e)
			{
				// An unparsable String returns false. With the abort flag set, the String instead
				// falls through to the Number check, which it cannot pass, so the result is still
				// false.
				if (!AbstractMibAccess.abortFlag)
					return false;
			}
		}

		if (!(value instanceof Number))
			return false;
		// intValue truncates first, so a Double of 10.9 counts as 10 and passes the range 1 to 10.
		// A Long beyond the int range is narrowed before the comparison.
		if (((Number) value).intValue() < this.low)
			return false;
		if (((Number) value).intValue() > this.high)
			return false;
		return true;
	}

	public int hashCode()
	{
		// Different ranges can share a hash, for example 1–10 and 2–9. equals tells them apart.
		return this.low + this.high;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof IntRangeMibConstraint))
			return false;
		if (((IntRangeMibConstraint) obj).low != this.low)
			return false;
		if (((IntRangeMibConstraint) obj).high != this.high)
			return false;
		return true;
	}
}
