/*
 * Holds one server user's settings as plain fields that Castor fills through the setters and reads
 * back through the getters. No method checks or changes a value, so an unset reference reads back
 * as null and an unset flag as false.
 */
package com.drabenix.server.dataobjects;

/**
 * A server user.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class UserDescriptor
{
	private String m_description;

	/**
	 * Starts false, so the user reads as not locked until setLockedByAdministrator(true) is
	 * called.
	 */
	private boolean m_lockedByAdministrator;

	private PersonalInformation m_personalInformation;

	/**
	 * getPassword() returns this same Password object rather than a copy, so changes made to the
	 * returned object show in this descriptor.
	 */
	private Password m_password;

	private String m_defaultDatabase;

	/**
	 * Null until setGroupMembership is called; nothing fills it with an empty default.
	 */
	private GroupMembership m_groupMembership;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public boolean getLockedByAdministrator()
	{
		return m_lockedByAdministrator;
	}

	public void setLockedByAdministrator(boolean lockedByAdministrator)
	{
		m_lockedByAdministrator = lockedByAdministrator;
	}

	public PersonalInformation getPersonalInformation()
	{
		return m_personalInformation;
	}

	public void setPersonalInformation(PersonalInformation personalInformation)
	{
		m_personalInformation = personalInformation;
	}

	public Password getPassword()
	{
		return m_password;
	}

	public void setPassword(Password password)
	{
		m_password = password;
	}

	public String getDefaultDatabase()
	{
		return m_defaultDatabase;
	}

	public void setDefaultDatabase(String defaultDatabase)
	{
		m_defaultDatabase = defaultDatabase;
	}

	public GroupMembership getGroupMembership()
	{
		return m_groupMembership;
	}

	public void setGroupMembership(GroupMembership groupMembership)
	{
		m_groupMembership = groupMembership;
	}
}
