/*
 * Maps each integer id to a pair of names, a namespace URI and a local name, kept side by side in
 * one array at indexes 2·id and 2·id+1. add grows the array as needed and stores copies, while the
 * getters index it directly and return null for slots never filled.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

/**
 * NameTable does not purge itself.
 */
public class NameTable
{
    // two entries (namespace URI, local name) per unique id
    protected ByteArrayReference[] m_names = new ByteArrayReference[32];
    
    protected static final int SIZE_INCREMENT = 32;
    
    NameTable() {}
    
    // uniqueId must be unique
    void add(final int uniqueId, final ByteArrayReference namespaceURI,
        final ByteArrayReference localName)
    {
        assert uniqueId >= 0 : "NameTable::add(): uniqueId is negative.";
        assert localName != null : "NameTable::add(): localName is null.";
        // For example, id 40 gives p = 80; with 32 slots the array grows to max(82, 64) = 82, so
        // both slots of the pair fit.
        final int p = uniqueId << 1;
        if (p >= m_names.length)
        {
            final ByteArrayReference[] newNames =
                new ByteArrayReference[Math.max(p + 2,
                    m_names.length + SIZE_INCREMENT)];
            System.arraycopy(m_names, 0, newNames, 0, m_names.length);
            m_names = newNames;
        }
        assert m_names[p] == null && m_names[p + 1] == null : "NameTable::add(): index already occupied.";
        // A null namespace URI is allowed and stored as null, but localName must not be null.
        m_names[p] = namespaceURI != null ? namespaceURI.copy(true) : null;
        m_names[p + 1] = localName.copy(true);
    }
    
    public final ByteArrayReference getNamespaceURI(final int uniqueId)
    {
        assert uniqueId >= 0 && (uniqueId << 1) < m_names.length :
            "NameTable::getNamespaceURI(): uniqueId out of range.";
        return m_names[uniqueId << 1];
    }

    public final ByteArrayReference getLocalName(final int uniqueId)
    {
        assert uniqueId >= 0 && ((uniqueId << 1) + 1) < m_names.length :
            "NameTable::getNamespaceURI(): uniqueId out of range.";
        return m_names[(uniqueId << 1) + 1];
    }
    
}
