/*
 * Holds one configurable's id and its instances in the order addInstance receives them;
 * getInstance returns a new array on each call, so editing that array leaves the held list
 * unchanged.
 */
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;
import java.util.List;

/**
 * A configurable part of a subsystem and its instances:
 * <code>&lt;configurable id="..."&gt;&lt;instance .../&gt;...&lt;/configurable&gt;</code>.
 */
public class Configurable
{
    private String _id;

    /**
     * Null and duplicate instances are kept as given, since add is not checked.
     */
    private final List<Instance> _instanceList = new ArrayList<Instance>();

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public void addInstance(Instance instance)
    {
        _instanceList.add(instance);
    }

    public Instance[] getInstance()
    {
        return _instanceList.toArray(new Instance[_instanceList.size()]);
    }
}
