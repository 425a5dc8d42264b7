/*
 * Holds one instance's id and its properties in the order added; clearProperty empties that list,
 * after which getProperty returns an empty array until properties are added again.
 */
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;
import java.util.List;

/**
 * One configured instance of a {@link Configurable}, holding its properties:
 * <code>&lt;instance id="..."&gt;&lt;property .../&gt;...&lt;/instance&gt;</code>.
 */
public class Instance
{
    /**
     * Stays null until setId is called.
     */
    private String _id;

    private final List<Property> _propertyList = new ArrayList<Property>();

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
        // A new array is built on each call, so a caller that edits it cannot reorder or drop the
        // held properties.
        return _propertyList.toArray(new Property[_propertyList.size()]);
    }
}
