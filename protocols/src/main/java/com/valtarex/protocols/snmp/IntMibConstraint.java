/*
 * Accepts a value equal to one fixed int, given either as a String of decimal digits or as any
 * Number.
 */
package com.valtarex.protocols.snmp;

/**
 * An integer that must have one given value.
 */
public class IntMibConstraint implements MibConstraint
{
	private int value;

	public IntMibConstraint(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	public boolean isValid(Object value)
	{
		if (value instanceof String)
		{
			try
			{
				return Integer.parseInt((String) value) == this.value;
			}
			catch (NumberFormatException e)
			{
				// A String that does not parse, such as "abc", is rejected instead of throwing.
				return false;
			}
		}
		if (!(value instanceof Number))
			return false;
		// intValue truncates, so a Double 5.9 matches a constraint of 5.
		return ((Number) value).intValue() == this.value;
	}

	public int hashCode()
	{
		return this.value;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof IntMibConstraint))
			return false;
		return ((IntMibConstraint) obj).value == this.value;
	}
}
