// Stand-in server: the plugin manager (plug-ins, event listeners, registered permissions).
package dev.thunder.minecraftplugins.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Listeners are kept in the HandlerList of their event type (the nearest class that declares
 * getHandlerList), in order of priority; a cancelled event skips handlers marked
 * ignoreCancelled. A handler that throws is logged and the others still run.
 */
public final class StandInPluginManager implements PluginManager
{
    private final StandInServer server;
    private final List<Plugin> plugins = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Permission> permissions = Collections.synchronizedMap(new LinkedHashMap<>());

    StandInPluginManager(StandInServer server)
    {
        this.server = server;
    }

    void add(Plugin plugin)
    {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name)
    {
        for(Plugin plugin : getPlugins())
        {
            if(plugin.getName().equals(name))
                return plugin;
        }
        return null;
    }

    public Plugin[] getPlugins()
    {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name)
    {
        return isPluginEnabled(getPlugin(name));
    }

    public boolean isPluginEnabled(Plugin plugin)
    {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** Calls onEnable; a plug-in whose enable throws is logged and disabled again. */
    public void enablePlugin(Plugin plugin)
    {
        if(plugin.isEnabled())
            return;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try
        {
            ((JavaPlugin) plugin).setEnabled(true);
        }
        catch(Throwable exception)
        {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", exception);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** Calls onDisable, then drops the plug-in's tasks, services and listeners. */
    @Override
    public void disablePlugin(Plugin plugin)
    {
        if(!plugin.isEnabled())
            return;
        // Unlike the real server, which fires PluginDisableEvent before calling onDisable, this
        // stub fires no event when a plug-in is disabled.
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try
        {
            ((JavaPlugin) plugin).setEnabled(false);
        }
        catch(Throwable exception)
        {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), exception);
        }
        server.scheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins()
    {
        Plugin[] all = getPlugins();
        for(int i = all.length - 1; i >= 0; i--)
            disablePlugin(all[i]);
    }

    @Override
    public void callEvent(Event event)
    {
        // The real server checks the thread first: it throws IllegalStateException for a
        // synchronous event fired off the main thread and for an asynchronous one fired on it.
        // This stub makes no such check, so either kind runs on whatever thread calls it.
        for(RegisteredListener registration : event.getHandlers().getRegisteredListeners())
        {
            if(!registration.getPlugin().isEnabled())
                continue;
            try
            {
                registration.callEvent(event);
            }
            catch(Throwable exception)
            {
                Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin)
    {
        // The real server throws IllegalPluginAccessException here, not IllegalStateException, so
        // code that catches the real type will not catch this one.
        if(!plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for(Method method : methods)
        {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if(handler == null || method.isBridge() || method.isSynthetic())
                continue;
            if(method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
            {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlerList(eventClass).register(new RegisteredListener(listener, (target, event) ->
            {
                if(eventClass.isInstance(event))
                    method.invoke(target, event);
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the nearest class, from the event's own up, that declares getHandlerList. */
    private static HandlerList handlerList(Class<? extends Event> eventClass)
    {
        for(Class<?> type = eventClass; type != null && type != Event.class; type = type.getSuperclass())
        {
            try
            {
                Method method = type.getDeclaredMethod("getHandlerList");
                if(Modifier.isStatic(method.getModifiers()))
                {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            }
            catch(NoSuchMethodException ignored)
            {
                // Looked up on the superclass next.
            }
            catch(ReflectiveOperationException exception)
            {
                throw new IllegalStateException("Unable to read the handler list of " + type.getName(), exception);
            }
        }
        // The real server throws IllegalPluginAccessException when no handler list is found,
        // rather than IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName() + ". Static getHandlerList method required!");
    }

    public Permission getPermission(String name)
    {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    public void addPermission(Permission permission)
    {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if(permissions.containsKey(name))
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        permissions.put(name, permission);
    }


    @Override
    public Set<Permission> getPermissions()
    {
        synchronized(permissions)
        {
            return new LinkedHashSet<>(permissions.values());
        }
    }
}
