/*
 * Creates one plugin-namespaced key for each piece of bodyguard metadata and exposes them through
 * accessors, so code that writes entity data and code that reads it use identical keys. The plugin
 * builds one instance at enable and hands it to the registry.
 */
package dev.thunder.minecraftplugins.bodyguard;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Typed keys used for persistent metadata on bodyguard entities.
 */
public final class BodyguardKeys {
    private final NamespacedKey ownerId;
    private final NamespacedKey ownerName;
    private final NamespacedKey guardName;
    private final NamespacedKey mode;
    private final NamespacedKey appearance;
    private final NamespacedKey displayType;

    /**
     * Keys are namespaced by the plugin, so the same short names used by another plugin do not
     * collide with these.
     */
    public BodyguardKeys(Plugin plugin) {
        this.ownerId = new NamespacedKey(plugin, "owner_id");
        this.ownerName = new NamespacedKey(plugin, "owner_name");
        this.guardName = new NamespacedKey(plugin, "guard_name");
        this.mode = new NamespacedKey(plugin, "mode");
        this.appearance = new NamespacedKey(plugin, "appearance");
        this.displayType = new NamespacedKey(plugin, "display_type");
    }

    public NamespacedKey ownerId() { return ownerId; }
    public NamespacedKey ownerName() { return ownerName; }
    public NamespacedKey guardName() { return guardName; }
    public NamespacedKey mode() { return mode; }
    public NamespacedKey appearance() { return appearance; }
    public NamespacedKey displayType() { return displayType; }
}
