/*
 * Builds query option entries from a numeric option ID, an option name and a value.
 * createQueryOptionEntry sends each known ID to one of two shared factory instances. IDs 1, 3, 4,
 * 5, 6, 10 and 12 go to the restricted factory, and their entries are marked restricted afterward.
 * IDs 0, 2, 7, 8, 9 and 11 go to the plain one. QueryOptionEntry holds the option, its allowed
 * values, the chosen value and an active flag, and its equality rests on the option and ID only.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.connector.jca.QueryOptionConstants;
import com.drabenix.tlapi.xql.QueryOption;

public abstract class AbstractQueryOptionFactory implements QueryOptionConstants {

    public static final int ID_BINARY_ENCODING = 1;
    public static final int ID_ERROR_REPORT_LEVEL = 3;
    public static final int ID_NO_RESULT = 4;
    public static final int ID_XMLSPACE = 5;
    public static final int ID_XQUERY_FLAGGER = 6;
    public static final int ID_VALIDATION_MODE = 10;
    public static final int ID_LOGGING_LEVEL = 12;
    public static final int ID_CHARACTER_ENCODING = 0;
    public static final int ID_VALIDATION_VERSION = 2;
    public static final int ID_DECIMAL_SCALE = 7;
    public static final int ID_INBOUND_TRANSFORMATION = 8;
    public static final int ID_OUTBOUND_TRANSFORMATION = 9;
    public static final int ID_BASE_URI = 11;

    private static final QueryOptionRestricted QO_RESTRICTED = new QueryOptionRestricted();
    private static final QueryOptionImpl QO_IMPL = new QueryOptionImpl();

    public static QueryOptionEntry createQueryOptionEntry(int index, String queryOptionName, String value){
        QueryOptionEntry queryOptionEntry;
        switch(index){
            case ID_ERROR_REPORT_LEVEL:
            case ID_BINARY_ENCODING:
            case ID_NO_RESULT:
            case ID_XMLSPACE:
            case ID_XQUERY_FLAGGER:
            case ID_LOGGING_LEVEL:
            case ID_VALIDATION_MODE:
                // The flag is set only after the entry is built, so during its constructor's
                // setSelection call the entry still counts as unrestricted and stores the given
                // value directly.
                queryOptionEntry = QO_RESTRICTED.processQueryOptionEntryCreation(index, queryOptionName, value);
                queryOptionEntry.isRestricted = true;
                break;
            case ID_VALIDATION_VERSION:
            case ID_CHARACTER_ENCODING:
            case ID_DECIMAL_SCALE:
            case ID_BASE_URI:
            case ID_INBOUND_TRANSFORMATION:
            case ID_OUTBOUND_TRANSFORMATION:
                queryOptionEntry =QO_IMPL.processQueryOptionEntryCreation(index, queryOptionName, value);
                break;
            // Any other index, such as 13 or a negative number, yields null, so callers must check
            // the result.
            default :
                queryOptionEntry = null;
        }
        return queryOptionEntry;
    }

    /**
     * Each subclass builds the entry for the indexes sent to it; being package-private, it can
     * only be supplied from this package.
     */
    abstract QueryOptionEntry processQueryOptionEntryCreation(int index, String queryOptionName, String value);

    public static boolean isRestricted(){
        return false;
    }

    AbstractQueryOptionFactory() {
    }

    public static class QueryOptionEntry implements Cloneable {

        private final QueryOption m_option;
        private final String m_queryOptionID;
        private final String[] m_queryOptionValues;
        private final int m_index;

        private String m_selection;
        private boolean isRestricted;
        private boolean m_isActive;

        /**
         * setSelection runs while isRestricted is still false, so the given selection is stored as
         * is; if it also matches an allowed value and there are at least two, that same value is
         * stored again.
         */
        QueryOptionEntry(int index, String queryOptionID, QueryOption option, String[] queryOptionValues, String selection){
            m_queryOptionID = queryOptionID;
            m_option = option;
            m_queryOptionValues = queryOptionValues;
            setSelection(selection);
            m_index = index;
        }

        QueryOptionEntry(int index, String queryOptionID, QueryOption option, String selection){
            m_queryOptionID = queryOptionID;
            m_option = option;
            // With an empty value array, setSelection(int) never changes the selection and
            // setSelection(String) only stores a value while the entry is unrestricted.
            m_queryOptionValues = new String[]{};
            m_selection = selection;
            m_index = index;
        }

        public String[] getRestrictedValues(){
            return m_queryOptionValues;
        }

        public String getSelection(){
            return m_selection;
        }

        /**
         * With fewer than two allowed values the call leaves the selection unchanged; otherwise i
         * must be a valid index into the allowed values.
         */
        public void setSelection(int i){
            if(m_queryOptionValues.length > 1){
                m_selection = m_queryOptionValues[i];
            }
        }

        public boolean isActive(){
            return m_isActive;
        }

        public void setActive(boolean active){
            m_isActive = active;
        }

        public QueryOption getQueryOption(){
            return m_option;
        }

        public int getIndex(){
            return m_index;
        }

        /**
         * Selection, index and active state are ignored, so two entries for the same option and ID
         * are equal whatever was chosen.
         */
        public boolean equals(Object obj){
            return (obj != null &&
                    obj instanceof QueryOptionEntry &&
                    ((QueryOptionEntry) obj).m_option.equals(m_option) &&
                    ((QueryOptionEntry) obj).m_queryOptionID.equals(m_queryOptionID));
        }

        public int hashCode(){
            // Multiplies the two hashes; this stays consistent with equals, which compares the
            // same two fields.
            return m_option.hashCode() * m_queryOptionID.hashCode();
        }

        public String toString(){
            return m_queryOptionID;
        }

        /**
         * Object.clone makes a shallow copy: the copy shares the option and the allowed-values
         * array, but has its own selection and flags.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * For a restricted entry only an allowed value changes the selection: with values
         * {"a","b"}, "b" matches index 1 and stores "b", while "c" leaves the selection as it was.
         */
        public void setSelection(final String value){
            assert value != null;

            if(!isRestricted) {
                m_selection = value;
            }

            // select the matching value from the restricted values, if any
            for(int i = 0; i < m_queryOptionValues.length; i++){
                if(value.equals(m_queryOptionValues[i])){
                    setSelection(i);
                    break;
                }
            }
        }

        public boolean isRestricted(){
            return isRestricted;
        }
    }
}
