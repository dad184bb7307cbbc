// Stand-in server: permissions of a player (ops, permission defaults and children, attachments).
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Works out permissions as the server does: the defaults of registered permissions (true, false,
 * op, not op) with their children, then the attachments in the order they were added; a node
 * that is neither set nor registered is held by ops only. A Permissible delegates to it.
 */
public final class StandInPermissible
{
    private final Permissible owner;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    public StandInPermissible(Permissible owner)
    {
        this.owner = owner;
    }

    public boolean hasPermission(String name)
    {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean value = effective().get(node);
        if(value != null)
            return value;
        Permission permission = StandInServer.get().pluginManager().getPermission(node);
        return permission == null ? Permission.DEFAULT_PERMISSION.getValue(owner.isOp()) : permission.getDefault().getValue(owner.isOp());
    }

    public synchronized PermissionAttachment addAttachment(Plugin plugin)
    {
        PermissionAttachment attachment = new PermissionAttachment(plugin, owner);
        attachments.add(attachment);
        return attachment;
    }

    public synchronized void removeAttachment(PermissionAttachment attachment)
    {
        if(!attachments.remove(attachment))
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + owner);
    }

    /** Every node that is set, with its value. */
    public synchronized Map<String, Boolean> effective()
    {
        Map<String, Boolean> values = new HashMap<>();
        StandInPluginManager manager = StandInServer.get().pluginManager();
        for(Permission permission : manager.getPermissions())
        {
            if(permission.getDefault().getValue(owner.isOp()))
            {
                values.put(permission.getName().toLowerCase(Locale.ROOT), true);
                children(permission.getChildren(), false, values);
            }
        }
        for(PermissionAttachment attachment : attachments)
        {
            for(Map.Entry<String, Boolean> entry : attachment.getPermissions().entrySet())
            {
                values.put(entry.getKey(), entry.getValue());
                Permission permission = manager.getPermission(entry.getKey());
                if(permission != null)
                    children(permission.getChildren(), !entry.getValue(), values);
            }
        }
        return values;
    }

    private void children(Map<String, Boolean> children, boolean invert, Map<String, Boolean> values)
    {
        for(Map.Entry<String, Boolean> child : children.entrySet())
        {
            String name = child.getKey().toLowerCase(Locale.ROOT);
            boolean value = child.getValue() ^ invert;
            values.put(name, value);
            Permission permission = StandInServer.get().pluginManager().getPermission(name);
            if(permission != null)
                children(permission.getChildren(), !value, values);
        }
    }
}
