package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.ContentHandler;

/**
 * The implementation of the BOa-layer Log business object.
 */
public final class LogImpl
    extends AbstractImpl
    implements Log
{
    /**
     * Replaced whole by updateConfiguration; may be null when the constructor received null, in
     * which case update() does nothing.
     */
    private Configuration m_configuration;
    /**
     * Filled only through addAppenderConfiguration, which rejects null, so every element is a
     * non-null Configuration.
     */
    private final List m_appenderConfigurations;

    private static final String APPENDER_NAMES = "appenders";
    /**
     * getPriorityLevels returns this array itself, not a copy, so a caller writing into it changes
     * what every later caller sees.
     */
    private static final String[] logLevels =
    {
        "DEBUG",
        "INFO",
        "WARN",
        "ERROR",
        "FATAL"
    };

    /**
     * Constructor.
     */
    public LogImpl(String logName,
                   DataManager dataManager,
                   Configuration configuration)
    {
        super(logName, dataManager);

        m_configuration = configuration;
        m_appenderConfigurations = new ArrayList();
    }

    /**
     * Ignores the data object; a log keeps none.
     */
    public final void setDataObject(Object dataObject)
    {
    }

// --- Log Interface Methods ---
    /**
      * Synchronizes the persistent configuration of this <code>Log</code> object
      * with the system stored log configuration.
      *
      * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final void update() throws BusinessObjectException
    {
        // A log built without a configuration has nothing to synchronize.
        if (m_configuration != null)
        {
            m_configuration.update();
        }
    }

    /**
     * Deletes the log file managed by this <code>Log</code> object.<p>
     * <b>Not implemented</b>
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final void delete() throws BusinessObjectException
    {
    }

    /**
     * Refreshes the this <code>Log</code> object, updating values from the system.
     */
    public final void refresh()
    {
        // Always throws; this object never reloads itself.
        throw new UnsupportedOperationException("This method is unsupported. Use Server.refresh() ");
    }

    /**
     * Returns a <code>java.io.InputStream</code> whose Characters are today's log file contents.
     * <p>
     * @return a <code>java.io.InputStream</code>.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final InputStream getLogStream() throws BusinessObjectException
    {
        // Calendar.getInstance() is the current moment in the default time zone, so "today"
        // follows the JVM's zone.
        return getLogStream(Calendar.getInstance());
    }

    /**
     * Returns a <code>java.io.InputStream</code> whose Characters are a specified date's log file contents.
     * <p>
     * @param date a <code>java.util.Calendar</code>.
     * @return a <code>java.io.InputStream</code>.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final InputStream getLogStream(Calendar date) throws BusinessObjectException
    {
        // The cast fixes which getLog overload a bare null binds to; a null handler asks for the
        // stream form.
        return getDataManager().getLog(this, date, (ContentHandler)null);
    }

    /**
     * Processes an <code>OutputSequence</code> for a specified date's log file contents.
     * <p>
     * @param date a <code>java.util.Calendar</code>.
     * @param outputSequence a <code>com.drabenix.xml.io.OutputSequence</code>.
     * @exception BusinessObjectException if there is a problem during this operation.
     * @exception IllegalArgumentException if <code>outputSequence</code> is <code>null</code>.
     */
    public final void processOutputSequence(Calendar date, OutputSequence outputSequence) throws BusinessObjectException
    {
        if (outputSequence == null)
        {
            throw new IllegalArgumentException("The parameter 'outputSequence' must not be NULL.");
        }

        getDataManager().getLog(this, date, outputSequence);
    }

    public final void process(Calendar date, ContentHandler contentHandler) throws BusinessObjectException
    {
        // A null handler would make the same call getLogStream makes, so it is rejected before
        // reaching the data manager.
        if (contentHandler == null)
        {
            throw new IllegalArgumentException("The parameter 'contentHandler' must not be NULL.");
        }

    	getDataManager().getLog(this, date, contentHandler);
    }

    /**
     * Returns the appenders used by this <code>Log</code>.
     * <p>
     * @return an array of <code>Configuration</code> objects.
     */
    public final Configuration[] getAppenderConfigurations()
    {
        // Copies into a fresh typed array each call; callers cannot alter the list, and an empty
        // list gives a zero-length array.
        Object[] appenders = m_appenderConfigurations.toArray();
        final int numberOfAppenders = appenders.length;

        Configuration[] result = new Configuration[numberOfAppenders];

        System.arraycopy(appenders, 0, result, 0, numberOfAppenders);
        return result;
    }

    /**
     * Returns the priority levels supported by this <code>Log</code>.
     * <p>
     * @return an array of <code>String</code> objects describing priority levels.
     */
    public final String[] getPriorityLevels()
    {
        return logLevels;
    }

    /**
     * Returns the configuration associated with this <code>Log</code>.
     * <p>
     * @return a <code>Configuration</code> object.
     */
    public final Configuration getConfiguration()
    {
        return m_configuration;
    }

    /**
     * Updates the <code>Configuration</code> object associated with this <code>Log</code>.
     * <p>
     * @param newConfiguration a <code>Configuration</code> object.
     * @exception BusinessObjectException if there is a problem during this operation.
     * @exception IllegalArgumentException if the parameter <code>newConfiguration</code> is NULL or if its id <code>!equals(log.getId())</code>.
     */
    public final void updateConfiguration(Configuration newConfiguration) throws BusinessObjectException
    {
        // The null test comes first so getId() is never called on null.
        if (newConfiguration == null || !getId().equals(newConfiguration.getId()))
        {
            throw new IllegalArgumentException("Error: the parameter 'newConfiguration' must not be NULL and the configuration id must match the log id.");
        }

        // Assigned before update(), so if update() throws, the new configuration stays installed.
        m_configuration = newConfiguration;
        m_configuration.update();
    }

// --- Package Default Methods
    /**
     * Gets the appender names for the <code>Log</code>.
     */
    final String[] getAppenderNames()
    {
        // Reads the comma-separated "appenders" property, e.g. "A1, A2,,A3" gives
        // {"A1","A2","A3"}: empty tokens are skipped, whitespace is trimmed. A missing property
        // passes null and StringTokenizer throws NullPointerException.
        StringTokenizer stringTokenizer = new StringTokenizer(m_configuration.getProperties().getProperty(APPENDER_NAMES),",");
        // countTokens() sizes the array exactly, so the loop fills every slot.
        String[] appenderNames = new String[stringTokenizer.countTokens()];

        int i = 0;
        while (stringTokenizer.hasMoreTokens())
        {
            appenderNames[i] = stringTokenizer.nextToken().trim();
            i++;
        }

        return appenderNames;
    }

    /**
     * Adds an <code>Configuration</code> object to the log.
     */
    final void addAppenderConfiguration(Configuration configuration)
    {
        // Rejecting null here keeps getAppenderConfigurations free of null entries.
        if (configuration == null)
        {
            throw new IllegalArgumentException("Error: the parameter configuration must not be NULL.");
        }
        else
        {
            m_appenderConfigurations.add(configuration);
        }
    }

    public void clearLog() throws BusinessObjectException
    {
        getDataManager().clearLog(this);
    }

}
