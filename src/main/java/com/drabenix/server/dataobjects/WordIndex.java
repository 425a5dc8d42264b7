/*
 * Describes a word list for full-text indexes: its name, flags, minimum word length, the words
 * themselves and the punctuation characters. Words build up in order through addWordList or are
 * replaced wholesale by setWordList. marshal() writes the whole object, list and punctuation
 * included, to XML.
 */
package com.drabenix.server.dataobjects;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A word list of full-text indexes.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class WordIndex
{
	private String m_name;

	private boolean m_inclusive;

	/**
	 * Not range-checked: it stays 0 until set, and any int, negative included, is stored as given.
	 */
	private int m_minimumWordLength;

	private boolean m_caseInsensitive;

	/**
	 * Keeps words in the order they were added, duplicates included. It starts empty rather than
	 * null, so getWordList() returns an empty array before any word is added.
	 */
	private List m_wordList = new ArrayList();

	private UnambiguousPunctuation m_unambiguousPunctuation;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public boolean getInclusive()
	{
		return m_inclusive;
	}

	public void setInclusive(boolean inclusive)
	{
		m_inclusive = inclusive;
	}

	public int getMinimumWordLength()
	{
		return m_minimumWordLength;
	}

	public void setMinimumWordLength(int minimumWordLength)
	{
		m_minimumWordLength = minimumWordLength;
	}

	public boolean getCaseInsensitive()
	{
		return m_caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive)
	{
		m_caseInsensitive = caseInsensitive;
	}

	public String[] getWordList()
	{
		return (String[])m_wordList.toArray(new String[m_wordList.size()]);
	}

	public void addWordList(String wordList)
	{
		m_wordList.add(wordList);
	}

	public void setWordList(String[] wordList)
	{
		// Copies the array into a new list, so later edits to the caller's array don't reach this
		// index. A null array throws NullPointerException.
		m_wordList = new ArrayList(java.util.Arrays.asList(wordList));
	}

	public UnambiguousPunctuation getUnambiguousPunctuation()
	{
		return m_unambiguousPunctuation;
	}

	public void setUnambiguousPunctuation(UnambiguousPunctuation unambiguousPunctuation)
	{
		m_unambiguousPunctuation = unambiguousPunctuation;
	}

	/**
	 * Writes this object as XML.
	 */
	public void marshal(Writer out)
		throws MarshalException, ValidationException
	{
		// Hands this object to Castor's static Marshaller.marshal, which writes it to the given
		// Writer. Failures come back as MarshalException or ValidationException.
		Marshaller.marshal(this, out);
	}
}
