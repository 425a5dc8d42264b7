package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The punctuation characters of a word list. Each is kept in an attribute, since element text loses a lone space.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class UnambiguousPunctuation
{
	private List m_entry = new ArrayList();

	public Punctuation[] getEntry()
	{
		return (Punctuation[])m_entry.toArray(new Punctuation[m_entry.size()]);
	}

	public void addEntry(Punctuation entry)
	{
		m_entry.add(entry);
	}

	/**
	 * Returns the punctuation characters, one per entry.
	 */
	public String[] getPunctuation()
	{
		String[] punctuation = new String[m_entry.size()];
		for (int i = 0; i < punctuation.length; i++)
		{
			punctuation[i] = ((Punctuation)m_entry.get(i)).getValue();
		}
		return punctuation;
	}

	/**
	 * Adds one punctuation character.
	 */
	public void addPunctuation(String value)
	{
		Punctuation punctuation = new Punctuation();
		punctuation.setValue(value);
		m_entry.add(punctuation);
	}
}
