/*
 * Sends a protection announcement to the Lifesaver plugin through reflection, resolving everything
 * again on each call. announce loads Lifesaver's classes through that plugin's own class loader,
 * gets its API from the services manager, and builds a victim for the threatened owner plus an
 * announcement naming the guard and the attacker. It then calls announceExternalProtection and
 * returns true only when that call returns Boolean true. A missing or disabled plugin or an
 * unregistered service yields false without logging.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional reflective presentation bridge into the optional Lifesaver plugin. */
public final class LifesaverBridge {
  private static final String PACKAGE = "dev.thunder.minecraftplugins.lifesaver";
  private final Plugin ownerPlugin;
  private boolean failureLogged;

  public LifesaverBridge(Plugin ownerPlugin) {
    this.ownerPlugin = ownerPlugin;
  }

  public boolean announce(
      RecentThreat threat, BodyguardRecord bodyguard, Collection<java.util.UUID> cooldownSubjects) {
    try {
      Plugin lifesaver = Bukkit.getPluginManager().getPlugin("Lifesaver");
      if (lifesaver == null || !lifesaver.isEnabled()) {
        return false;
      }
      ClassLoader loader = lifesaver.getClass().getClassLoader();
      Class<?> apiClass = Class.forName(PACKAGE + ".LifesaverApi", true, loader);
      Class<?> kindClass = Class.forName(PACKAGE + ".AnnouncementKind", true, loader);
      Class<?> victimClass = Class.forName(PACKAGE + ".ProtectionVictim", true, loader);
      Class<?> announcementClass =
          Class.forName(PACKAGE + ".ProtectionAnnouncement", true, loader);
      RegisteredServiceProvider<?> registration =
          Bukkit.getServicesManager().getRegistration(apiClass);
      if (registration == null) {
        return false;
      }
      // Critical threats are announced as SAVE, all others as PROTECTION.
      Object kind = enumValue(kindClass, threat.critical() ? "SAVE" : "PROTECTION");
      Constructor<?> victimConstructor = victimClass.getConstructor(java.util.UUID.class, String.class);
      // The announcement lists one victim: the owner recorded on the threat.
      Object victim = victimConstructor.newInstance(threat.ownerId(), threat.ownerName());
      Constructor<?> announcementConstructor = announcementClass.getConstructor(
          kindClass, java.util.UUID.class, String.class, List.class,
          java.util.UUID.class, String.class, String.class);
      // Argument order follows the constructor looked up above: kind, guard owner id, guard name,
      // victims, then attacker id, name and type.
      Object announcement = announcementConstructor.newInstance(
          kind, bodyguard.ownerId(), bodyguard.name(), List.of(victim),
          threat.attackerId(), threat.attackerName(), threat.attackerType());
      Method method = apiClass.getMethod("announceExternalProtection", announcementClass, Collection.class);
      // Cooldown subjects are passed through as given; a null or non-Boolean result counts as
      // false.
      return Boolean.TRUE.equals(method.invoke(registration.getProvider(), announcement, cooldownSubjects));
    } catch (ReflectiveOperationException | LinkageError exception) {
      // Lookup failures, exceptions thrown inside the API call and classes that fail to link are
      // logged only once per bridge, then just return false.
      if (!failureLogged) {
        ownerPlugin.getLogger().log(Level.WARNING, "Unable to send Bodyguard event to Lifesaver.", exception);
        failureLogged = true;
      }
      return false;
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private Object enumValue(Class<?> enumClass, String name) {
    // Looks the constant up by name on an enum type known only at runtime.
    return Enum.valueOf(enumClass.asSubclass(Enum.class), name);
  }
}
