/*
 * Builds QueryOptionEntry objects for options limited to fixed value sets. For binary encoding,
 * error report level, no-result, xml space, XQuery flagger, validation mode and logging level, the
 * shared singleton passes that option's allowed values along with the given value. The six
 * free-value options and unknown ids yield null; those are the options QueryOptionImpl covers. The
 * static getters expose each value set as a fresh copy.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.connector.jca.QueryOptionConstants;
import com.drabenix.tlapi.xql.QueryOption;

/**
 * Factory to create QueryOptionEntry restricted to a fixed set of
 * allowed values for each option.
 */
public class QueryOptionRestricted
    extends AbstractQueryOptionFactory
    implements QueryOptionConstants
{
    // Allowed values for the restricted options
    private static final String GENERIC_BOOLEAN_SET[] =
        { "true", "false" };
    /**
     * The value sets are shared statics; the getters hand out clones, so a caller that changes its
     * array cannot alter what later entries receive.
     */
    private static final String BINARY_ENCODINGS_SET[] =
        { "base64", "hex", "none", "text" };
    private static final String ERROR_LEVELS_SET[] =
        { "errors_only", "fatal_only", "warnings" };
    /**
     * This is the same array object as the boolean set, so the no-result flag and the XQuery
     * flagger accept exactly "true" and "false".
     */
    private static final String NO_RESULTS_SET[] = GENERIC_BOOLEAN_SET;
    private static final String XMLSPACE_SET[] =
        { "preserve", "strip" };
    private static final String XQUERY_FLAGGER_SET[] =
        GENERIC_BOOLEAN_SET;
    private static final String VALIDATION_MODE_SET[] =
        { "skip", "strict", "lax" };
    private static final String LOGGING_LEVEL_SET[] =
        { "trace", "info", "warning", "error", "fatal" };
    /**
     * The sole instance used by createQueryOptionEntry; the constructor is package-private.
     */
    private static final QueryOptionRestricted m_instance =
        new QueryOptionRestricted();

    public static QueryOptionEntry createQueryOptionEntry( int optionId, String message, String value )
    {

        return m_instance.processQueryOptionEntryCreation(optionId, message, value);
    }

    /**
     * Returns a constant true for this factory; nothing in this class reads it.
     */
    public static final boolean isRestricted()
    {

        return true;
    }

    /**
     * Each call returns a new copy. For example, a caller that sets element 0 to "x" still leaves
     * "base64" in place for the next entry.
     */
    public static String[] getBinaryEncodings()
    {

        return BINARY_ENCODINGS_SET.clone();
    }

    public static String[] getErrorLevels()
    {

        return ERROR_LEVELS_SET.clone();
    }

    public static String[] getNoResultFlags()
    {

        return NO_RESULTS_SET.clone();
    }

    public static String[] getXMLSpaceFlags()
    {

        return XMLSPACE_SET.clone();
    }

    public static String[] getXQueryFlagger()
    {

        return XQUERY_FLAGGER_SET.clone();
    }

    public static String[] getValidationModes()
    {

        return VALIDATION_MODE_SET.clone();
    }

    public static String[] getLoggingLevels()
    {

        return LOGGING_LEVEL_SET.clone();
    }

    /**
     * Picks the option's allowed-value set by id and bundles it with the message, the matching
     * QueryOption name and the caller's value. Whether the value is checked against the set is
     * left to QueryOptionEntry.
     */
    final QueryOptionEntry processQueryOptionEntryCreation( int optionId, String message, String value )
    {

        QueryOptionEntry entry = null;

        switch (optionId)
            {
            case BINARY_ENCODING :
                // getBinaryEncodings supplies a fresh copy of the four encodings for this entry
                // alone.
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.BINARY_ENCODING,
                        getBinaryEncodings(),
                        value);
                break;
            // Free-value options return null here; QueryOptionImpl builds them instead.
            case CHARACTER_ENCODING :
                // Advanced Options
                break;
            case ERROR_REPORT_LEVEL :
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.ERROR_REPORT_LEVEL,
                        getErrorLevels(),
                        value);
                break;
            case NO_RESULT :
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.NO_RESULT,
                        getNoResultFlags(),
                        value);
                break;
            case VALIDATION_VERSION :
                // Advanced Options
                break;
            case XMLSPACE :
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.XMLSPACE,
                        getXMLSpaceFlags(),
                        value);
                break;
            case XQUERY_FLAGGER :
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.XQUERY_FLAGGER,
                        getXQueryFlagger(),
                        value);
                break;
            case DECIMAL_SCALE :
                // Advanced Options
                break;
            case INBOUND_TRANSFORMATION :
                // Advanced Options
                break;
            case OUTBOUND_TRANSFORMATION :
                // Advanced Options
                break;
            case VALIDATION_MODE :
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.VALIDATION_MODE,
                        getValidationModes(),
                        value);
                break;
            case BASE_URI :
                // Advanced Options
                break;
            case LOGGING_LEVEL :
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.LOGGING_LEVEL,
                        getLoggingLevels(),
                        value);
                break;
            // Unrecognised ids also give null, so callers must test the result.
            default :
                entry = null;
        }

        return entry;
    }

    QueryOptionRestricted()
    {

    }

}
