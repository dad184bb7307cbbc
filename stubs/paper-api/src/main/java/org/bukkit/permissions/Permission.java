// Stand-in of the Paper server API.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission
{
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final Map<String, Boolean> children;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children)
    {
        this.name = name;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        // Null children throw here, unlike Bukkit, which treats null as no children.
        this.children = new LinkedHashMap<>(children);
    }

    public String getName()
    {
        return name;
    }

    public Map<String, Boolean> getChildren()
    {
        return children;
    }

    public PermissionDefault getDefault()
    {
        return defaultValue;
    }
}
