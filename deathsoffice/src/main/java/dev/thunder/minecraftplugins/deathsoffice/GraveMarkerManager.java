/*
 * Keeps a clickable interaction hitbox and a floating countdown label above each active grave.
 * Both entities carry persistent-data tags for their marker kind and the grave's record id, so
 * marker, recordId and cleanupLoadedMarkers can recognise them. The markers map links each record
 * id to its two entity ids for this session only. ensure spawns or respawns a pair from a
 * DeathRecord, remove despawns it, and refreshLabels updates the text of pairs already tracked.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

public final class GraveMarkerManager {
    private final DeathsOfficePlugin plugin;
    private final NamespacedKey markerKey;
    private final NamespacedKey recordKey;
    /**
     * Not persisted, so entities spawned under an earlier instance are reachable only through
     * their tags.
     */
    private final Map<UUID, MarkerPair> markers = new HashMap<>();

    public GraveMarkerManager(DeathsOfficePlugin plugin) {
        this.plugin = plugin;
        this.markerKey = new NamespacedKey(plugin, "grave_marker");
        this.recordKey = new NamespacedKey(plugin, "grave_record");
    }

    /**
     * Removes every tagged entity in the loaded worlds, whatever record it belongs to, then
     * forgets all pairs, so the next ensure for each grave spawns fresh ones.
     */
    public void cleanupLoadedMarkers() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(markerKey, PersistentDataType.STRING)) {
                    entity.remove();
                }
            }
        }
        markers.clear();
    }

    public void ensure(DeathRecord record) {
        // Any status other than ACTIVE_GRAVE despawns the markers, so calling ensure after a
        // status change is enough to clear them.
        if (record.status() != DeathRecordStatus.ACTIVE_GRAVE) {
            remove(record.id());
            return;
        }
        MarkerPair existing = markers.get(record.id());
        // Reused only when both entities are found and alive; otherwise the remaining one is
        // removed below and both are respawned.
        if (existing != null && alive(existing)) {
            return;
        }
        remove(record.id());
        Location location = record.graveLocation().toLocation();
        // With no location, or one whose world is not loaded, nothing is spawned and nothing is
        // mapped, so a later ensure tries again.
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Centres the hitbox on the block and lifts it 0.05 off the ground. The label sits 1.65
        // higher, near the top of the 1.8-high box.
        Location base = location.clone().add(0.5, 0.05, 0.5);
        // The spawn callback runs before the entity joins the world, so the tags are present from
        // the start.
        Interaction interaction = location.getWorld().spawn(base, Interaction.class, entity -> {
            entity.setInteractionWidth(1.0F);
            entity.setInteractionHeight(1.8F);
            entity.setResponsive(true);
            entity.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, "interaction");
            entity.getPersistentDataContainer().set(recordKey, PersistentDataType.STRING, record.id().toString());
        });
        TextDisplay text = location.getWorld().spawn(base.clone().add(0, 1.65, 0), TextDisplay.class, display -> {
            display.text(label(record));
            display.setSeeThrough(true);
            display.setShadowed(true);
            display.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, "text");
            display.getPersistentDataContainer().set(recordKey, PersistentDataType.STRING, record.id().toString());
        });
        markers.put(record.id(), new MarkerPair(interaction.getUniqueId(), text.getUniqueId()));
    }

    /**
     * Forgets the pair first, then removes whichever of its entities can still be found; an
     * unknown id does nothing.
     */
    public void remove(UUID recordId) {
        MarkerPair pair = markers.remove(recordId);
        if (pair == null) {
            return;
        }
        entity(pair.interactionId()).ifPresent(Entity::remove);
        entity(pair.textId()).ifPresent(Entity::remove);
    }

    public Optional<UUID> recordId(Entity entity) {
        // Untagged entities, blank tags and malformed ids all give empty.
        String raw = entity.getPersistentDataContainer().get(recordKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public boolean marker(Entity entity) {
        return entity.getPersistentDataContainer().has(markerKey, PersistentDataType.STRING);
    }

    /**
     * Only graves with a tracked pair are updated, and each call recomputes the remaining time, so
     * the countdown moves only as often as this runs.
     */
    public void refreshLabels(Iterable<DeathRecord> records) {
        for (DeathRecord record : records) {
            MarkerPair pair = markers.get(record.id());
            if (pair == null) {
                continue;
            }
            entity(pair.textId())
                    .filter(TextDisplay.class::isInstance)
                    .map(TextDisplay.class::cast)
                    .ifPresent(display -> display.text(label(record)));
        }
    }

    private Component label(DeathRecord record) {
        // Time left is cut to whole seconds and clamped at zero. For example, 125,400 ms left
        // gives 125 s, shown as "2m 5s"; an expired grave shows "0m 0s".
        long remainingSeconds = Math.max(0, (record.graveExpiresMillis() - System.currentTimeMillis()) / 1000L);
        long minutes = remainingSeconds / 60L;
        long seconds = remainingSeconds % 60L;
        return Component.text("Grave of " + record.playerName(), NamedTextColor.LIGHT_PURPLE)
                .append(Component.newline())
                .append(Component.text(minutes + "m " + seconds + "s", NamedTextColor.GRAY));
    }

    private Optional<Entity> entity(UUID entityId) {
        // Checks each loaded world in turn, because only the entity id is stored, not its world.
        for (World world : Bukkit.getWorlds()) {
            Entity entity = world.getEntity(entityId);
            if (entity != null) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    private boolean alive(MarkerPair pair) {
        return entity(pair.interactionId()).filter(entity -> !entity.isDead()).isPresent()
                && entity(pair.textId()).filter(entity -> !entity.isDead()).isPresent();
    }

    private record MarkerPair(UUID interactionId, UUID textId) {
    }
}
