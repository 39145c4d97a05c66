/*
 * Keeps variable bindings in insertion order in a Vector. Indexed access and removal check the
 * index first and throw ExceptionInvalidIndex for anything outside 0 to size - 1.
 */
package com.valtarex.protocols.snmp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The ordered list of variable bindings of an SNMP request or response.
 */
public class VarBindList
{
    private Vector varBinds = new Vector();

    public void addVarBind(VarBind varBind)
    {
        varBinds.add(varBind);
    }

    public int size()
    {
        return varBinds.size();
    }

    public VarBind varbindAt(int index) throws ExceptionInvalidIndex
    {
        checkIndex(index);
        return (VarBind)varBinds.get(index);
    }

    public void removeVarBindAt(int index) throws ExceptionInvalidIndex
    {
        checkIndex(index);
        // Removing shifts every later binding down by one, so their indexes change.
        varBinds.remove(index);
    }

    public Enumeration varbinds()
    {
        // The enumeration walks the list itself, not a copy.
        return varBinds.elements();
    }

    private void checkIndex(int index) throws ExceptionInvalidIndex
    {
        if (index < 0 || index >= varBinds.size())
            throw new ExceptionInvalidIndex();
    }
}
