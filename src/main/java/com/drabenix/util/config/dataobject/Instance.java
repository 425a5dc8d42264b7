package com.drabenix.util.config.dataobject;

import java.util.ArrayList;
import java.util.List;

/**
 * One configured instance of a {@link Configurable}, holding its properties:
 * <code>&lt;instance id="..."&gt;&lt;property .../&gt;...&lt;/instance&gt;</code>.
 */
public class Instance implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private String _id;

    private final List<Property> _propertyList = new ArrayList<Property>();

    public Instance()
    {
        super();
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public void addProperty(Property property)
    {
        _propertyList.add(property);
    }

    public void clearProperty()
    {
        _propertyList.clear();
    }

    public Property[] getProperty()
    {
        return _propertyList.toArray(new Property[_propertyList.size()]);
    }

    public void setProperty(Property[] properties)
    {
        _propertyList.clear();
        for (Property property : properties)
        {
            _propertyList.add(property);
        }
    }
}
