package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base for proxies and implementations. It holds the DataManager that persistence calls go
 * through.
 */
public abstract class AbstractBusinessObject {

    /**
     * Package-visible so subclass constructors in this package can assign it directly.
     */
    DataManager m_dataManager;

    /**
     * Retrieves the DataManager associated with this business object.
     * This is for internal use only.
     * @return DataManager associated with this business object
     */
    final DataManager getDataManager() {
        return m_dataManager;
    }

    /**
     * Sets the DataManager associated with this business object.
     * This is for internal use only.
     * @param dataManager DataManager to associate with this business object
     */
    public void setDataManager(DataManager dataManager) {
        this.m_dataManager = dataManager;
    }

   /**
     * Contains the full-text search options for a collection, stored
     * in a HashMap.
     */
    public static class FullTextData extends HashMap {

        /**
         * Map keys. Each is a distinct empty array, and arrays compare by identity, so the four
         * entries never collide and no other key can match them.
         */
        private static boolean[] FT_LANGUAGE = {};
        private static boolean[] FT_STEMMING = {};
        private static boolean[] FT_WORDLENGTH = {};
        private static boolean[] FT_ENABLED = {};

        /**
         * Creates a default FullTextData containing: language, stemming, minWordLength
         * and availability.
         */
        protected FullTextData() {
            // Every key gets a value here: an empty language, no stemming, a minimum word length
            // of -1 and disabled. The getters therefore return non-null until clear() runs.
            setLanguage("");
            setStemming(Boolean.FALSE);
            setMinWordLength(-1);
            setEnabled(false);
        }

        /**
         * Creates an enabled FullTextData with the given options.
         */
        protected FullTextData(String language, Boolean stemming, int minWordLength) {
            // Fills the defaults first, then overwrites them, so the result ends up enabled.
            this();
            setLanguage(language);
            setStemming(stemming);
            setMinWordLength(minWordLength);
            setEnabled(true);
        }

        /**
         * Same effect as the three-argument constructor, applied to an existing instance. It
         * always marks the options enabled.
         */
        protected void setData(String language, Boolean stemming, int minWordLength){
            setLanguage(language);
            setStemming(stemming);
            setMinWordLength(minWordLength);
            setEnabled(true);
        }
        
        /**
         * Returns the locale of the search.
         */
        public String getLanguage() {
            return (String) get(FT_LANGUAGE);
        }

        /**
         * Sets the locale of the search.
         * @param language locale of the search
         */
        private void setLanguage(String language) {
            put(FT_LANGUAGE, language);
        }

        /**
         * Returns whether searching is done with stemming or not.
         */
        public Boolean hasStemming() {
            return (Boolean) get(FT_STEMMING);
        }

        /**
         * Sets whether searching is done with stemming or not.
         * @param stemming stemming flag
         */
        private void setStemming(Boolean stemming) {
            put(FT_STEMMING, stemming);
        }

        /**
         * Returns the minimum word length of the search.
         */
        public Integer getMinWordLength() {
            return (Integer) get(FT_WORDLENGTH);
        }

        /**
         * Sets the minimum word length of the search.
         * @param minWordLength minimum length of the search words
         */
        private void setMinWordLength(int minWordLength) {
            // Stored boxed, so getMinWordLength casts back to Integer.
            put(FT_WORDLENGTH, new Integer(minWordLength));
        }

        /**
         * Determines if the full-text is available or not.
         * @return boolean stating whether full-text availability is true or false
         */
        public Boolean isEnabled() {
            return (Boolean) get(FT_ENABLED);
        }

        /**
         * Sets the availability of the full-text search.
         * @param enabled the availability of the full-text search
         */
        private void setEnabled(boolean enabled) {
            put(FT_ENABLED, (enabled) ? Boolean.TRUE : Boolean.FALSE);
        }

        /**
         * Removes all contents from this map and sets the availability to false.
         */
        public void clear() {
            // After this only the enabled key remains, set to false. getLanguage, hasStemming and
            // getMinWordLength then return null.
            super.clear();
            setEnabled(false);
        }

        /**
         * Returns the <b>list</b> of all locales supported for the specified
         * collection.
         * @param collection collection for gathering FullTextLanguages
         * @return List of locales supported
         */
        public List getLanguages(Collection collection) {
            List result;
            // A null collection yields an empty, modifiable list rather than null.
            if (collection != null){
                result = collection.getFTLanguages();
            }
            else{
                result = new ArrayList();
            }
            return result;
        }
    }
}
