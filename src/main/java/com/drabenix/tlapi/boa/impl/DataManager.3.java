package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnknownOwnerException;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.cache.CacheStorageData;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Securable;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.StoredProcedure;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.dataobjects.Functions;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequence;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DataManager implements DataManagerConstants
{
	private static final boolean LOCK_CONNECTION[] = new boolean[0];
	private static final PrepareQuery m_prepareQuery = new PrepareQuery();
	private static final boolean PRINT_QUERY_RESULTS;

	/**
	 * Escapes a value for use inside an apostrophe-delimited XQuery string literal.
	 */
	private static String quoteLiteral(Object value)
	{
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("'", "''");
	}

	/**
	 * Builds the schedule sequence appended to the backup:create call, or
	 * an empty string when no day has a full or incremental backup.
	 */
	private String processBackupSchedule(HashMap hm)
	{
		String begin = "23:00:00";
		Date beginTime = (Date) hm.get("startTime");
		if (beginTime != null)
		{
			String tempBegin = beginTime.toString();
			if (tempBegin != null && tempBegin.length() > 0)
				begin = tempBegin.substring(11, 19);
		}
		String[] weekDays = { "Monday", "Tuesday", "Wednesday", "Thursday",
				"Friday", "Saturday", "Sunday" };
		Vector<String> full = new Vector<String>();
		Vector<String> incremental = new Vector<String>();
		String status = "active";
		Boolean in = (Boolean) hm.get("inactive");
		if (in != null && in.booleanValue() == true)
			status = "inactive";

		for (int i = 0; i < weekDays.length; i++)
		{
			String aday = (String) hm.get(weekDays[i].toLowerCase());
			if (aday.equalsIgnoreCase("full"))
				full.add(weekDays[i]);
			else if (aday.equalsIgnoreCase("incremental"))
				incremental.add(weekDays[i]);
		}
		if (full.size() == 0 && incremental.size() == 0)
			return "";
		StringBuffer buff = new StringBuffer();
		buff.append(",(");
		if (full.size() > 0)
		{
			buff.append("<schedule type='FULL' status='"+status+"'>");
			buff.append("<recurs every='week' ");
			buff.append(" begin='" + begin + "' period='1' days='");
			for (int i = 0; i < full.size(); i++)
				buff.append(((String) full.elementAt(i)) + " ");
			buff.append("'");
			buff.append("/></schedule>");
		}
		if (incremental.size() > 0)
		{
			if (full.size() > 0)
				buff.append(",");
			if (incremental.size() > 0)
			{
				buff.append("<schedule type='INCREMENTAL' status='"+status+"'>");
				buff.append("<recurs every='week' ");
				buff.append(" begin='" + begin + "' period='1' days='");
				for (int i = 0; i < incremental.size(); i++)
					buff.append(((String) incremental.elementAt(i)) + " ");
				buff.append("'");
				buff.append("/></schedule>");
			}
		}
		buff.append(")");

		return buff.toString();
	}

	public void createBackup(HashMap hm) throws BusinessObjectException
	{
		StringBuffer buff = new StringBuffer();
		Statement _statement = null;
		Connection _connection = null;

		buff.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
		buff.append("backup:create('");
		buff.append(quoteLiteral(hm.get("name")) + "','");
		buff.append(quoteLiteral(hm.get("description")) + "','");
		buff.append(quoteLiteral(hm.get("pathAlias")) + "'");
		String reviewObjects = (String) hm.get("objectsReview");
		if (reviewObjects != null && reviewObjects.length() > 0)
			buff.append(",(" + reviewObjects + ")");
		buff.append(processBackupSchedule(hm));

		buff.append(")");
		String query = buff.toString();

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				if (PRINT_QUERY_RESULTS)
				{
					_statement.execute(query);
				} else
				{
					_statement.executeUpdate(query);
				}

			} catch (XQLException e)
			{
				throw new BusinessObjectException(e);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}

	}

    public void createRestore(HashMap hm)
    throws BusinessObjectException
    {
        StringBuffer buff = new StringBuffer();
        Statement _statement = null;
        Connection _connection = null;

        buff.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");

        buff.append("backup:restore('");

        buff.append("file:///"+quoteLiteral(hm.get("full"))+"',");
        
        String increment = (String) hm.get("incremental");
        if (increment!=null && increment.length()>0)
        	buff.append("'file:///"+quoteLiteral(hm.get("incremental"))+"',");
       
        buff.append("(" + hm.get("objectsReview") + ")");
        buff.append(",false())");
        
        String query = buff.toString();

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                _connection = getPeerConnection(this);
                _statement = _connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    _statement.execute(query);
                } else
                {
                    _statement.executeUpdate(query);

                }

            } catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            } finally
            {
                closeStatement(_statement);
                closeConnection(_connection);

            }
        }

    }

	public final BackupInstruction saveBackupInstruction(BackupInstructionProxy proxy)
	throws BusinessObjectException
	{
		final String[] WEEKDAY_TEXT = { "monday", "tuesday", "wednesday",
				"thursday", "friday", "saturday", "sunday" };
		StringBuffer buff = new StringBuffer();
		Statement _statement = null;
		Connection _connection = null;

		buff.append("declare namespace x = 'root'; ");
		
		for (int i = 0; i < 7; i++)
		{
			buff.append("x:alter-server-backup-schedule('" + 
							WEEKDAY_TEXT[i] + "', '" + 
						BackupInstructionProxy.BACKUP_TYPES.get( 
								new Integer(proxy.getBackupTypeForDay(i))) + 
								"')");
				buff.append(", ");
		}
		
		buff.append("x:alter-server-backup('" + quoteLiteral(proxy.getNewId()) 
					+ "', '"  + quoteLiteral(proxy.getDescription()) 
					+ "', '" + quoteLiteral(proxy.getPathAlias().getId()) + "', " 
					+ "xs:string('" + quoteLiteral(proxy.getTimeOfDayAsString()) 
					+":00'), "
					+ proxy.isActive() + "() )"
				 );

		String query = buff.toString();
		
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				if (PRINT_QUERY_RESULTS)
				{
					_statement.execute(query);
					drainToCheckForException(_statement.getResultSet(), query);
				} else
				{
					_statement.executeUpdate(query);
				}
				addWarningToBusinessObject(_statement, proxy);

			} catch (XQLException e)
			{
				throw new BusinessObjectException(e);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}

		return proxy;
	}

	public final void savePermissionsByGroup(Securable s, String type, Properties p)
	throws BusinessObjectException
	{
		BusinessObject boss = (BusinessObject) s;
		String uri;
		PreparedStatement pre = null;
		Connection _connection = null;
		try
		{
			if (s instanceof Database)
			{
				uri = constructURI(((Database) s).getId(), null, null);
			} 
			else if (s instanceof Collection)
			{
				Collection c = (Collection) s;
				uri = constructURI(c.getParentDatabase().getId(), c.getId(), null);
			}
			else if (s instanceof StoredProcedure)
			{
				StoredProcedure sp = (StoredProcedure) s;
				uri = sp.getURI();
			} 
			else
			{
				UnknownOwnerException uoe = new UnknownOwnerException();
				uoe.setArguments(s.getClass().toString());
				throw new BusinessObjectException(uoe);
			}
			String query = m_prepareQuery.prepare("update-permissions-by-group");
			synchronized (LOCK_CONNECTION)
			{
				try
				{
					_connection = getPeerConnection(this);
					pre = _connection.createPreparedStatement(query);
					Enumeration e = p.propertyNames();
					boolean null_type = true;
					while (e.hasMoreElements())
					{
						String key = (String) e.nextElement();
						String val = p.getProperty(key);
						if (val.equalsIgnoreCase("true")) {
							pre.addStringVariable("type",key);
							null_type = false;
						}
					}
					if (null_type) pre.setStringVariable("type", null);
					pre.setStringVariable("uri", uri);
					pre.setStringVariable("groups", type);
					if (PRINT_QUERY_RESULTS)
					{
						pre.execute();
						drainToCheckForException(pre.getResultSet(), query);
					} else
					{
						pre.executeUpdate();
					}
					addWarningToBusinessObject(pre, boss);
				} catch (XQLException e)
				{
					throw new BusinessObjectException(e);
				} finally
				{
					closeStatement(pre);
					closeConnection(_connection);
				}
			}
		} catch (ClassCastException ce)
		{
			throw new BusinessObjectException(new ImplRequiredException(ce));
		}
	}

	public final User loadUser(String name) throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-user");
		Statement _statement = null;
		Connection _connection = null;

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("user-id", "xs:string", name);
				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				UserDescriptor descriptor = DataObjectFactory.createUserDescriptor(rs);
				logDataObject(query, descriptor);
				UserImpl impl = new UserImpl(name, this);
				impl.setDataObject(descriptor);
				impl.setPassword(UserImpl.HIDDEN_PASSWORD);
				return impl;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No User found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

	public final Group loadGroup(String name) throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-group");
		Statement _statement = null;
		Connection _connection = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("group-id", "xs:string", name);

				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				GroupDescriptor descriptor = DataObjectFactory.createGroupDescriptor(rs);
				logDataObject(query, descriptor);
				GroupImpl impl = new GroupImpl(name, this);
				impl.setDataObject(descriptor);
				return impl;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No Group found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

	public Database loadDatabase(String name) throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-database");
		Statement _statement = null;
		Connection _connection = null;

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("name", "xs:string", name);

				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				DatabaseDescriptor descriptor = DataObjectFactory.createDatabaseDescriptor(rs);
				logDataObject(query, descriptor);
				DatabaseImpl impl = new DatabaseImpl(name, this);
				impl.setDataObject(descriptor);
				return impl;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No Database found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

	public final TypedArrayList getAllBackupElements(String name)
	throws BusinessObjectException
	{
		StringBuffer buff = new StringBuffer();
		Statement _statement = null;
		Connection _connection = null;
		
		buff.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
		buff.append("backup:describe('file:///");
		buff.append(quoteLiteral(name) + "')");
		String query = buff.toString();
		
		ResultSetImpl rs = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				rs = (ResultSetImpl) _statement
				.execute(query);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			}
		}

		DescribeBackupPipe sp = null;
		try
		{
			sp = new DescribeBackupPipe();
			if (rs.next())
				rs.processOutputSequence(sp);
		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}

		return sp.getStore();
	}

    public TypedArrayList getBackupInfo(ResultSetImpl rs) throws BusinessObjectException
    {
        BackupPipe sp = null;
        try
		{
			sp = new BackupPipe();
			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		}
        return sp.getStore();

    }

    public TypedArrayList getRestoreInfo(ResultSetImpl rs) throws BusinessObjectException
    {
        RestorePipe sp = null;
        try
		{
			sp = new RestorePipe();
			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		}
        return sp.getStore();

    }

	public TypedArrayList getJavaFunctionInfo() throws BusinessObjectException
	{
		Statement _statement = null;
		Connection _connection = null;

		String query = m_prepareQuery.prepare("list-java-functions");

		JFPipe sp = null;
		try
		{
			sp = new JFPipe();
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}

		return sp.getStore();
	}	

	
	public void getStoredProcedureList(OutputSequence out) throws BusinessObjectException {
		Statement _statement = null;
		Connection _connection = null;

		String query = m_prepareQuery.prepare("list-storedprocs");

		try
		{
			
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			if (rs.next())
				rs.processOutputSequence(out);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
		
	}
	
	public Functions getStoredProcedureList() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;

		String query = m_prepareQuery.prepare("list-storedprocs");

		try
		{
			connection = getPeerConnection(this);
			statement = connection.createStatement();
			return DataObjectFactory.createFunctions( (ResultSetImpl) statement.execute(query));
			
		} catch (Exception e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(statement);
			closeConnection(connection);
		}
		
	}
	
	
	public List getModuleList() throws BusinessObjectException {
		Statement _statement = null;
		Connection _connection = null;

		String query = "tig:list-modules()";

		try
		{
			
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			java.util.List r = new ArrayList();
			while (rs.next())
				r.add(rs.getString());
			return r;
			
		} catch (Exception e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
		
	}

	protected Map getStoredProcedurePermissions(Server server)
			throws BusinessObjectException
	{
		Statement _statement = null;
		Connection _connection = null;

		String query = m_prepareQuery.prepare("list-storedprocs-permissions");

		SPPipe sp = null;
		try
		{
			sp = new SPPipe();
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}

		return sp.getStore();
	}

	public void saveStoredProcedure(String name, String script)
			throws BusinessObjectException
	{
		Statement _statement = null;
		String query = m_prepareQuery.prepare("save-storedproc");
		Connection _connection = null;

		try
		{
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			_statement.setVariable("name", "xs:string", name);
			_statement.setVariable("query", "xs:string", script);
			_statement.executeUpdate(query);
		} catch (XQLException xqle)
		{
			throw new BusinessObjectException(xqle);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
	}

	public void deleteStoredProcedure(String name)
			throws BusinessObjectException
	{
		Statement _statement = null;
		String query = m_prepareQuery.prepare("delete-storedproc");
		Connection _connection = null;

		try
		{
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			_statement.setVariable("name", "xs:string", name);

			ResultSet rs = _statement.execute(query);
			if (!rs.next())
				throw new BusinessObjectException("NO RESULT");
			System.out.println("Result is: " + rs.getString());

			rs.close();

		} catch (XQLException xqle)
		{
			throw new BusinessObjectException(xqle);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
	}

	public Collection loadCollection(Database db, String name, boolean direct)
			throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-collection");
		Statement _statement = null;
		Connection _connection = null;

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("parent-database", "xs:string", db.getId());
				_statement.setVariable("name", "xs:string", name);

				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				CollectionDescriptor descriptor = DataObjectFactory.createCollectionDescriptor(rs);
				logDataObject(query, descriptor);
				CollectionImpl impl;
				Collection result;

				Object storageData = descriptor.getStorageData();
				if (storageData instanceof SQLStorageData)
				{
					impl = new SQLCollectionImpl(name, db, this);
					if (direct)
						result = impl;
					else
						result = new SQLCollectionProxy(name, db, impl);
				} 
				else if (storageData instanceof CacheStorageData)
				{
					impl = new CacheCollectionImpl(name, db, this);
					if (direct)
						result = impl;
					else
						result = new CacheCollectionProxy(name, db, impl);
				} 
				else
				{
					impl = new NativeCollectionImpl(name, db, this);
					if (direct)
						result = impl;
					else
						result = new NativeCollectionProxy(name, db, impl);
				}

				impl.setDataObject(descriptor);
				return result;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No Collection found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}

	}

	public final int countDocuments(Collection collection)
			throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("count-documents");
		Statement _statement = null;
		Connection _connection = null;

		// Substitute the collection URI into the query template.
		String modifiedQuery = setCollectionURIInQuery(query, collection);

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();

				ResultSet rs = _statement.execute(modifiedQuery);

				assert rs != null : "Error: the result set should not be NULL.";
				int result;
				byte[] buffer = StreamHelper.copy(processResultSet(modifiedQuery,
						rs, false));
				result = Integer
						.parseInt(new String(buffer, "UTF-8"));
				return result;

			} catch (Exception xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

}
