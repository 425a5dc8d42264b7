/*
 * Wraps a backup instruction implementation and loads it lazily. Most getters and setters call
 * loadImpl, which asks the data manager for the stored instruction only while none is held, and
 * then delegate to it. Saving, reading history and running a backup go straight to the data
 * manager without loading anything. The new-id methods keep their own value on the proxy and pass
 * it to the implementation only when one is already present. BACKUP_TYPES is a static lookup from
 * integer backup type codes to names.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.HashMap;
import java.util.Map;

public final class BackupInstructionProxy extends AbstractProxy implements
		BackupInstruction {
	/**
	 * Raw map from boxed Integer code to type name, filled by the static initializer at the end of
	 * the class.
	 */
	public final static Map BACKUP_TYPES = new HashMap();

	public BackupInstructionProxy(String namespace, BackupInstructionImpl impl) {
		super(namespace);
		setImpl(impl);
	}

	/**
	 * An implementation handed to the constructor is kept as is, and later calls reuse whatever
	 * was loaded instead of asking the data manager again.
	 */
	protected final void loadImpl() throws BusinessObjectException {
		if (m_impl == null) {
			m_impl = (BackupInstructionImpl) getDataManager()
					.loadBackupInstruction();
		}
	}

	/**
	 * The proxy itself is passed to the save, and rename runs only after the save returns without
	 * throwing.
	 */
	public final void update() throws BusinessObjectException {
		getDataManager().saveBackupInstruction(this);
		rename();
	}

	// Since BackupInstruction is singleton business object, no delete is
	// supported
	public final void delete() throws BusinessObjectException {
		throw new UnsupportedOperationException(
				"Backup instruction cannot be deleted");
	}

	public final void setPathAlias(String pathAliasId)
			throws BusinessObjectException {
		loadImpl();
		((BackupInstruction) getImpl()).setPathAlias(pathAliasId);
	}

	public final PathAlias getPathAlias() throws BusinessObjectException {
		loadImpl();
		return ((BackupInstruction) getImpl()).getPathAlias();
	}

	public final int[] getBackupTypes() throws BusinessObjectException {
		loadImpl();
		return ((BackupInstruction) getImpl()).getBackupTypes();
	}

	public final void setBackupTypes(int[] backupTypes)
			throws BusinessObjectException {
		loadImpl();
		((BackupInstruction) getImpl()).setBackupTypes(backupTypes);
	}

	public final void setBackupTypeForDay(int dayOfWeek, int backupType)
			throws BusinessObjectException {
		loadImpl();
		((BackupInstruction) getImpl()).setBackupTypeForDay(dayOfWeek,
				backupType);
	}

	public final int getBackupTypeForDay(int dayOfWeek)
			throws BusinessObjectException {
		loadImpl();
		return ((BackupInstruction) getImpl()).getBackupTypeForDay(dayOfWeek);
	}

	public final int getTimeOfDay() throws BusinessObjectException {
		loadImpl();
		return ((BackupInstruction) getImpl()).getTimeOfDay();
	}

	public final String getTimeOfDayAsString() throws BusinessObjectException {
		loadImpl();
		return ((BackupInstruction) getImpl()).getTimeOfDayAsString();
	}

	/**
	 * Reads history from the data manager without calling loadImpl, so no instruction needs to be
	 * loaded first.
	 */
	public final Document getHistory() throws BusinessObjectException {
		return getDataManager().getBackupHistory();
	}

	public final boolean isActive() throws BusinessObjectException {
		loadImpl();
		return ((BackupInstruction) getImpl()).isActive();
	}

	public final void setTimeOfDay(int timeOfDay)
			throws BusinessObjectException {
		loadImpl();
		((BackupInstruction) getImpl()).setTimeOfDay(timeOfDay);
	}

	public final void setActive(boolean active) throws BusinessObjectException {
		loadImpl();
		((BackupInstruction) getImpl()).setActive(active);
	}

	/**
	 * Starts a backup of the given type code through the data manager; the stored instruction is
	 * neither loaded nor consulted.
	 */
	public final void runNow(int backupType) throws BusinessObjectException {
		getDataManager().executeBackup(backupType);
	}

	public final void setDescription(String description)
			throws BusinessObjectException {
		loadImpl();
		getImpl().setDescription(description);
	}

	/**
	 * The id is remembered on the proxy even when no implementation exists yet, and an
	 * implementation loaded later by loadImpl does not receive it from here.
	 */
	public final void setNewId(String id) {
		m_newId = id;
		if (getImpl() != null) {
			((BackupInstruction) getImpl()).setNewId(id);
		}
	}

	/**
	 * A null or empty new id falls back to getId, so an m_newId of "" yields the current id.
	 */
	final String getNewId() {
		if (m_newId != null && m_newId.length() > 0) {
			return m_newId;
		}
		return getId();
	}

	static {
		// Lookups must use Integer keys, because the map is keyed by boxed values rather than by
		// int.
		BACKUP_TYPES.put(new Integer(2), "EXCLUDE");
		BACKUP_TYPES.put(new Integer(0), "FULL");
		BACKUP_TYPES.put(new Integer(1), "INCREMENTAL");
	}
}
