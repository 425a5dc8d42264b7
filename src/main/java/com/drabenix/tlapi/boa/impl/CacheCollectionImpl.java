/*
 * Holds cache-collection settings in plain fields, filled from a collection descriptor by
 * setDataObject and read back through simple getters. setDataObject picks cache type 1 for a
 * collection source or 0 for a query source, copies the cache-policy settings, and flattens each
 * policy schedule into an eight-string array through addScheduleRecur. Descriptors whose storage
 * data is TLX storage leave every cache field at its default. getCacheStatus asks the data manager
 * for the collection's cache status and turns each population entry into a five-string row.
 * refreshCache passes this object and its data source to the data manager.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.server.dataobjects.cache.CachePolicy;
import com.drabenix.server.dataobjects.cache.CacheStorageData;
import com.drabenix.server.dataobjects.cache.Population;
import com.drabenix.server.dataobjects.cache.Status;
import com.drabenix.server.dataobjects.tlx.TLXStorageData;
import com.drabenix.tlapi.boa.CacheCollection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.ArrayList;
import java.util.List;

public class CacheCollectionImpl extends NativeCollectionImpl implements
		CacheCollection {
	/**
	 * 1 when the source is a collection and 0 when it is a query, as set by setDataObject.
	 */
	private int m_cacheType;
	/**
	 * Only filled for a collection source; a query source leaves it unchanged.
	 */
	private String m_cacheURI;
	/**
	 * Holds the collection's criteria for a collection source, or the query text itself for a
	 * query source.
	 */
	private String m_criteria;
	private int m_writePolicy;
	private boolean m_inheritIndexes;

	// cache-policy properties
	private String m_onCacheUpdate;
	private String m_onCacheMerge;
	/**
	 * Backs getOnUpdateFailureQuery and setOnUpdateFailureQuery despite its name.
	 */
	private String m_onCacheFailure;
	/**
	 * True when the descriptor's policy has a triggered element, whatever its content.
	 */
	private boolean m_allowTriggering;
	private boolean m_invalidateCache;
	/**
	 * Both TTL fields stay unset when the descriptor has no time-to-live element.
	 */
	private String m_collectionTTL;
	private String m_documentTTL;

	/**
	 * Raw list of String[8] rows in the order every, period, days, begin, max duration, count,
	 * schedule begin, schedule end.
	 */
	private List m_scheduleRecurs;

	public CacheCollectionImpl(String namespace, Database parentDatabase,
			DataManager dataManager) {
		super(namespace, parentDatabase, dataManager);
		m_scheduleRecurs = new ArrayList();
	}

	public void setDataObject(Object dataObject)
			throws BusinessObjectException {
		// The parent state is set before the TLX check, so TLX collections still get their common
		// fields.
		super.setDataObject(dataObject);
		if ((Object) ((CollectionDescriptor) dataObject).getStorageData() instanceof TLXStorageData)
			return;
		CacheStorageData cacheStorageData = (CacheStorageData) (Object) ((CollectionDescriptor) dataObject)
				.getStorageData();
		CachePolicy cachePolicy = cacheStorageData.getCachePolicy();
		// source properties
		if (cacheStorageData.getSource().getCollection() != null) {
			setCacheType(1);
			setCacheURI(cacheStorageData.getSource().getCollection().getUri());
			setCriteria(cacheStorageData.getSource().getCollection()
					.getCriteria());
			setWritePolicy(cacheStorageData.getSource().getCollection()
					.getWrite().getType());
			setInheritIndexes(cacheStorageData.getSource().getCollection()
					.getInheritIndexes());
		} else {
			if (cacheStorageData.getSource().getQuery() != null) {
				setCacheType(0);
				setCriteria(cacheStorageData.getSource().getQuery().getContent());
				setWritePolicy(cacheStorageData.getSource().getQuery()
						.getWrite().getType());
				// A query source never inherits indexes.
				setInheritIndexes(false);
			}
		}
		// cache-policy properties
		setOnCacheUpdate(cachePolicy.getOnCacheUpdate().toString());
		setOnCacheMerge(cachePolicy.getOnUpdateMerge().toString());
		setOnUpdateFailureQuery(cachePolicy.getOnUpdateFailure());
		setAllowTriggering(cachePolicy.getTriggered() != null);
		setInvalidateCache(cachePolicy.getInvalidate());
		if (cachePolicy.getTimeToLive() != null) {
			setCollectionTTL(cachePolicy.getTimeToLive().getCollection());
			setDocumentTTL(cachePolicy.getTimeToLive().getDocument());
		}
		// Rows are appended without clearing m_scheduleRecurs first, so each call adds its
		// schedules after any already held.
		if (cachePolicy.getPolicyScheduleType() != null) {
			Recurs recurs;
			PolicyScheduleType[] policyScheduleType = cachePolicy
					.getPolicyScheduleType();
			for (int i = 0; i < policyScheduleType.length; i++) {
				recurs = policyScheduleType[i].getRecurs();
				// Absent optional values become empty strings, which the configuration builder
				// skips as unset; days is passed through as is and may be null. For example a
				// recurrence with period 3 and no count gives period "3" and count "".
				String every = (recurs.getEvery() == null ? "" : recurs
						.getEvery().toString());
				String period = (recurs.hasPeriod() ? Integer.toString(recurs
						.getPeriod()) : "");
				String days = recurs.getDays();
				String recurBegin = (recurs.getBegin() == null ? "" : recurs
						.getBegin().toString());
				String maxDuration = (recurs.getMaxDuration() == null ? "" : recurs
						.getMaxDuration().toString());
				String count = (recurs.hasCount() ? Integer.toString(recurs
						.getCount()) : "");
				String scheduleBegin = (policyScheduleType[i].getBegin() == null ? ""
						: policyScheduleType[i].getBegin().toString());
				String scheduleEnd = (policyScheduleType[i].getEnd() == null ? ""
						: policyScheduleType[i].getEnd().toString());

				addScheduleRecur(every, period, days, recurBegin, maxDuration,
						count, scheduleBegin, scheduleEnd);
			}
		}
	}

	public int getCacheType() throws BusinessObjectException {
		return m_cacheType;
	}

	public void setCacheType(int cacheType) throws BusinessObjectException {
		m_cacheType = cacheType;
	}

	public String getCacheURI() throws BusinessObjectException {
		return m_cacheURI;
	}

	public void setCacheURI(String cacheURI) throws BusinessObjectException {
		m_cacheURI = cacheURI;
	}

	public String getCriteria() throws BusinessObjectException {
		return m_criteria;
	}

	public void setCriteria(String criteria) throws BusinessObjectException {
		m_criteria = criteria;
	}

	public int getWritePolicy() throws BusinessObjectException {
		return m_writePolicy;
	}

	public void setWritePolicy(int writePolicy) throws BusinessObjectException {
		m_writePolicy = writePolicy;
	}

	public boolean inheritIndexes() throws BusinessObjectException {
		return m_inheritIndexes;
	}

	public void setInheritIndexes(boolean inheritIndexes)
			throws BusinessObjectException {
		m_inheritIndexes = inheritIndexes;
	}

	public String getOnCacheUpdate() throws BusinessObjectException {
		return m_onCacheUpdate;
	}

	public void setOnCacheUpdate(String onCacheUpdate)
			throws BusinessObjectException {
		m_onCacheUpdate = onCacheUpdate;
	}

	public String getOnCacheMerge() throws BusinessObjectException {
		return m_onCacheMerge;
	}

	public void setOnCacheMerge(String onCacheMerge)
			throws BusinessObjectException {
		m_onCacheMerge = onCacheMerge;
	}

	public String getOnUpdateFailureQuery() throws BusinessObjectException {
		return m_onCacheFailure;
	}

	public void setOnUpdateFailureQuery(String onUpdateFailureQuery)
			throws BusinessObjectException {
		m_onCacheFailure = onUpdateFailureQuery;
	}

	public boolean allowTriggering() throws BusinessObjectException {
		return m_allowTriggering;
	}

	public void setAllowTriggering(boolean allowTriggering)
			throws BusinessObjectException {
		m_allowTriggering = allowTriggering;
	}

	public boolean invalidateCache() throws BusinessObjectException {
		return m_invalidateCache;
	}

	public void setInvalidateCache(boolean invalidateCache)
			throws BusinessObjectException {
		m_invalidateCache = invalidateCache;
	}

	public String getCollectionTTL() throws BusinessObjectException {
		return m_collectionTTL;
	}

	public void setCollectionTTL(String collectionTTL)
			throws BusinessObjectException {
		m_collectionTTL = collectionTTL;
	}

	public String getDocumentTTL() throws BusinessObjectException {
		return m_documentTTL;
	}

	public void setDocumentTTL(String documentTTL)
			throws BusinessObjectException {
		m_documentTTL = documentTTL;
	}

	public void addScheduleRecur(String every, String period, String days,
			String begin, String maxDuration, String count,
			String scheduleBegin, String scheduleEnd)
			throws BusinessObjectException {
		// The index order here must match the indexes read when the proxy builds the storage
		// configuration XML.
		String[] scheduleRecur = new String[8];
		scheduleRecur[0] = every;
		scheduleRecur[1] = period;
		scheduleRecur[2] = days;
		scheduleRecur[3] = begin;
		scheduleRecur[4] = maxDuration;
		scheduleRecur[5] = count;
		scheduleRecur[6] = scheduleBegin;
		scheduleRecur[7] = scheduleEnd;
		m_scheduleRecurs.add(scheduleRecur);
	}

	/**
	 * Returns the live list rather than a copy, so changes by callers change the stored schedules.
	 */
	public List getScheduleRecurs() throws BusinessObjectException {
		return m_scheduleRecurs;
	}

	public void refreshCache() throws BusinessObjectException {
		getDataManager().refreshCacheCollection(getDataSource(), this);
	}

	public List getCacheStatus() throws BusinessObjectException {
		String id = "tig:///" + getParentDatabase().getId() + "/" + getId();
		Status status = getDataManager().getCacheStatus(id,
				getDataSource().getId());
		List cacheStatus = new ArrayList();
		// A null status yields an empty list rather than null.
		if (status != null) {
			Population[] population = status.getPopulation();
			for (int i = 0; i < population.length; i++) {
				int errorLength = population[i].getErrorCount();
				// All error texts of one population are joined with no separator between them.
				UnsyncStringBuffer tmpError = new UnsyncStringBuffer();
				for (int j = 0; j < errorLength; j++) {
					tmpError.append(population[i].getError(j));
				}
				String error = tmpError.toString();
				// When the joined text has a newline, only the part between the first colon and
				// the first newline is kept, or everything before the newline when no colon
				// precedes it. For example "E1: disk full\nat x" becomes " disk
				// full".
				if (error != null && error.indexOf("\n") != -1) {
					int newline = error.indexOf("\n");
					// When there is no colon indexOf returns -1, which is below any newline
					// position and still gives a start of 0.
					int colon = error.indexOf(":");
					error = error.substring(colon < newline ? colon + 1 : 0, newline);
				}
				// Each row holds start, type, count, status and the trimmed error, in that order.
				cacheStatus.add(new String[] {
						population[i].getStart().toString(),
						population[i].getType().toString(),
						Integer.toString(population[i].getCount()),
						population[i].getStatus().toString(), error });
			}
		}
		return cacheStatus;
	}

}
