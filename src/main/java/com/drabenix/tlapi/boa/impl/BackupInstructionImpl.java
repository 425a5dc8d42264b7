/*
 * Holds a backup schedule read from a BackupDescriptor: one backup type per weekday, a start time,
 * an active flag, a path alias and a description. Most getters and setters read or write the
 * descriptor directly. The weekday types live in a separate seven-slot array built from the
 * descriptor's day names. Running a backup and reading its history are passed to the DataManager,
 * and update must be called on the proxy.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import org.exolab.castor.types.Time;

/**
 * Implementation of a Backup Instruction BusinessObject.
 */
public final class BackupInstructionImpl extends AbstractImpl implements BackupInstruction {


    private BackupDescriptor m_descriptor;
    /**
     * Slots 0 to 6 each hold one day's type code, indexed the same way setBackupTypeForDay and
     * getBackupTypeForDay expect.
     */
    private int[] m_backupTypes = new int[7];

    public BackupInstructionImpl(String id, DataManager dataManager) {
        super(id, dataManager);
    }

    public final void setDataObject(Object dataObject) {
        assert (dataObject instanceof BackupDescriptor);
        // Each day's type name from the descriptor becomes its code; an unknown name stays 0 (FULL).
        m_backupTypes = new int[7];
        m_descriptor = (BackupDescriptor) dataObject;
        String[] days = m_descriptor.getDay();
        // Day names are matched by position: the i-th entry in the descriptor sets slot i.
        for (int i = 0; i < days.length; i++)
            for (Object type : BackupInstructionProxy.BACKUP_TYPES.keySet())
                if (BackupInstructionProxy.BACKUP_TYPES.get(type).equals(days[i]))
                    m_backupTypes[i] = ((Integer) type).intValue();
    }

    public final void update() throws BusinessObjectException {
        throw new UnsupportedOperationException("This operation must be called on the proxy");
    }

    public final void delete()  {
        throw new UnsupportedOperationException("Backup instruction cannot be deleted");
    }

    public final void setPathAlias(String pathAlias){
        m_descriptor.setPathAlias(pathAlias);
    }

    public final PathAlias getPathAlias(){
        return new PathAliasProxy(m_descriptor.getPathAlias());
    }

    public final int[] getBackupTypes(){
        return m_backupTypes;
    }

    public final void setBackupTypes(int[] backupType) throws BusinessObjectException{

        if( backupType.length != 7 )
	        throw new BusinessObjectException("Array must contain seven elements, one for each day of the week");

        // valid backup types are 0, 1 and 2
        for( int i = 0; i < 7; i++ )
            if (backupType[i] != 2 && backupType[i] != 0 && backupType[i] != 1)
	            throw new BusinessObjectException("Unknown backup type: " + backupType[i] );

        // The caller's array is kept, not copied, so later changes to it also change this
        // schedule.
        m_backupTypes = backupType;
    }

    public final void setBackupTypeForDay(int day, int backupType) throws BusinessObjectException{
        if( day < 0 || day > 6 )
	        throw new BusinessObjectException(day + " is not a valid argument, try using the provided constants");
        // Only the day is range-checked; the type code is stored as given.
        m_backupTypes[day] = backupType;
    }

    public final int getBackupTypeForDay(int day) throws BusinessObjectException{
        if( day < 0 || day > 6 )
	        throw new BusinessObjectException(day + " is not a valid argument, try using the provided constants");
        return m_backupTypes[day];
    }

    public final int getTimeOfDay(){
        // Minutes since midnight: a 14:05 start gives 14*60+5 = 845.
        return ((m_descriptor.getStartTime().getHour())*60) + m_descriptor.getStartTime().getMinute();
    }

    public final String getTimeOfDayAsString(){
        String hours = m_descriptor.getStartTime().getHour() + "";
        String minutes = m_descriptor.getStartTime().getMinute() + "";
        while(hours.length() < 2) hours = "0" + hours;
        while(minutes.length() < 2) minutes = "0" + minutes;
        // Each part is padded to two digits, so hour 9 and minute 5 give "09:05".
        return hours + ':' + minutes;
    }

    public final Document getHistory() throws BusinessObjectException{
        return getDataManager().getBackupHistory();
    }

    public final boolean isActive(){
        return m_descriptor.getActive();
    }

    /**
     * Reads the descriptor, not the m_description field set by the base constructor.
     */
    public final String getDescription(){
        return m_descriptor.getDescription();
    }

    public final void setTimeOfDay(int minuteOffset){
	    // Turns minutes into milliseconds for the Time: 845 becomes 845*60*1000 = 50,700,000.
	    m_descriptor.setStartTime(new Time(minuteOffset*60*1000));
    }

    public final void setActive(boolean flag){
        m_descriptor.setActive(flag);
    }

    public final void runNow(int backupType) throws BusinessObjectException{
	    getDataManager().executeBackup(backupType);
    }

    public final void setDescription(String description) {
        m_descriptor.setDescription(description);
    }

    public final void setNewId(String newId)
    {
	    // The new name goes into the descriptor at once, while getId keeps returning the old ID
	    // until rename copies m_newId over it.
	    m_descriptor.setName( newId );
	    m_newId = newId;
    }

    final String getNewId() {
        // Falls back to the current ID until a non-empty new ID has been set.
        if (m_newId == null || m_newId.length() <= 0) {
            return this.getId();
        } else {
            return this.m_newId;
        }
    }
}
