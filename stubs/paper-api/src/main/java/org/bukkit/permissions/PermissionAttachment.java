// Stand-in of the Paper server API.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment
{
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Permissible permissible;
    private final Plugin plugin;

    public PermissionAttachment(Plugin plugin, Permissible permissible)
    {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    /** A copy, as on the server. */
    public Map<String, Boolean> getPermissions()
    {
        return new LinkedHashMap<>(permissions);
    }

    public void setPermission(String name, boolean value)
    {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
        permissible.recalculatePermissions();
    }

    public void unsetPermission(String name)
    {
        permissions.remove(name.toLowerCase(Locale.ROOT));
        permissible.recalculatePermissions();
    }
}
