/*
 * Reaches the NPCs fake-player API only through reflection. The private api() lookup gets the
 * service provider from the Bukkit services manager and caches it with three Method handles found
 * on the provider's runtime class. ensure, move and remove each call api() first, and they do
 * nothing, or return false, when it yields null. A failed invocation logs a warning and clears the
 * cache, so the next call repeats the whole lookup.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Reflection bridge that lets Bodyguards be implemented by the optional NPCs fake-player API. */
public final class FakePlayerBridge {
  private static final String NPCS_PLUGIN_NAME = "NPCs";
  /**
   * First argument of every bridged call, so every fake player made here is keyed by this
   * namespace plus the controller id.
   */
  private static final String NAMESPACE = "bodyguard";

  private final BodyguardPlugin plugin;
  /**
   * Set together with the three handles in api() and cleared with them in clearCache(), so a
   * non-null provider means all three methods were found.
   */
  private Object cachedApi;
  private Method ensureMethod;
  private Method moveMethod;
  private Method removeMethod;
  /**
   * Limits the missing-method warning to one log line until a successful lookup resets it.
   */
  private boolean warningLogged;

  public FakePlayerBridge(BodyguardPlugin plugin) {
    this.plugin = plugin;
  }

  public boolean available() {
    return api() != null;
  }

  public boolean ensure(UUID controllerId, String name, Location location) {
    Object api = api();
    if (api == null || ensureMethod == null) {
      return false;
    }

    try {
      Object result = ensureMethod.invoke(api, NAMESPACE, controllerId, name, location);
      // Reports true only when the API returned a Boolean true; null or any other value gives
      // false.
      return result instanceof Boolean created && created;
    } catch (IllegalAccessException | InvocationTargetException exception) {
      logBridgeFailure("create or update fake-player bodyguard", exception);
      clearCache();
      return false;
    }
  }

  public void move(UUID controllerId, Location location) {
    Object api = api();
    if (api == null || moveMethod == null) {
      return;
    }

    try {
      moveMethod.invoke(api, NAMESPACE, controllerId, location);
    } catch (IllegalAccessException | InvocationTargetException exception) {
      logBridgeFailure("move fake-player bodyguard", exception);
      clearCache();
    }
  }

  public void remove(UUID controllerId) {
    Object api = api();
    if (api == null || removeMethod == null) {
      return;
    }

    try {
      removeMethod.invoke(api, NAMESPACE, controllerId);
    } catch (IllegalAccessException | InvocationTargetException exception) {
      logBridgeFailure("remove fake-player bodyguard", exception);
      clearCache();
    }
  }

  private Object api() {
    if (cachedApi != null) {
      return cachedApi;
    }

    try {
      Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.npcs.NpcsApi");
      RegisteredServiceProvider<?> registration =
          Bukkit.getServicesManager().getRegistration(apiClass);
      // With no registered provider nothing is cached, so the lookup runs again on the next call.
      if (registration == null) {
        return null;
      }

      cachedApi = registration.getProvider();
      // Methods are matched on the provider's concrete class with these exact parameter types; any
      // mismatch throws NoSuchMethodException.
      ensureMethod =
          cachedApi
              .getClass()
              .getMethod(
                  "ensureLinkedFakePlayer",
                  String.class,
                  UUID.class,
                  String.class,
                  Location.class);
      moveMethod =
          cachedApi.getClass().getMethod("moveLinked", String.class, UUID.class, Location.class);
      removeMethod =
          cachedApi.getClass().getMethod("removeLinked", String.class, UUID.class);
      warningLogged = false;
      return cachedApi;
    } catch (ClassNotFoundException exception) {
      // A missing API class returns null without logging or caching, so each later call tries
      // again.
      return null;
    } catch (NoSuchMethodException exception) {
      if (!warningLogged) {
        plugin
            .getLogger()
            .warning("NPCs is installed, but its Bodyguard bridge API is unavailable.");
        warningLogged = true;
      }
      // The provider was already stored above, so it must be cleared to keep the cache
      // all-or-nothing.
      clearCache();
      return null;
    }
  }

  private void clearCache() {
    cachedApi = null;
    ensureMethod = null;
    moveMethod = null;
    removeMethod = null;
  }

  private void logBridgeFailure(String action, ReflectiveOperationException exception) {
    plugin.getLogger().log(Level.WARNING, "Could not " + action + " through NPCs.", exception);
  }
}
