/*
 * Pairs a list of result records with an ErrorReport that maps record indices to the Throwable
 * raised for that record. Records and errors share the same positions; init marks every record as
 * not returned.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.error.boa.ResultNotReturnedException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DataReport {

    private final ErrorReport m_errors;
    private final List m_data;

    public DataReport(final Object[] data, final ErrorReport errors) {

        // Checked only when assertions are enabled.
        assert data != null && data.getClass().isArray() : "non-null array required";

        // Wraps the array without copying; the resulting list is fixed-size.
        m_data = Arrays.asList( data );
        m_errors = errors;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show in this report and init changes
     * it.
     */
    public DataReport(final List data, final ErrorReport errors) {
        assert data != null : "non-null List object required";
        m_data = data;
        m_errors = errors;
    }

    public ErrorReport getErrorReport() {
        return m_errors;
    }

    /**
     * Returns a new array on each call, so changing it leaves the records as they are.
     */
    public Object[] getData() {
        return m_data.toArray();
    }

    /**
     * Returns the live record list, not a copy.
     */
    public List getDataRecords() {
        return m_data;
    }

    /**
     * Replaces every record with null and records one shared ResultNotReturnedException at each
     * index. For example, 3 records give errors at 0, 1 and 2. The record list must support set.
     */
    public DataReport init() {
        final int recordCount = m_data.size();
        final ResultNotReturnedException rut = new ResultNotReturnedException();

        for (int i=0; i<recordCount; i++ ) {
            m_data.set( i, null );
            m_errors.addErrorAtIndex( rut, new Integer( i ) );
        }

        return this;
    }


    /**
     * Keys are Integer record indices and values are Throwables.
     */
    public static class ErrorReport extends HashMap {

        /**
         * Order follows the map's iteration, not index order; errors at 2 and 0 may come back as
         * [0, 2] or [2, 0].
         */
        public int[] getErrorIndices() {
            final int[] retval = new int[size()];
            int count = 0;
            for (Iterator iter = keySet().iterator(); iter.hasNext();) {
                retval[count++] = ((Integer) iter.next()).intValue();
            }
            return retval;
        }

        /**
         * Only negative indices are refused; adding at an index already present replaces its
         * earlier error.
         */
        public void addErrorAtIndex(Throwable e, Integer index) throws IndexOutOfBoundsException {
            if (index.intValue() < 0) {
                throw new IndexOutOfBoundsException("Invalid Error Index: " + index);
            }
            put(index, e );
        }

        /**
         * Returns null when no error was recorded at that index.
         */
        public Throwable getErrorAt(int index) {
            return (Throwable) get( new Integer( index ) );
        }

    }
}
