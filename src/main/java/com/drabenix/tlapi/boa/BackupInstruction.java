/*
 * Declares a scheduled server backup: a path alias, a backup type for each weekday, a time of day,
 * an active flag, a history document and a run on demand. Day and type arguments take the int
 * constants below.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * The BackupInstruction interface is implemented by classes that
 * represent backup plans for the server.
 */
public interface BackupInstruction extends BusinessObject {

    /**
     * Type codes are stored per day by setBackupTypeForDay and appear in the getBackupTypes array;
     * NO_BACKUP is 2, not 0.
     */
    public final static int NO_BACKUP = 2;
    public final static int FULL_BACKUP = 0;
    public final static int INCREMENTAL_BACKUP = 1;
    /**
     * Day codes run from MONDAY as 0 to SUNDAY as 6, so they differ from java.util.Calendar, where
     * SUNDAY is 1.
     */
    public final static int MONDAY = 0;
    public final static int TUESDAY = 1;
    public final static int WEDNESDAY = 2;
    public final static int THURSDAY = 3;
    public final static int FRIDAY = 4;
    public final static int SATURDAY = 5;
    public final static int SUNDAY = 6;

    public void setPathAlias(String aliasId) throws BusinessObjectException;

    public PathAlias getPathAlias() throws BusinessObjectException;

    public int [] getBackupTypes() throws BusinessObjectException;

    public void setBackupTypes(int[] backupTypes) throws BusinessObjectException;

    public void setBackupTypeForDay(int dayOfWeek, int backupType) throws BusinessObjectException;

    public int getBackupTypeForDay(int dayOfWeek) throws BusinessObjectException;

    public int getTimeOfDay() throws BusinessObjectException;

    public String getTimeOfDayAsString() throws BusinessObjectException;

    public void setTimeOfDay(int timeOfDay) throws BusinessObjectException;
    
    public Document getHistory() throws BusinessObjectException;
    
    public void setNewId(String id);

    public boolean isActive() throws BusinessObjectException;
    public void setActive(boolean active) throws BusinessObjectException;

    public void runNow(int backupType) throws BusinessObjectException;
}
