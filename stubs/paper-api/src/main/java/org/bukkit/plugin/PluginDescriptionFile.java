// Stand-in of the Paper server API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta
{
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream)
    {
        Map<?, ?> map = new Yaml().load(stream);
        // Missing name or main throws IllegalArgumentException in this stub, where Bukkit throws
        // InvalidDescriptionException; Bukkit also rejects names with characters outside its
        // allowed set.
        if(map == null || map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        // A missing version becomes an empty string here, whereas Bukkit rejects a plugin.yml
        // without one.
        version = String.valueOf(map.get("version") == null ? "" : map.get("version"));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        loadBefore = strings(map.get("loadbefore"));
        if(map.get("commands") instanceof Map<?, ?> commandMap)
        {
            for(Map.Entry<?, ?> entry : commandMap.entrySet())
            {
                Map<String, Object> values = new LinkedHashMap<>();
                if(entry.getValue() instanceof Map<?, ?> commandValues)
                    commandValues.forEach((key, value) -> values.put(String.valueOf(key), value));
                commands.put(String.valueOf(entry.getKey()), values);
            }
        }
        if(map.get("permissions") instanceof Map<?, ?> permissionMap)
        {
            // An unknown default-permission value yields null here rather than Bukkit's error;
            // Permission then falls back to OP.
            PermissionDefault defaultValue = map.get("default-permission") == null
                ? PermissionDefault.OP : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
            for(Map.Entry<?, ?> entry : permissionMap.entrySet())
                addPermission(String.valueOf(entry.getKey()), entry.getValue(), defaultValue);
        }
    }

    private void addPermission(String node, Object value, PermissionDefault defaultValue)
    {
        Map<?, ?> values = value instanceof Map<?, ?> map ? map : Map.of();
        PermissionDefault permissionDefault = values.get("default") == null
            ? defaultValue : PermissionDefault.getByName(String.valueOf(values.get("default")));
        Map<String, Boolean> children = new LinkedHashMap<>();
        if(values.get("children") instanceof Map<?, ?> childMap)
        {
            for(Map.Entry<?, ?> child : childMap.entrySet())
            {
                if(child.getValue() instanceof Map<?, ?>)
                {
                    addPermission(String.valueOf(child.getKey()), child.getValue(), permissionDefault);
                    children.put(String.valueOf(child.getKey()), true);
                }
                else
                    children.put(String.valueOf(child.getKey()), !Boolean.FALSE.equals(child.getValue()));
            }
        }
        else if(values.get("children") instanceof List<?> childList)
            childList.forEach(child -> children.put(String.valueOf(child), true));
        permissions.add(new Permission(node, permissionDefault, children));
    }

    private static List<String> strings(Object value)
    {
        List<String> result = new ArrayList<>();
        // A single scalar becomes one entry here, where Bukkit accepts only a list and also turns
        // spaces in names into underscores.
        if(value instanceof List<?> list)
            list.forEach(item -> result.add(String.valueOf(item)));
        else if(value != null)
            result.add(String.valueOf(value));
        return result;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getMain()
    {
        return main;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    public List<String> getDepend()
    {
        return depend;
    }

    public List<String> getSoftDepend()
    {
        return softDepend;
    }

    public List<String> getLoadBefore()
    {
        return loadBefore;
    }

    public Map<String, Map<String, Object>> getCommands()
    {
        return commands;
    }

    public List<Permission> getPermissions()
    {
        return permissions;
    }

    public String getFullName()
    {
        return name + " v" + version;
    }
}
