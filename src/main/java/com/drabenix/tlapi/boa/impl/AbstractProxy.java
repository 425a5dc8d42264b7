package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Holds an ID and loads its AbstractImpl lazily through loadImpl. Accessors call loadImpl before
 * delegating to the impl.
 */
public abstract class AbstractProxy extends AbstractBusinessObject {

    String m_id;
    AbstractImpl m_impl;
    String m_newId;

    private BusinessObjectWarning m_firstWarning;

    /**
     * Sets the data manager, and if necessary the dataManager of the impl.
     * This is for internal use only.
     * @param dataManager data manager to set
     */
    public final void setDataManager(DataManager dataManager) {
        // Keeps an already loaded impl on the same DataManager as the proxy.
        super.setDataManager(dataManager);

        if (getImpl() != null) {
            getImpl().setDataManager(dataManager);
        }
    }

    AbstractProxy(String id) {
        m_id = id;
    }

    /**
     * Retrieves the ID of this object. An ID is a unique identifier that is used to
     * reference a business object.
     * @return ID of this object
     */
    public final String getId() {
        return m_id;
    }

    /**
     * Retrieves the implementation class of this object.
     * This is for internal use only.
     * @return implementation class of this object
     */
    final AbstractImpl getImpl() {
        return m_impl;
    }

    /**
     * Sets the implementation class for this object.
     * This is for internal use only.
     * @param impl implementation class to set
     */
    void setImpl(AbstractImpl impl) {
        m_impl = impl;
    }

    /**
     * Loads the implementation class for this object.
     * This is for internal use only.
     * @throws BusinessObjectException if the implementation class cannot be loaded
     */
    protected abstract void loadImpl() throws BusinessObjectException;

    /**
     * Loads the implementation class where a BusinessObjectException cannot be thrown; a load
     * failure is rethrown unchecked.
     */
    final void loadImplUnchecked() {
        try {
            loadImpl();
        } catch (BusinessObjectException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Refreshes this object. Basically a reload from persistent storage.
     * @throws BusinessObjectException if the object could not be reloaded
     */
    public void refresh() throws BusinessObjectException {
        // clear out the impl
        // try to reload it
        // if there are problems, switch it back
        AbstractImpl oldImpl = getImpl();

        // The impl is cleared first because loadImpl (as in AdapterProxy) only loads when none is
        // present. On a BusinessObjectException the previous impl is restored before rethrowing.
        // Other exceptions leave it null.
        try {
            setImpl(null);
            loadImpl();
        } catch (BusinessObjectException boe) {
            // toggle it back
            setImpl(oldImpl);
            throw boe;
        }
    }

    /**
     * Retrieves the (optional) description of this object.
     * @return description of this object
     */
    public String getDescription() throws BusinessObjectException {
        loadImpl();
        return getImpl().getDescription();
    }

    /**
     * Sets the description of this object.
     * @param description description of this object
     */
    public void setDescription(String description)
        throws BusinessObjectException {

        loadImpl();
        getImpl().setDescription(description);
    }

    /**
     * The proxy's own warning takes precedence. The impl's warning is reported only when the proxy
     * has none.
     */
    public final BusinessObjectWarning getFirstWarning() {
        if (m_firstWarning != null) {
            return m_firstWarning;
        }

        if (getImpl() != null) {
            return getImpl().getFirstWarning();
        }

        return null;
    }

    public final boolean hasWarnings() {
        return (
                (m_firstWarning != null) ||
                (getImpl() != null && getImpl().hasWarnings()));
    }

    public final void setWarning(BusinessObjectWarning firstWarning) {
        // Stored on both the proxy and a loaded impl. An impl loaded later does not receive it.
        m_firstWarning = firstWarning;

        if (getImpl() != null) {
            getImpl().setWarning(firstWarning);
        }
    }

    final void rename() {
        if (m_newId != null && m_newId.length() > 0) {
            m_id = m_newId;
        }

        // Passes the pending ID down so proxy and impl end with the same ID.
        if (getImpl() != null) {
            getImpl().m_newId = m_newId;
            getImpl().rename();
        }
    }

    /**
     * Returns the Id of this class.
     * @return Id of this class
     */
    public final String toString() {
        return getId();
    }
}
