package com.valtarex.protocols.snmp;

/**
 * A rule that the values of a MIB node must keep.
 */
public interface MibConstraint
{
	/**
	 * The rules shown here answer false for null or for a value of a type they do not check.
	 */
	boolean isValid(Object value);
}
