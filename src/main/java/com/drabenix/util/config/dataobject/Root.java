package com.drabenix.util.config.dataobject;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * The settings of one server subsystem (for example <code>logmanager</code>):
 * <code>&lt;root id="..."&gt;&lt;configurable .../&gt;...&lt;/root&gt;</code>.
 */
public class Root
{
    private String _id;

    private final List<Configurable> _configurableList = new ArrayList<Configurable>();

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public void addConfigurable(Configurable configurable)
    {
        _configurableList.add(configurable);
    }

    public Configurable[] getConfigurable()
    {
        return _configurableList.toArray(new Configurable[_configurableList.size()]);
    }

    /**
     * Writes this subsystem's settings as XML.
     * @param out The writer.
     * @throws MarshalException When writing fails.
     * @throws ValidationException When the object is not valid.
     */
    public void marshal(Writer out) throws MarshalException, ValidationException
    {
        Marshaller.marshal(this, out);
    }
}
