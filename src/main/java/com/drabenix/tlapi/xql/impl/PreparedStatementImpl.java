/*
 * Runs one query statement fixed at construction through the inherited executeInternal, with no
 * input, one stream or an array of streams. Plain execute calls return the result set; the
 * executeUpdate variants set the NO_RESULT query option to "true", run the matching execute, close
 * any result set returned and set the option back to "false". Overloads that take a new statement
 * string throw UnsupportedOperationException.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.XQLException;

import java.io.InputStream;

import javax.resource.cci.Interaction;

/**
 * XQL PreparedStatement whose query statement is fixed at creation.
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement {

    //
    // Holds the prepared query statement, which can be null
    //
    private final String m_queryStatement;

    /**
     * Package-private entry point that uses the PREPARED_QUERY interaction spec; subclasses pass a
     * different spec through the protected constructor.
     */
    PreparedStatementImpl (ConnectionImpl xqlConnectionParent, Interaction cciInteraction, String statement) {

        this (xqlConnectionParent, cciInteraction, EISInteractionSpec.PREPARED_QUERY, statement);
    }

    protected PreparedStatementImpl (ConnectionImpl xqlConnectionParent, Interaction cciInteraction, EISInteractionSpec interactionSpec, String statement) {

        super (xqlConnectionParent, cciInteraction, interactionSpec);

        // A null or empty statement is accepted here and rejected only when an execute method
        // runs, with IllegalArgumentException.
        m_queryStatement = statement;

    }

    public final ResultSet execute () throws XQLException {
        //
        // Make sure the query statement is not null
        //
        if (m_queryStatement == null || m_queryStatement.length () == 0) {
            throw new IllegalArgumentException ("Error: The parameter 'statement' must not be NULL or empty.");
        }

        // Passes null as the stream array because this overload takes no input.
        return (executeInternal (m_queryStatement, null));
    }

    public final ResultSet execute (InputStream inStream) throws XQLException {
        //
        // Make sure the query statement is not null
        //
        if (m_queryStatement == null || m_queryStatement.length () == 0) {
            throw new IllegalArgumentException ("Error: The parameter 'statement' must not be NULL or empty.");
        }

        if (inStream == null) {
            throw new IllegalArgumentException ("Error: The parameter 'inputStream' must not be NULL.");
        }

        // The single stream is wrapped in a one-element array so every overload reaches
        // executeInternal with the same array form.
        InputStream[] inputStreams = {inStream};

        return (executeInternal (m_queryStatement, inputStreams));
    }

    public final ResultSet execute (InputStream[] inStreams) throws XQLException {
        //
        // Make sure the query statement is not null
        //
        if (m_queryStatement == null || m_queryStatement.length () == 0) {
            throw new IllegalArgumentException ("Error: The parameter 'statement' must not be NULL or empty.");
        }

        // An empty array is rejected like null; null elements inside the array are not checked
        // here.
        if (inStreams == null || inStreams.length == 0) {
            throw new IllegalArgumentException ("Error: The parameter 'inputStream' must not be NULL.");
        }

        return (executeInternal (m_queryStatement, inStreams));
    }

    public final void executeUpdate () throws XQLException {
        // The option lives on this statement, so it must be set before execute runs and is reset
        // afterwards.
        setQueryOption (QueryOption.NO_RESULT, "true");

        ResultSet xqlResultSet = null;

        try {
            xqlResultSet = execute ();
        } finally {
            if (xqlResultSet != null) {
                xqlResultSet.close ();
            }
            // Runs in finally, so the option returns to "false" even when execute throws; an
            // earlier value is not restored, it always ends as "false".
            setQueryOption (QueryOption.NO_RESULT, "false");
        }
    }

    public final void executeUpdate (InputStream inStream) throws XQLException {
        // Same option handling as executeUpdate(), with the statement and stream checks of
        // execute(InputStream).
        setQueryOption (QueryOption.NO_RESULT, "true");

        ResultSet xqlResultSet = null;

        try {
            xqlResultSet = execute (inStream);
        } finally {
            if (xqlResultSet != null) {
                xqlResultSet.close ();
            }
            setQueryOption (QueryOption.NO_RESULT, "false");
        }
    }

    public final void executeUpdate (InputStream[] inStreams) throws XQLException {
        // Same option handling as executeUpdate(), with the null and empty array checks of
        // execute(InputStream[]).
        setQueryOption (QueryOption.NO_RESULT, "true");

        ResultSet xqlResultSet = null;

        try {
            xqlResultSet = execute (inStreams);
        } finally {
            if (xqlResultSet != null) {
                xqlResultSet.close ();
            }
            setQueryOption (QueryOption.NO_RESULT, "false");
        }
    }

    /**
     * The query statement of a prepared statement cannot be changed;
     * the methods taking a statement throw UnsupportedOperationException.
     */
    public ResultSet execute (String statement) throws XQLException {

        throw new UnsupportedOperationException ("Query statement cannot be changed for prepared queries.");
    }

        public ResultSet execute (String statement, InputStream inStrm) throws XQLException {

           throw new UnsupportedOperationException ("Query statement cannot be changed for prepared queries.");
        }

        public ResultSet execute (String statement, InputStream[] inStrms) throws XQLException {

           throw new UnsupportedOperationException ("Query statement cannot be changed for prepared queries.");
        }

        public void executeUpdate (String statement) throws XQLException {
        throw new UnsupportedOperationException ("Query statement cannot be changed for prepared queries.");
        }

        public void executeUpdate (String statement, InputStream inStrm) throws XQLException {

           throw new UnsupportedOperationException ("Query statement cannot be changed for prepared queries.");
        }

        public void executeUpdate (String statement, InputStream[] inStrms) throws XQLException {
        throw new UnsupportedOperationException ("Query statement cannot be changed for prepared queries.");
        }
}
