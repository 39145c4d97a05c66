package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * A variable binding: an object identifier and its value.
 */
public class VarBind
{
    private AsnObjectIdentifier oidName;
    private AsnObject asnObject;
    // the MIB name of the identifier, once it is known
    private String name;

    public VarBind(AsnObjectIdentifier oidName, AsnObject asnObject)
    {
        this.oidName = oidName;
        this.asnObject = asnObject;
    }

    public AsnObjectIdentifier getOidName()
    {
        return oidName;
    }

    public AsnObject getAsnObject()
    {
        return asnObject;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Resolves a MIB name, e.g. <code>sysContact[0]</code> or dotted numbers,
     * and binds the value to its object identifier.
     */
    public void setName(String mibName) throws ExceptionUnknownMibName, ExceptionInvalidArgument
    {
        // Blank or null names are refused before any lookup.
        if (mibName == null || mibName.trim().length() == 0)
            throw new ExceptionInvalidArgument();
        // The lookup runs before anything is stored, so a failed lookup leaves the name and
        // identifier unchanged. On success the identifier replaces the one from the constructor,
        // and the value is kept.
        oidName = MibLookupKey.identifierOf(new MibLookupKey(MibNode.getRoot(), mibName, null));
        name = mibName;
    }
}
