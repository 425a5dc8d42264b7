package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;

import org.xml.sax.ContentHandler;

/**
 * Log adds reading and clearing log contents to the Configurable and BusinessObject contracts.
 * Each read call hands back a fresh stream or feeds a caller-supplied receiver.
 */
public interface Log extends BusinessObject, Configurable
{
	/**
	 * getPriorityLevels returns priority level names, and these five constants are the ones
	 * defined here.
	 */
	String DEBUG_PRIORITY_LEVEL = "DEBUG";
	String INFO_PRIORITY_LEVEL = "INFO";
	String WARN_PRIORITY_LEVEL = "WARN";
	String ERROR_PRIORITY_LEVEL = "ERROR";
	String FATAL_PRIORITY_LEVEL = "FATAL";
	/**
	 * Ordered from most severe, FATAL, to least severe, DEBUG. Code that relies on array position
	 * depends on this order.
	 */
	String[] PRIORITY_LEVEL_ARRAY = { FATAL_PRIORITY_LEVEL, ERROR_PRIORITY_LEVEL, WARN_PRIORITY_LEVEL, INFO_PRIORITY_LEVEL, DEBUG_PRIORITY_LEVEL };
	/**
	 * These are the ids of the two logs named here. The Javadoc below speaks of an Audit or Trace
	 * log, matching these two.
	 */
	String AUDIT_LOG_ID = "logmanager.loggers.auditlog";
	String TRACE_LOG_ID = "logmanager.loggers.tracelog";
        
        /**
	 * Retrieve the contents of the Audit or Trace Log.
	 * Important: Due to the way the underlying implementation for this method uses pipes, once the 
	 * InputStream is read to completion, a new one must be retrieved (via getLogStream) in order to get the
	 * latest contents of the Log.
	 *
	 * @return An InputStream containing the contents of the Audit or Trace Log.
	 */
	public InputStream getLogStream() throws BusinessObjectException;

	/**
	 * Retrieve a portion of the contents of the Audit or Trace Log, starting from a certain date.
	 * Important: Due to the way the underlying implementation for this method uses pipes, once the
	 * InputStream is read to completion, a new one must be retrieved (via getLogStream) in order to get
	 * the latest contents of the Log.  More importantly, this does *NOT* use an XCC/J "query" to
	 * retrieve log information.  This means that log elements might not be returned in an order consistent
	 * with how they were logged.
	 *
	 * @param startDate - The date from which to start retrieving entries from the Audit or Trace Log.
	 * @return An InputStream containing part of the contents of the Audit or Trace Log.
	 */
	public InputStream getLogStream(Calendar startDate) throws BusinessObjectException;
        
	/**
	 * Retrieve the contents of the Audit or Trace Log.
	 * Important: Due to the way underlying implementation needs to use pipes, once the OutputSequence is 
	 * read to completion, a new one must be retrieved (via this method) in order to get the latest contents 
	 * of the Log.
	 *
	 * @param since - The date from which to start retrieving entries from the Log.
	 * @param outseq - The OutputSequence that receives the contents of the Audit or Trace Log.
	 */
        public void processOutputSequence(Calendar since, OutputSequence outseq) throws BusinessObjectException;
        /**
	 * Retrieve the contents of the Audit or Trace Log.
	 * Important: Due to the way underlying implementation needs to use pipes, once the ContentHandler is
	 * read to completion, a new one must be retrieved (via this method) in order to get the latest contents
	 * of the Log.
	 *
	 * @param since - The date from which to start retrieving entries from the Log.
	 * @param contentHandler - The ContentHandler that receives the contents of the Audit or Trace Log.
	 */
        public void  process(Calendar since, ContentHandler contentHandler) throws BusinessObjectException;
	
	/**
	 * Retrieves the Configurations of the Log's Appenders.
	 * @return A Configuration array containing the Log's Appender Configurations.
	 */
	Configuration[] getAppenderConfigurations();

	/**
	 * Retrieves the valid PriorityLevels for the Log.
	 * @return A String array containing the valid PriorityLevels for the Log.
	 */
	public String[] getPriorityLevels();
        
	/**
	 * Clears the contents of this Log.
	 */
	public void clearLog() throws BusinessObjectException;
}
