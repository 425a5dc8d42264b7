package com.drabenix.util.config.dataobject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's configuration settings, one {@link Root} per subsystem:
 * <code>&lt;configuration-settings&gt;&lt;root .../&gt;...&lt;/configuration-settings&gt;</code>.
 */
public class ConfigurationSettings
{
    private final List<Root> _rootList = new ArrayList<Root>();

    public void addRoot(Root root)
    {
        _rootList.add(root);
    }

    public Root[] getRoot()
    {
        return _rootList.toArray(new Root[_rootList.size()]);
    }
}
