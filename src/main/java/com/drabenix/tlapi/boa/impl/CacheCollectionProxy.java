/*
 * Proxy for cache collections: each accessor calls loadImpl and then delegates to the
 * CacheCollection implementation. buildNativeCollectionConfiguration turns those settings into a
 * CollectionStorageData XML string, reading every value through the proxy's own getters, so the
 * implementation is loaded before any XML is written. Query text is escaped by encodeQuery, the
 * integer write policy becomes its attribute word through getWritePolicyString, and schedule rows
 * are read by the same indexes that CacheCollectionImpl.addScheduleRecur writes.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.CacheCollection;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.List;

public class CacheCollectionProxy extends NativeCollectionProxy implements
		CacheCollection {
	public CacheCollectionProxy(String namespace, Database parentDatabase,
			AbstractImpl impl) {
		super(namespace, parentDatabase, impl);
	}

	/**
	 * The result of createCollection is cast to CacheCollectionProxy, so a ClassCastException
	 * follows if that call returns another proxy type.
	 */
	public static CacheCollection createCacheCollection(String id,
			Database parentDatabase, DataSource dataSource)
			throws BusinessObjectException {
		return (CacheCollectionProxy) createCollection(id, parentDatabase,
				dataSource, true);
	}

	public int getCacheType() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getCacheType();
	}

	public void setCacheType(int cacheType) throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setCacheType(cacheType);
	}

	public String getCacheURI() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getCacheURI();
	}

	public void setCacheURI(String cacheURI) throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setCacheURI(cacheURI);
	}

	public String getCriteria() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getCriteria();
	}

	public void setCriteria(String criteria) throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setCriteria(criteria);
	}

	public int getWritePolicy() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getWritePolicy();
	}

	public void setWritePolicy(int writePolicy) throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setWritePolicy(writePolicy);
	}

	public boolean inheritIndexes() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).inheritIndexes();
	}

	public void setInheritIndexes(boolean inheritIndexes)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setInheritIndexes(inheritIndexes);
	}

	public String getOnCacheUpdate() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getOnCacheUpdate();
	}

	public void setOnCacheUpdate(String onCacheUpdate)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setOnCacheUpdate(onCacheUpdate);
	}

	public String getOnCacheMerge() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getOnCacheMerge();
	}

	public void setOnCacheMerge(String onCacheMerge)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setOnCacheMerge(onCacheMerge);
	}

	public String getOnUpdateFailureQuery() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getOnUpdateFailureQuery();
	}

	public void setOnUpdateFailureQuery(String onUpdateFailureQuery)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl())
				.setOnUpdateFailureQuery(onUpdateFailureQuery);
	}

	public boolean allowTriggering() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).allowTriggering();
	}

	public void setAllowTriggering(boolean allowTriggering)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setAllowTriggering(allowTriggering);
	}

	public boolean invalidateCache() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).invalidateCache();
	}

	public void setInvalidateCache(boolean invalidateCache)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setInvalidateCache(invalidateCache);
	}

	public String getCollectionTTL() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getCollectionTTL();
	}

	public void setCollectionTTL(String collectionTTL)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setCollectionTTL(collectionTTL);
	}

	public String getDocumentTTL() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getDocumentTTL();
	}

	public void setDocumentTTL(String documentTTL)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).setDocumentTTL(documentTTL);
	}

	public void addScheduleRecur(String every, String period, String days,
			String begin, String maxDuration, String count,
			String scheduleBegin, String scheduleEnd)
			throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).addScheduleRecur(every, period, days,
				begin, maxDuration, count, scheduleBegin, scheduleEnd);
	}

	public List getScheduleRecurs() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getScheduleRecurs();
	}

	public List getCacheStatus() throws BusinessObjectException {
		loadImpl();
		return ((CacheCollection) getImpl()).getCacheStatus();
	}

	public void refreshCache() throws BusinessObjectException {
		loadImpl();
		((CacheCollection) getImpl()).refreshCache();
	}

	/**
	 * Returns null when only rights are requested, so no storage data is produced in that case;
	 * compressionMode is appended without escaping.
	 */
	protected String buildNativeCollectionConfiguration(boolean onlyRights,
			String compressionMode) throws BusinessObjectException {
		if (onlyRights)
			return null;

		StringBuffer data = new StringBuffer();
		data.append("<CollectionStorageData>");
		data.append("<compression>").append(compressionMode).append(
				"</compression>");
		data.append("<source>");
		// Cache type 0 writes a query element and any other value writes a collection element. For
		// example write policy 2 and criteria "a<b" give <query type='xquery'
		// write='write-through'>a&lt;b</query>. The criteria must be non-null here, since
		// encodeQuery calls replaceAll on it.
		if (getCacheType() == 0) {
			data.append("<query type='xquery' write='").append(
					getWritePolicyString()).append("'>").append(
					encodeQuery(getCriteria())).append("</query>");
		} else {
			// The URI is written without escaping, the criteria attribute appears only when
			// criteria is non-empty, and inherit-indexes is written as true or false.
			data.append("<collection uri='").append(getCacheURI()).append(
					"' write='").append(getWritePolicyString()).append("'");
			if (getCriteria() != null && !getCriteria().equals(""))
				data.append(" criteria='").append(encodeQuery(getCriteria()))
						.append("'");
			data.append(" inherit-indexes='").append(inheritIndexes())
					.append("'/>");
		}
		data.append("</source>");
		// cache policy
		data.append("<cache-policy");
		// The update and merge settings are written raw, while the failure query below goes
		// through encodeQuery.
		if (getOnCacheUpdate() != null && !getOnCacheUpdate().equals(""))
			data.append(" on-cache-update='").append(getOnCacheUpdate())
					.append("'");
		if (getOnCacheMerge() != null && !getOnCacheMerge().equals(""))
			data.append(" on-update-merge='").append(getOnCacheMerge()).append(
					"'");
		if (getOnUpdateFailureQuery() != null
				&& !getOnUpdateFailureQuery().equals(""))
			data.append(" on-update-failure='").append(
					encodeQuery(getOnUpdateFailureQuery())).append("'");
		// invalidate is always written and closes the cache-policy opening tag, so the schedule
		// and TTL elements nest inside it.
		data.append(" invalidate='").append(invalidateCache()).append("'>");
		List scheduleRecurs = getScheduleRecurs();
		if (scheduleRecurs.size() > 0) {
			for (int i = 0; i < scheduleRecurs.size(); i++) {
				data.append("<schedule ");
				// Indexes 6 and 7 are the schedule begin and end, and 0 to 5 fill the recurs
				// attributes; every is written even when empty. For example a row of "PT1H"
				// followed by seven empty strings gives <schedule ><recurs
				// every='PT1H'/></schedule>.
				String[] scheduleInfo = ((String[]) scheduleRecurs.get(i));
				if (scheduleInfo[6] != null && !scheduleInfo[6].equals(""))
					data.append("begin='").append(scheduleInfo[6]).append("' ");
				if (scheduleInfo[7] != null && !scheduleInfo[7].equals(""))
					data.append("end='").append(scheduleInfo[7]).append("' ");
				data.append("><recurs every='").append(scheduleInfo[0]).append(
						"'");
				if (scheduleInfo[1] != null && !scheduleInfo[1].equals(""))
					data.append(" period='").append(scheduleInfo[1]).append("'");
				if (scheduleInfo[2] != null && !scheduleInfo[2].equals(""))
					data.append(" days='").append(scheduleInfo[2]).append("'");
				if (scheduleInfo[3] != null && !scheduleInfo[3].equals(""))
					data.append(" begin='").append(scheduleInfo[3]).append("'");
				if (scheduleInfo[4] != null && !scheduleInfo[4].equals(""))
					data.append(" max-duration='").append(scheduleInfo[4])
							.append("'");
				if (scheduleInfo[5] != null && !scheduleInfo[5].equals(""))
					data.append(" count='").append(scheduleInfo[5]).append("'");
				data.append("/>");
				data.append("</schedule>");
			}
		}
		// If either TTL is set, both the document and collection attributes are written; an unset
		// one is written empty.
		if ((getCollectionTTL() != null && !getCollectionTTL().equals(""))
				|| (getDocumentTTL() != null && !getDocumentTTL().equals("")))
			data.append("<time-to-live document='").append(getDocumentTTL() == null ? "" : getDocumentTTL())
					.append("' ").append("collection='").append(
							getCollectionTTL() == null ? "" : getCollectionTTL()).append("'/>");
		// The triggered element is the last child written inside cache-policy.
		if (allowTriggering())
			data.append("<triggered/>");
		data.append("</cache-policy>");
		// end cache policy

		data.append("</CollectionStorageData>");
		return data.toString();
	}

	/**
	 * Codes 0, 1 and 2 map to words; any other code gives "", so the XML then carries write=''.
	 */
	private String getWritePolicyString() throws BusinessObjectException {
		switch (getWritePolicy()) {
		case 0:
			return "none";
		case 1:
			return "local";
		case 2:
			return "write-through";
		default:
			return "";
		}
	}

	/**
	 * Escapes &, < and >, turns single quotes into double quotes so the value fits a single-quoted
	 * attribute, and doubles every brace. For example a{b}'c' becomes a{{b}}"c".
	 */
	private static String encodeQuery(String query)
			throws BusinessObjectException {
		// Ampersands are replaced first; doing it later would escape the ampersand inside &lt; and
		// &gt; a second time.
		query = query.replaceAll("&", "&amp;");
		query = query.replaceAll("<", "&lt;");
		query = query.replaceAll(">", "&gt;");
		// The pattern strings used with replaceAll have no special regex meaning, so each replaces
		// the literal character.
		query = query.replaceAll("'", "\"");
		StringBuffer encodedQuery = new StringBuffer();
		// Each brace is appended once by the line below and once more by the matching branch,
		// doubling it.
		for (int i = 0; i < query.length(); i++) {
			encodedQuery.append(query.charAt(i));
			if (query.charAt(i) == '{') {
				encodedQuery.append("{");
			} else if (query.charAt(i) == '}') {
				encodedQuery.append("}");
			}
		}
		query = encodedQuery.toString();
		return query;
	}

}
