package com.drabenix.server.dataobjects.cache;

/**
 * The write policy of a cache source, written as none, local or write-through (types 0, 1, 2).
 * Castor reads it through valueOf and writes it through toString.
 */
public final class Write
{
	private static final String[]	NAMES	= { "none", "local", "write-through" };

	private final int	m_type;

	private Write(int type)
	{
		m_type = type;
	}

	/**
	 * Returns 0 for none, 1 for local, 2 for write-through.
	 */
	public int getType()
	{
		return m_type;
	}

	public static Write valueOf(String name)
	{
		for (int i = 0; i < NAMES.length; i++)
		{
			if (NAMES[i].equals(name))
			{
				return new Write(i);
			}
		}
		throw new IllegalArgumentException(name + " is not a valid write policy");
	}

	public String toString()
	{
		return NAMES[m_type];
	}
}
