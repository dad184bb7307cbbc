// Stand-in server: the plug-in loader (plugin.yml, load order, commands, permissions, onLoad/onEnable).
package dev.thunder.minecraftplugins.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads each plug-in's plugin.yml, drops those whose depend list names a missing plug-in,
 * orders the rest so that every plug-in comes after what it depends or soft-depends on and
 * before what it is loaded before, creates them all through one class loader (so they see each
 * other's classes), registers their commands and permissions, calls every onLoad and then
 * enables them in that order.
 */
final class PluginLoader
{
    private final StandInServer server;

    PluginLoader(StandInServer server)
    {
        this.server = server;
    }

    /** Every *.jar in the folder. */
    void loadJars(File folder)
    {
        folder.mkdirs();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if(jars == null)
            return;
        Arrays.sort(jars);
        List<URL> urls = new ArrayList<>();
        for(File jar : jars)
        {
            try
            {
                urls.add(jar.toURI().toURL());
            }
            catch(IOException exception)
            {
                server.getLogger().log(Level.SEVERE, "Could not load " + jar, exception);
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        List<URL> descriptions = new ArrayList<>();
        for(URL url : urls)
        {
            try
            {
                descriptions.add(URI.create("jar:" + url + "!/plugin.yml").toURL());
            }
            catch(IOException exception)
            {
                server.getLogger().log(Level.SEVERE, "Could not load " + url, exception);
            }
        }
        load(loader, descriptions, new LinkedHashMap<>());
    }

    /**
     * Every plugin.yml that the class loader finds (the test class path), taken in the order of the plug-ins'
     * names, as a plug-ins folder's jars are, so that a test starts them in the order the console does.
     */
    void loadClassPath(ClassLoader loader)
    {
        try
        {
            load(loader, Collections.list(loader.getResources("plugin.yml")), new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        }
        catch(IOException exception)
        {
            server.getLogger().log(Level.SEVERE, "Could not read the class path", exception);
        }
    }

    private void load(ClassLoader loader, List<URL> descriptionUrls, Map<String, PluginDescriptionFile> descriptions)
    {
        Map<String, URL> bases = new LinkedHashMap<>();
        for(URL url : descriptionUrls)
        {
            try
            {
                URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                PluginDescriptionFile description;
                try(InputStream in = connection.getInputStream())
                {
                    description = new PluginDescriptionFile(in);
                }
                if(descriptions.putIfAbsent(description.getName(), description) != null)
                {
                    server.getLogger().severe("Ambiguous plugin name '" + description.getName() + "' in " + url);
                    continue;
                }
                bases.put(description.getName(), new URL(url, "."));
            }
            catch(IOException | RuntimeException exception)
            {
                server.getLogger().log(Level.SEVERE, "Could not load " + url + ": invalid plugin.yml", exception);
            }
        }
        List<JavaPlugin> plugins = new ArrayList<>();
        for(PluginDescriptionFile description : order(descriptions))
        {
            try
            {
                Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
                File dataFolder = new File(server.pluginsFolder(), description.getName());
                JavaPlugin plugin = JavaPlugin.create(main, server, description, dataFolder, bases.get(description.getName()));
                server.pluginManager().add(plugin);
                // Commands and permissions are registered here, before onLoad. Bukkit registers
                // them only when it enables the plug-in, so getCommand can find a command during
                // onLoad here but not there.
                register(plugin, description);
                plugins.add(plugin);
            }
            catch(Throwable exception)
            {
                // The failure is only logged. Plug-ins that depend on this one are still created
                // and enabled, whereas Bukkit fails them for an unknown dependency.
                server.getLogger().log(Level.SEVERE, "Could not load plugin " + description.getFullName(), exception);
            }
        }
        for(JavaPlugin plugin : plugins)
        {
            try
            {
                server.getLogger().info("[" + plugin.getName() + "] Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            }
            catch(Throwable exception)
            {
                server.getLogger().log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName(), exception);
            }
        }
        // Every plug-in is enabled at once, whatever the load setting in its plugin.yml. Bukkit
        // enables plug-ins marked STARTUP before the worlds load and POSTWORLD ones after.
        for(JavaPlugin plugin : plugins)
            server.pluginManager().enablePlugin(plugin);
    }

    /** Load order; a plug-in missing a hard dependency is left out with an error. */
    private List<PluginDescriptionFile> order(Map<String, PluginDescriptionFile> descriptions)
    {
        Map<String, PluginDescriptionFile> loadable = new LinkedHashMap<>(descriptions);
        boolean dropped = true;
        while(dropped)
        {
            dropped = false;
            for(PluginDescriptionFile description : new ArrayList<>(loadable.values()))
            {
                for(String dependency : description.getDepend())
                {
                    if(!loadable.containsKey(dependency))
                    {
                        server.getLogger().severe("Could not load plugin " + description.getFullName() + ": unknown dependency " + dependency);
                        loadable.remove(description.getName());
                        dropped = true;
                        break;
                    }
                }
            }
        }
        Map<String, Set<String>> before = new LinkedHashMap<>();
        for(PluginDescriptionFile description : loadable.values())
        {
            Set<String> needed = before.computeIfAbsent(description.getName(), name -> new HashSet<>());
            needed.addAll(description.getDepend());
            needed.addAll(description.getSoftDepend());
            for(String later : description.getLoadBefore())
                before.computeIfAbsent(later, name -> new HashSet<>()).add(description.getName());
        }
        List<PluginDescriptionFile> ordered = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for(String name : loadable.keySet())
            visit(name, loadable, before, visited, ordered);
        return ordered;
    }

    private static void visit(String name, Map<String, PluginDescriptionFile> loadable, Map<String, Set<String>> before, Set<String> visited, List<PluginDescriptionFile> ordered)
    {
        // Marking the name before visiting its prerequisites breaks any cycle silently, so one
        // member of a cycle comes before what it needs. Bukkit instead refuses to load plug-ins
        // whose hard dependencies form a cycle.
        if(!loadable.containsKey(name) || !visited.add(name))
            return;
        for(String first : before.getOrDefault(name, Set.of()))
            visit(first, loadable, before, visited, ordered);
        ordered.add(loadable.get(name));
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description)
    {
        for(Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet())
        {
            Map<String, Object> values = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if(values.get("description") != null)
                command.setDescription(String.valueOf(values.get("description")));
            if(values.get("usage") != null)
                command.setUsage(String.valueOf(values.get("usage")));
            if(values.get("permission") != null)
                command.setPermission(String.valueOf(values.get("permission")));
            if(values.get("permission-message") != null)
                command.setPermissionMessage(String.valueOf(values.get("permission-message")));
            Object aliases = values.get("aliases");
            if(aliases instanceof List<?> list)
                command.setAliases(list.stream().map(String::valueOf).toList());
            else if(aliases != null)
                command.setAliases(List.of(String.valueOf(aliases)));
            server.commandMap().register(description.getName(), command);
        }
        for(Permission permission : description.getPermissions())
        {
            try
            {
                server.pluginManager().addPermission(permission);
            }
            catch(IllegalArgumentException exception)
            {
                server.getLogger().warning("[" + plugin.getName() + "] " + exception.getMessage());
            }
        }
    }
}
