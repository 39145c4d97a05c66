/*
 * Accepts only a byte array whose length lies between low and high, both ends included; null, a
 * String or any other type is rejected.
 */
package com.valtarex.protocols.snmp;

/**
 * Bytes whose count must lie in a range.
 */
public class ByteArrayLengthMibConstraint implements MibConstraint
{
	private int low;
	private int high;

	public ByteArrayLengthMibConstraint(int low, int high)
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
		if (!(value instanceof byte[]))
			return false;
		int length = ((byte[]) value).length;
		// With low 0 and high 255, a 255-byte array passes and a 256-byte one fails.
		return length >= this.low && length <= this.high;
	}

	public int hashCode()
	{
		// Equal constraints have equal bounds, so their sums match too.
		return this.low + this.high;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ByteArrayLengthMibConstraint))
			return false;
		if (((ByteArrayLengthMibConstraint) obj).low != this.low)
			return false;
		if (((ByteArrayLengthMibConstraint) obj).high != this.high)
			return false;
		return true;
	}
}
