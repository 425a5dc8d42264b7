/*
 * Groups the settings that decide when a cache collection is refreshed and what happens on update,
 * merge and failure. It also holds a list of schedule types, a time-to-live and an optional
 * trigger marker. Every value is stored as given and nothing is derived from another.
 */
package com.drabenix.server.dataobjects.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * When and how a cache collection is refreshed.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class CachePolicy
{
	/**
	 * The three on-update settings are kept as free text. No setter checks them against a set of
	 * allowed values.
	 */
	private String m_onCacheUpdate;

	private String m_onUpdateMerge;

	private String m_onUpdateFailure;

	private boolean m_invalidate;

	/**
	 * Append-only: there is no remove or set, so a schedule type once added stays. The getter
	 * copies the list into a new array each call.
	 */
	private List m_policyScheduleType = new ArrayList();

	/**
	 * TimeToLive keeps the document and collection lifetimes as text, not as parsed durations.
	 */
	private TimeToLive m_timeToLive;

	/**
	 * Triggered has no fields, so only whether this is null or set carries meaning.
	 */
	private Triggered m_triggered;

	public String getOnCacheUpdate()
	{
		return m_onCacheUpdate;
	}

	public void setOnCacheUpdate(String onCacheUpdate)
	{
		m_onCacheUpdate = onCacheUpdate;
	}

	public String getOnUpdateMerge()
	{
		return m_onUpdateMerge;
	}

	public void setOnUpdateMerge(String onUpdateMerge)
	{
		m_onUpdateMerge = onUpdateMerge;
	}

	public String getOnUpdateFailure()
	{
		return m_onUpdateFailure;
	}

	public void setOnUpdateFailure(String onUpdateFailure)
	{
		m_onUpdateFailure = onUpdateFailure;
	}

	public boolean getInvalidate()
	{
		return m_invalidate;
	}

	public void setInvalidate(boolean invalidate)
	{
		m_invalidate = invalidate;
	}

	public com.drabenix.server.dataobjects.PolicyScheduleType[] getPolicyScheduleType()
	{
		return (com.drabenix.server.dataobjects.PolicyScheduleType[])m_policyScheduleType.toArray(new com.drabenix.server.dataobjects.PolicyScheduleType[m_policyScheduleType.size()]);
	}

	public void addPolicyScheduleType(com.drabenix.server.dataobjects.PolicyScheduleType policyScheduleType)
	{
		m_policyScheduleType.add(policyScheduleType);
	}

	public TimeToLive getTimeToLive()
	{
		return m_timeToLive;
	}

	public void setTimeToLive(TimeToLive timeToLive)
	{
		m_timeToLive = timeToLive;
	}

	public Triggered getTriggered()
	{
		return m_triggered;
	}

	public void setTriggered(Triggered triggered)
	{
		m_triggered = triggered;
	}
}
