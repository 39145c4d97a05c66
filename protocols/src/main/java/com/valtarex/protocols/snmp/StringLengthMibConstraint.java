/*
 * Accepts only String values whose length lies between low and high, both ends included; null and
 * non-strings fail. With 1 and 8, "public" (6) passes and "" (0) fails.
 */
package com.valtarex.protocols.snmp;

/**
 * A text whose length in characters must lie in a range.
 */
public class StringLengthMibConstraint implements MibConstraint
{
	private int low;
	private int high;

	public StringLengthMibConstraint(int low, int high)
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

	public boolean isValid(Object value)
	{
		if (!(value instanceof String))
			return false;
		int length = ((String) value).length();
		return length >= this.low && length <= this.high;
	}

	/**
	 * Equal bounds give equal sums, so this agrees with equals; (1, 8) and (4, 5) both give 9.
	 */
	public int hashCode()
	{
		return this.low + this.high;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof StringLengthMibConstraint))
			return false;
		if (((StringLengthMibConstraint) obj).low != this.low)
			return false;
		if (((StringLengthMibConstraint) obj).high != this.high)
			return false;
		return true;
	}
}
