package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Implementation of the WordList interface.
 *
 * @see WordList
 */
public final class WordListImpl extends AbstractImpl implements WordList
{
	/**
	 * Descriptor for this word list.
	 */
	private WordIndex m_descriptor;

	/**
	 * Delimiter characters of this word list, excluding space.
	 */
	private String m_delimiters;

	/**
	 * Is space a delimiter?
	 */
	private boolean m_isSpaceDelimiter;

	/**
	 * @param id
	 * List identifier
	 * @throws BusinessObjectException when error is encountered.
	 */
	public WordListImpl(String id) throws BusinessObjectException
	{
		// A word list has no data manager. It starts from a fresh word list descriptor named after
		// the id.
		super(id, null);
		// This must run before setName, because the descriptor is null until setDataObject assigns
		// it.
		this.setDataObject(DataObjectFactory.createWordList());
		this.m_descriptor.setName(id);
	} // WordListImpl

	/**
	 * Set the data object.
	 * 
	 * @param inclusive whether this word list is inclusive
	 * @param minimumWordLength the minimum allowable word length, as
	 * an integer string
	 * @param caseSensitive whether this word list should be
	 * case-sensitive
	 * @param words
	 * The list of words
	 * @param delimiters The delimiters which are punctuation characters in
	 * this list
	 * @param isSpaceDelimiter Is space a delimiter?
	 */
	public void setData(
								boolean inclusive,
								String minimumWordLength,
								boolean caseSensitive,
								String[] words,
								String delimiters,
								boolean isSpaceDelimiter)
	{
		this.m_descriptor.setInclusive(inclusive);
		// A non-numeric string throws NumberFormatException. For example, "4" gives 4.
		this.m_descriptor.setMinimumWordLength(Integer
				.parseInt(minimumWordLength));
		// The descriptor stores the opposite flag, case-insensitive.
		this.m_descriptor.setCaseInsensitive(!caseSensitive);
		this.m_descriptor.setWordList(words);

		this.m_delimiters = delimiters;
		// Each delimiter character is stored as its own one-character entry. For example, ".,;"
		// gives ".", "," and ";". The entries are added to whatever the descriptor already holds.
		char punct[] = new char[1];
		for (int i = 0; i < delimiters.length(); i++) {
			punct[0] = delimiters.charAt(i);
			this.m_descriptor.getUnambiguousPunctuation().addPunctuation(
					new String(punct));
		}
		this.m_isSpaceDelimiter = isSpaceDelimiter;
		// Space is kept out of m_delimiters and stored as a separate " " entry. getDelimiters
		// splits it back out.
		if (this.m_isSpaceDelimiter) {
			punct[0] = ' ';
			this.m_descriptor.getUnambiguousPunctuation().addPunctuation(
					new String(punct));
		}
	} // setData

	/** {@inheritDoc} */
	public final void setDataObject(Object dataModificationContext)
	{
		this.m_descriptor = (WordIndex)dataModificationContext;
		// A null m_delimiters marks the cached text as unknown, so getDelimiters rebuilds it from
		// the descriptor.
		this.m_delimiters = null;
	} // setDataObject

	/** {@inheritDoc} */
	public final Object getDataObject()
	{
		return this.m_descriptor;
	} // getDataObject

	/** {@inheritDoc} */
	public final boolean isInclusive()
	{
		return this.m_descriptor.getInclusive();
	} // isInclusive

	/** {@inheritDoc} */
	public final int getMinimumWordLength()
	{
		return this.m_descriptor.getMinimumWordLength();
	} // getMinimumWordLength

	/** {@inheritDoc} */
	public final boolean isCaseSensitive()
	{
		return !this.m_descriptor.getCaseInsensitive();
	} // isCaseSensitive

	/** {@inheritDoc} */
	public final String[] getWords()
	{
		return this.m_descriptor.getWordList();
	} // getWords

	/** {@inheritDoc} */
	public final String getDelimiters()
	{
		if (this.m_delimiters == null) {
			// The space flag is reset so that only the descriptor's entries decide it. For
			// example, entries ".", " " and "," give "." followed by "," and set the flag to true.
			this.m_isSpaceDelimiter = false;
			String[] delimiters = this.m_descriptor
					.getUnambiguousPunctuation().getPunctuation();
			StringBuffer delimList = new StringBuffer();
			for (int i = 0; i < delimiters.length; i++) {
				if (delimiters[i].equals(" ")) {
					this.m_isSpaceDelimiter = true;
				} else {
					delimList.append(delimiters[i]);
				}
			}
			this.m_delimiters = delimList.toString();
		}
		return this.m_delimiters;
	} // getDelimiters

	/** {@inheritDoc} */
	public final boolean isSpaceDelimiter()
	{
		// The space flag is valid only after the delimiters have been computed from the
		// descriptor.
		if (this.m_delimiters == null) {
			this.getDelimiters();
		}
		return this.m_isSpaceDelimiter;
	} // isSpaceDelimiter

	/** {@inheritDoc} */
	public final void update() throws BusinessObjectException
	{
		// Word lists cannot be saved. An unchecked exception is thrown, not
		// BusinessObjectException.
		throw new UnsupportedOperationException(
				"WordList cannot be updated");
	} // update

	/** {@inheritDoc} */
	public final void delete() throws BusinessObjectException
	{
		throw new UnsupportedOperationException(
				"Word lists cannot be deleted");
	} // delete

} // WordListImpl
