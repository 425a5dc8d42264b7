/*
 * Builds QueryOptionEntry objects for options that take a free value. A shared singleton switches
 * on the option id and returns an entry with no allowed-value list for character encoding,
 * validation version, decimal scale, inbound and outbound transformation, and base URI. Every
 * other id yields null, including the seven options QueryOptionRestricted handles.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.connector.jca.QueryOptionConstants;
import com.drabenix.tlapi.xql.QueryOption;

/**
 * Factory to create QueryOptionEntry of any value regardless
 * of whether or not it is restricted.
 */
public class QueryOptionImpl
    extends AbstractQueryOptionFactory
    implements QueryOptionConstants
{

    /**
     * The single shared factory; the static createQueryOptionEntry delegates every call to it.
     */
    private static final QueryOptionImpl m_instance = new QueryOptionImpl();

    /**
     * Returns null when the id belongs to a restricted option or is not recognised.
     */
    public static QueryOptionEntry createQueryOptionEntry( int optionId, String message, String value )
    {

        return m_instance.processQueryOptionEntryCreation(optionId, message, value);
    }

    final QueryOptionEntry processQueryOptionEntryCreation( int optionId, String message, String value )
    {

        QueryOptionEntry entry = null;

        switch (optionId)
            {
            // Options with a fixed value set are left null here; QueryOptionRestricted builds them
            // instead.
            case BINARY_ENCODING:
                // Basic Options
                break;
            case CHARACTER_ENCODING:
                // The caller's value is passed through with no allowed-value list, unlike in the
                // restricted factory.
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.CHARACTER_ENCODING,
                        value);
                break;
            case ERROR_REPORT_LEVEL:
                // Basic Options
                break;
            case NO_RESULT:
                // Basic Options
                break;
            case VALIDATION_VERSION:
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.VALIDATION_VERSION,
                        value);
                break;
            case XMLSPACE:
                // Basic Options
                break;
            case XQUERY_FLAGGER:
                // Basic Options
                break;
            case DECIMAL_SCALE:
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.DECIMAL_SCALE,
                        value);
                break;
            case INBOUND_TRANSFORMATION:
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.INBOUND_TRANSFORMATION,
                        value);
                break;
            case OUTBOUND_TRANSFORMATION:
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.OUTBOUND_TRANSFORMATION,
                        value);
                break;
            case VALIDATION_MODE:
                // Basic Options
                break;
            case BASE_URI:
                entry =
                    new QueryOptionEntry(
                        optionId,
                        message,
                        QueryOption.BASE_URI,
                        value);
                break;
            case LOGGING_LEVEL:
                // Basic Options
                break;
            // Unknown option ids also give null, so callers must check the result.
            default:
                entry = null;
        }

        return entry;
    }

    /**
     * Package-private, so callers outside the package reach the factory only through the static
     * method and the shared instance.
     */
    QueryOptionImpl()
    {

    }

}
