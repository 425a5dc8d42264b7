package com.drabenix.tlapi.boa;

/**
 * A WordList is a list of words used to control full-text indexing.
 */
public interface WordList extends BusinessObject {

    /**
     * Retrieves whether this WordList is inclusive or not. An inclusive list denotes
     * that only the words in the word list are indexed. An exclusive list denotes
     * that the words in the word list are not indexed.
     * @return true if this WordList is inclusive, else false
     */
    public boolean isInclusive();

    /**
     * Retrieves the minimum word length requiring indexing.
     * @return minimum word length
     */
    public int getMinimumWordLength();

    /**
     * Retrieves whether the words in this WordList are case sensitive or not.
     * @return true if the words are case sensitive, else false 
     */
    public boolean isCaseSensitive();

    /**
     * Retrieves all of the words in this WordList.
     * @return String array containing the individual words
     */
    public String[] getWords();

    /**
     * Retrieves the delimiters used to separate the words in this WordList.
     * @return delimiters which separate the words
     */
    public String getDelimiters();

    /**
     * Retrieves whether to use space as a delimiter or not.
     * @return true if space is used as a delimiter, else false
     */
    public boolean isSpaceDelimiter();

    /**
     * Sets the data associated for this WordList.
     * @param inclusive whether the WordList is to be inclusive or not
     * @param minimumWordLength minimum length of words to be indexed
     * @param caseSensitive case sensitivity of the words in the list
     * @param words words to be added to the list
     * @param delimiters delimiters used to separate the words
     * @param spaceDelimiter whether to use space as a delimiter or not
     */
    public void setData(
        boolean inclusive,
        String minimumWordLength,
        boolean caseSensitive,
        String[] words,
        String delimiters,
        boolean spaceDelimiter);
}
