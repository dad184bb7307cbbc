// Stand-in of the Paper server API.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, kept in priority order. */
public class HandlerList
{
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList()
    {
        ALL_LISTS.add(this);
    }

    /**
     * A listener already in the list is added again here; the real list throws
     * IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener)
    {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.add(listener);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        listeners.clear();
        listeners.addAll(sorted);
    }

    /**
     * Matches by identity; the real list compares with equals.
     */
    public void unregister(Listener listener)
    {
        listeners.removeIf(registered -> registered.getListener() == listener);
    }

    public void unregister(Plugin plugin)
    {
        listeners.removeIf(registered -> registered.getPlugin() == plugin);
    }

    public RegisteredListener[] getRegisteredListeners()
    {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener)
    {
        ALL_LISTS.forEach(list -> list.unregister(listener));
    }

    public static void unregisterAll(Plugin plugin)
    {
        ALL_LISTS.forEach(list -> list.unregister(plugin));
    }

    public static void unregisterAll()
    {
        ALL_LISTS.forEach(list -> list.listeners.clear());
    }
}
