/*
 * Holds datasource settings as a table from each setting name to a Property carrying that name and
 * its value. The default constructor seeds six names with defaults. setProperty only replaces
 * entries whose name is already present, so it never adds a new key.
 * DataSourceFactory.getDataSource copies each non-null value's toString into plain Properties: the
 * null user name and password defaults are left out, and the remote port 3408 becomes "3408".
 */
package com.drabenix.tlapi.xql;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * 
 * A class that encapsulates the properties of a datasource. This class is
 * defined as a subclass of Hashtable holding type specific {@link Property}
 * objects. Setting a property through <code>setProperty</code> whose name is
 * not already contained in a <code>DataSourceProperties</code> instance will
 * result in an exception being thrown.
 * 
 * All <code>Property</code> objects are stored in this HashTable by its name.
 */
public class DataSourceProperties extends Hashtable
{

    /**
     * Container class for property values.
     *  
     */
    public final class Property implements Serializable
    {

        private final String m_name;
        private Object m_value;
        /**
         * Starts true in the constructor; only code in this package can change it, through
         * setMutable.
         */
        private boolean m_mutable;

        public Property(String name, Object value)
        {
            m_value = value;
            m_name = name;
            m_mutable = true;

        }

        public final String getName()
        {
            return m_name;
        }

        public final boolean isMutable()
        {
            return m_mutable;
        }

        final void setMutable(boolean mutable)
        {
            m_mutable = mutable;
        }

        public final void setValue(Object value)
        {
            m_value = value;
        }

        public final Object getValue()
        {
            return m_value;
        }

        /**
         * An Integer value is returned directly. Any other type lands in the ClassCastException
         * branch and is parsed from its trimmed text, so " 3409 " gives 3409. A null value fails
         * the intValue call and is reported as IllegalArgumentException.
         */
        public final int intValue()
        {
            try
            {
                return ((Integer) m_value).intValue();
            }
            catch (ClassCastException ce)
            {
                return Integer.parseInt(m_value.toString().trim());
            }
            catch (NullPointerException ne)
            {
                throw new IllegalArgumentException("Unable to convert value to an int.");
            }
        }

        public final String toString()
        {
            if (m_value == null)
            {
                return null;
            }

            return m_value.toString();
        }

        /**
         * Hashes the same as the name String itself, which fits equals below treating a Property
         * as equal to a String equal to its name.
         */
        public int hashCode()
        {
            if (m_name == null)
            {
                return super.hashCode();
            }

            return m_name.hashCode();
        }

        /**
         * Delegates to the argument: a String equal to the name, or another Property with the same
         * name, gives true. A null argument throws inside the try and yields false.
         */
        public boolean equals(Object obj)
        {
            try
            {
                return obj.equals(m_name);
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }
    
    public static final String REMOTE_HOST = "remoteHost";
    public static final String REMOTE_PORT = "remotePort";
    public static final String LISTEN_PORT = "port";
    public static final String USER_NAME = "user-name";
    public static final String USER_PASSWORD = "user-password";
    public static final String LOG_FILE = "log-file";

    private static final Integer LISTEN_PORT_VALUE = new Integer(3409);
    private static final String REMOTE_HOST_VALUE = "localhost";
    private static final Integer REMOTE_PORT_VALUE = new Integer(3408);
    private static final String USER_NAME_VALUE = null;
    private static final String USER_PASSWORD_VALUE = null;

    public static final String EMBEDDED_HOST_VALUE = "*local*";
    private final String[] m_names;

	/**
	 * Paired by index with values below, so names[i] takes values[i] as its default.
	 */
	private static final String[] names = new String[]
		{ LISTEN_PORT, REMOTE_HOST, REMOTE_PORT, USER_NAME, USER_PASSWORD, LOG_FILE};

	private static final Object[] values = new Object[]
		{ LISTEN_PORT_VALUE, REMOTE_HOST_VALUE, REMOTE_PORT_VALUE, USER_NAME_VALUE,
          	USER_PASSWORD_VALUE, "client.log"};

    public DataSourceProperties()
    {
        this(DataSourceProperties.names,
             DataSourceProperties.values);
    }

    /**
     * values needs at least names.length entries. The names array is kept as given and returned by
     * getPropertyNames.
     */
    protected DataSourceProperties(String[] names, Object[] values)
    {
        m_names = names;

        for (int i = 0; i < names.length; i++)
        {
            put(names[i], new Property(names[i], values[i]));
        }
    }

    public final Property getProperty(String name)
    {
        return (Property) get(name);
    }

    /**
     * The stored entry is the caller's own Property object, replacing the previous one under that
     * name.
     */
    public final void setProperty(Property prop)
    {
        if (containsKey(prop.getName()) == false)
        {
            throw new
                IllegalArgumentException(prop.getName() +
                                         " not found in " +
                                         "properties.");
        }

        put(prop.getName(), prop);
    }

    public String[] getPropertyNames()
    {
        return m_names;
    }
}
