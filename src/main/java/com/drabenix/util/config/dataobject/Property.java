package com.drabenix.util.config.dataobject;

/**
 * One named setting of an {@link Instance}: <code>&lt;property name="..." value="..."/&gt;</code>.
 */
public class Property
{
    private String _name;

    private String _value;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        _value = value;
    }
}
